/*
 * Secures a connection in two phases: a login exchange that agrees on a 16-byte session key, then
 * per-message encryption with that key. In the RSA path, crypt_pkt_build sends the local random
 * and crypt_pkt_analyze checks the peer's packet, setting real_rand to local XOR peer as the AES
 * key. In the SM path, crypt_pkt_build_sm and crypt_pkt_analyze_sm do the same with SM2, and
 * crypt_type becomes 1 so encrypt and decrypt switch to SM4. Every call writes into the shared
 * data array and cryptLength, which callers read through getCryptData and getCryptLength before
 * the next call overwrites them.
 */
package sgcc.nds.util.net.crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.ECPoint;

import sgcc.nds.util.common.Convertion;

/**
 * 完成打包/解包及加密/解密
 */
public class Crypt
{
	private final static int RANDOM_LEN = 16;
	/**
	 * RSA block size in bytes; the size checks after each NoPadding call pass only for 1024-bit
	 * keys, and payloads sit in the last 16 bytes at offset 112 = 128 - 16.
	 */
	private final static int RSA_CRYPT_LEN = 128;
	/**
	 * Only 4 random bytes of IV go on the wire; the 16-byte AES IV is their MD5 digest, which both
	 * sides recompute.
	 */
	private final static int IV_LEN = 4;
	private final static int HASH_LEN = 16;
	/**
	 * Default 10240-byte output array; data points here until a result needs more room and a
	 * larger array replaces it.
	 */
	private byte[] buf;
	private byte[] data;
	/**
	 * Count of valid bytes at the start of data after the last build, encrypt or decrypt call.
	 */
	private int cryptLength;
	
	private RSAPrivateKey jdbc_key;
	private RSAPublicKey server_key;
	private byte[] peer_rand;
	private byte[] local_rand;
	/**
	 * Session key, local and peer random XORed byte by byte; it keys AES or SM4 depending on
	 * crypt_type.
	 */
	private byte[] real_rand;
	private SecretKeySpec aes_key;
	
	/**
	 * Shared digest; each use ends in digest(), which resets it, so no partial input carries from
	 * one call to the next.
	 */
	private MessageDigest md5;
	private Cipher aes_cipher;
	private Random random;
	
	SM2 sm2=null;
	SM4Utils sm4=null;
	ECPoint publicKey_server=null;
	ECPoint publicKey_client=null;
	
	BigInteger privateKey=null;
	
	/**
	 * Fills 16 bytes from start with two random doubles, copying 8 bytes of each conversion; buf
	 * must have room up to start + 16.
	 */
	private void random_16bytes(byte[] buf,int start)
	{
		byte[] tmp;
		
		tmp=Convertion.doubleToByteArray(random.nextDouble());
		System.arraycopy(tmp,0,buf,start,8);
		
		tmp=Convertion.doubleToByteArray(random.nextDouble());
		System.arraycopy(tmp,0,buf,start + 8,8);
	}
	
	private final static int SM2_CRYPT_LEN = 256;
	String local_sm_rand_string=null;
	String peer_sm_rand_string=null;
	String real_sm_rand_string=null;
	/**
	 * 0 selects the AES framing in encrypt and decrypt; crypt_pkt_analyze_sm sets it to 1 for SM4.
	 */
	int crypt_type=0;
	
	/**
	 * 构造函数
	 * @param server_cert_path 服务器期望的证书文件
	 * @param jdbc_p12_path 客户端证书文件
	 */
	public Crypt(String server_cert_path,String jdbc_p12_path) throws CryptException
	{
		buf=new byte[10240];
		data = buf;
		cryptLength = 0;
		InputStream in=null;
		try{
			//获取服务器公钥
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			in=Crypt.class.getResourceAsStream(server_cert_path);
			Certificate c = cf.generateCertificate(in);
			server_key=(RSAPublicKey)c.getPublicKey();
			in.close();
			//获取客户端私钥，口令取自系统属性 jdbc_p12_password
			char[] p12_password=System.getProperty("jdbc_p12_password","123456").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12"); 
			in=Crypt.class.getResourceAsStream(jdbc_p12_path);
			ks.load(in,p12_password);
			Enumeration<String> enu = ks.aliases(); 
			// Only the first alias holding a key entry is used; if none exists jdbc_key stays null
			// and the later RSA steps fail.
			while(enu.hasMoreElements()){
			    String alia=enu.nextElement(); 
			    if(ks.isKeyEntry(alia)) 
			    { 			    	
			    	jdbc_key=( RSAPrivateKey)ks.getKey(alia,p12_password);
			    	break;
			    }
			} 
			in.close();
			//初始化其它
			random = new SecureRandom();
			
			local_rand=new byte[RANDOM_LEN];
			peer_rand=new byte[RANDOM_LEN];
			real_rand=new byte[RANDOM_LEN];
			
			random_16bytes(local_rand,0);
			
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(Exception e)
		{
			
			if(in!=null)
			{
				try{
					in.close();
				}catch(Exception ioe){}
			}
			
			throw new CryptException(e.getMessage());
		}
	}

	public Crypt(String server_cert_path,String jdbc_p12_path,int type) throws CryptException
	{
		buf=new byte[10240];
		data = buf;
		cryptLength = 0;
		// The certificate paths are fixed classpath resources, so the values passed in are not
		// used.
		server_cert_path="/conf/cert-sm2.der";
		jdbc_p12_path="/conf/cert-sm2.der";
		InputStream in=null;
		try {
			//获取服务器公钥
			CertificateFactory.getInstance("X.509");
			
			in=Crypt.class.getResourceAsStream(server_cert_path);
			sm2=new SM2();
			publicKey_server=sm2.importPublicKeyFromDERCert_by_inputstream(in);
			in.close();

			in=Crypt.class.getResourceAsStream(jdbc_p12_path);
			publicKey_client=sm2.importPublicKeyFromDERCert_by_inputstream(in);
			in.close();
			InputStream in_pri=Crypt.class.getResourceAsStream("/conf/key-sm2.der");

			privateKey=sm2.importPrivateKeyDER_by_inputstream(in_pri);
			in_pri.close();
			sm4=new SM4Utils();
			random = new SecureRandom();
			
			local_rand=new byte[RANDOM_LEN];
			peer_rand=new byte[RANDOM_LEN];
			real_rand=new byte[RANDOM_LEN];
			
			random_16bytes(local_rand,0);
			// 16 alphanumeric ASCII characters, so getBytes later yields exactly 16 bytes to XOR.
			local_sm_rand_string=getRandomString(RANDOM_LEN);
			md5 = MessageDigest.getInstance("MD5");
		}catch(Exception e){
			if(in!=null)
			{
				try{
					in.close();
				}catch(Exception ioe){}
			}
			
			throw new CryptException(e.getMessage());
		}
	}
	/**
	 * 重置crypt
	 *
	 */
	public void reset()
	{
		// Drops an enlarged array so data returns to the 10240-byte default.
		if(data != buf)
		{
			data = buf;
			System.gc();
		}
	}
	/**
	 * The alphabet has 62 characters, and nextInt(62) returns an index from 0 to 61, so every
	 * character can be picked.
	 */
	public static String getRandomString(int length){ //length表示生成字符串的长度
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }
	
	
	 /**
	  * Returns null when the file is missing or a read fails, because those exceptions are
	  * swallowed.
	  */
	 public static byte[] fileToBytes(String filePath) {
	        byte[] buffer = null;
	        File file = new File(filePath);
	        FileInputStream fis = null;
	        ByteArrayOutputStream bos = null;
	        try {
	            fis = new FileInputStream(file);
	            bos = new ByteArrayOutputStream();
	            byte[] b = new byte[1024];
	            int n;
	            while ((n = fis.read(b)) != -1) {
	                bos.write(b, 0, n);
	            }
	            buffer = bos.toByteArray();
	        } catch (FileNotFoundException e) {
	        } catch (IOException e) {
	        } finally {
	            try {
	                if (bos != null) {
	                    bos.close();
	                }
	            } catch (IOException e) {
	            }
	            try {
	                if (fis != null) {
	                    fis.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	        return buffer;
	    }
		
	/**
	 * SM2-encrypts local_sm_rand_string with the server public key and places the result at offset
	 * 0 of data.
	 */
	public void crypt_pkt_build_sm() throws CryptException
	{
		try{
			//登录包构造 公钥加密
			//公钥加密
			byte[] encbytes=sm2.encrypt2(local_sm_rand_string,publicKey_server);
	        
			System.arraycopy(encbytes,0,data,0,encbytes.length);
        
			
			cryptLength=SM2_CRYPT_LEN+10;
		}catch(Exception e){
			throw new CryptException(e.getMessage());
		}
	}
	
	/**
	 * 构造登录包，包含加密、公钥加密和打包
	 *
	 */
	public void crypt_pkt_build() throws CryptException
	{
		byte[] buf=new byte[RSA_CRYPT_LEN];
		
		try{
			//登录包构造 公钥加密并摘要
			int pos = 0;
			
			//公钥加密
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			byte[] hash;
			int size;
			
			// The block is all zeros except bytes 112 to 127, which hold the local random.
			for(int i=0;i<RSA_CRYPT_LEN;i++)
			{
				buf[i]=0;
			}
			
			System.arraycopy(local_rand,0,buf,112,RANDOM_LEN);
			
			cipher.init(Cipher.ENCRYPT_MODE,server_key);
			
			size = cipher.update(buf,0,RSA_CRYPT_LEN,data,pos);
			size += cipher.doFinal(data,pos + size);
			if(size != RSA_CRYPT_LEN) throw new CryptException("crypt error");
			pos += size;
			
			// Hashes the full plaintext block before it is cleared; the peer recomputes this hash
			// to check the packet.
			hash = md5.digest(buf);
			
			for(int i=0;i<RSA_CRYPT_LEN;i++)
			{
				buf[i]=0;
			}
			
			System.arraycopy(hash,0,buf,112,HASH_LEN);
			
			// The hash block goes through the client private key so the receiver can recover it
			// with the matching public key; two blocks make 256 bytes, the length
			// crypt_pkt_analyze demands.
			cipher.init(Cipher.ENCRYPT_MODE,jdbc_key);
			
			size = cipher.update(buf,0,RSA_CRYPT_LEN,data,pos);
			size += cipher.doFinal(data,pos + size);
			if(size != RSA_CRYPT_LEN) throw new CryptException("crypt error");
			pos += size;
			
			cryptLength = pos;
		}catch(Exception e){
			throw new CryptException(e.getMessage());
		}
	}

	/**
	 * 解析SM2登录包，用私钥解密对端随机串并生成会话密钥
	 * 
	 * @param data 要解析的数据
	 * @param start 起始的位置（未使用）
	 * @param len 长度（未使用）
	 */
	public void crypt_pkt_analyze_sm(byte[] data,int start,int len ) throws CryptException
	{
		try {
			peer_sm_rand_string=sm2.decrypt2(data,privateKey);

			if(peer_sm_rand_string!=null) {

				byte[] loc=local_sm_rand_string.getBytes();
				byte[] pee=peer_sm_rand_string.getBytes();
				// The peer string must be at least 16 bytes; a shorter one raises an index
				// exception, which is rethrown as CryptException.
				for (int i=0;i<RANDOM_LEN;i++)
				{
					real_rand[i]=(byte)(loc[i]^pee[i]);
				}
				crypt_type=1;
				System.out.println("real_rand----------------->"+real_rand);
			}else{
				throw new CryptException("peer random string decrypt fail...");
			}
		} catch (Exception e) {
			throw new CryptException(e.getMessage());
		}

	}
	/**
	 * 解析登录包，包含解包、公钥解密和校验
	 * 
	 * @param data 要解析的数据，从位置0开始解析
	 * @param start 起始的位置（未使用）
	 * @param len 长度， 应该等于 RSA_CRYPT_LEN * 2
	 */
	public void crypt_pkt_analyze(byte[] data,int start,int len ) throws CryptException
	{
		byte[] buf=new byte[RSA_CRYPT_LEN];
		
		// A login packet is exactly two RSA blocks, 256 bytes.
		if(len != (RSA_CRYPT_LEN * 2)) throw new CryptException("packet error");
		
		try{
			//解析 公钥解密 校验
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			byte[] hash;
			int size;
			
			// The first block, opened with our private key, holds the peer random at offset 112.
			cipher.init(Cipher.DECRYPT_MODE,jdbc_key);
			
			size = cipher.update(data,0,RSA_CRYPT_LEN,buf,0);
			size += cipher.doFinal(buf,size);
			if(size != RSA_CRYPT_LEN) throw new CryptException("crypt error");
			
			System.arraycopy(buf,112,peer_rand,0,RANDOM_LEN);
			
			hash = md5.digest(buf);
			
			// The second block, opened with the peer public key, must be 112 zero bytes followed
			// by the MD5 of the first plaintext block.
			cipher.init(Cipher.DECRYPT_MODE,server_key);

			size = cipher.update(data,RSA_CRYPT_LEN,RSA_CRYPT_LEN,buf,0);
			size += cipher.doFinal(buf,size);
			if(size != RSA_CRYPT_LEN) throw new CryptException("crypt error");
			
			int n=112;
			for(int i=0;i<n;i++)
			{
				if(buf[i] != 0)
				{
					throw new CryptException("packet error");
				}
			}
			
			for(int i=0;i<HASH_LEN;i++)
			{
				if(hash[i] != buf[i+n])
				{
					throw new CryptException("packet error");
				}
			}
			
			// For example, a local byte 0x3C XOR a peer byte 0x0F gives a key byte 0x33.
			for(int i=0;i<RANDOM_LEN;i++)
			{
				real_rand[i] = (byte)(local_rand[i] ^ peer_rand[i]);
			}
			
			aes_key = new SecretKeySpec(real_rand,"AES");
			aes_cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			// With the RSA keys cleared, a second build or analyze on this instance would fail.
			jdbc_key = null;
			server_key = null;
		}catch(Exception e){
			throw new CryptException(e.getMessage());
		}
	}
	
	public void encrypt_sm(byte[] buf, int start, int length) throws CryptException
	{
		byte[] in_buf=new byte[length];
		System.arraycopy(buf, start,in_buf, 0,length);
		// SM4 in ECB mode keyed directly by the 16-byte real_rand; the copy passes the cipher only
		// the requested slice.
		byte[] encrypted=sm4.encryptData_ECB_by_bytes(in_buf, real_rand);
		if(encrypted.length > 10240) data = new byte[encrypted.length];
		
		System.arraycopy(encrypted,0,data,0,encrypted.length);
		cryptLength = encrypted.length;
	}
	
	/**
	 * 加密
	 * 
	 * @param buf 需要加密的缓冲区
	 * @param start 起始位置
	 * @param length 长度
	 */
	public void encrypt(byte[] buf,int start,int length) throws CryptException
	{
		if(crypt_type==1)
		{
			encrypt_sm(buf, start,length);
			return;
		}
		// The MD5 of the plaintext becomes a 16-byte trailer that decrypt compares against.
		md5.update(buf,start,length);
		byte[] data_hash = md5.digest();
		// A random int gives the 4-byte IV seed, and its MD5 gives the 16-byte IV that CBC needs.
		byte[] iv = Convertion.IntToByteArray(random.nextInt());
		byte[] iv_hash = md5.digest(iv);
		int pos;
		int size;
		
		try{
			aes_cipher.init(Cipher.ENCRYPT_MODE,aes_key,new IvParameterSpec(iv_hash));
			
			// Frame size is seed + ciphertext + trailer; for 20 plaintext bytes, PKCS5 pads to 32,
			// so 4 + 32 + 16 = 52.
			size = IV_LEN + aes_cipher.getOutputSize(length) + HASH_LEN;
			
			// Only frames above 10240 bytes get a new array; otherwise the current data array is
			// reused.
			if(size > 10240) data = new byte[size];

			pos = 0;
			System.arraycopy(iv,0,data,pos,IV_LEN);
			pos += IV_LEN;
			size = aes_cipher.update(buf,start,length,data,pos);
			pos += size;
			size = aes_cipher.doFinal(data,pos);
			pos += size;
			
			System.arraycopy(data_hash,0,data,pos,HASH_LEN);
			pos += HASH_LEN;
		}catch(Exception e){
			throw new CryptException(e.getMessage());
		}
		
		cryptLength = pos;
	}
	public void decrypt_sm(byte[] buf,int start,int length) throws CryptException
	{
		byte[] in_buf=new byte[length];
		System.arraycopy(buf, start,in_buf, 0,length);
		byte[] decrypted=sm4.decryptData_ECB_by_bytes(in_buf, real_rand);
		if(decrypted.length > 10240) data = new byte[decrypted.length];
		
		System.arraycopy(decrypted,0,data,0,decrypted.length);
		cryptLength =decrypted.length;
	}
	
	/**
	 * 解密
	 * 
	 * @param buf 接收到的数据
	 * @param start 起始位置
	 * @param length 长度
	 */
	public void decrypt(byte[] buf,int start,int length) throws CryptException
	{
		if(crypt_type==1)
		{
			decrypt_sm(buf, start,length);
			return;
		}
		// For the 52-byte frame above, 52 - 4 - 16 = 32 ciphertext bytes.
		int data_len = length - IV_LEN - HASH_LEN;
		int pos;
		int size;

		// Rebuilds the IV from the 4-byte prefix exactly as encrypt derived it.
		md5.update(buf,start,IV_LEN);
		byte[] iv_hash = md5.digest();
		try{
			aes_cipher.init(Cipher.DECRYPT_MODE,aes_key,new IvParameterSpec(iv_hash));
			
			size = aes_cipher.getOutputSize(data_len);
			if(size > 10240) data = new byte[size];
			pos = 0;
			
			// Plaintext is written from offset 0 of data.
			size = aes_cipher.update(buf,start + IV_LEN,data_len,data);
			pos += size;
			size = aes_cipher.doFinal(data,pos);
			pos += size;
			
			cryptLength = pos;
		}catch(Exception e){
			throw new CryptException(e.getMessage());
		}
		
		md5.update(data,0,pos);
		byte[] data_hash = md5.digest();
		
		// Index of the 16-byte trailer at the end of the received frame.
		int s = start + length - HASH_LEN;
		for(int i=0;i<HASH_LEN;i++)
		{
			if(buf[s+i] != data_hash[i]) throw new CryptException("packet error");
		}
	}
	
	public int getCryptLength()
	{
		return cryptLength;
	}
	
	/**
	 * The array may be longer than getCryptLength() and is written again by the next call, so
	 * callers copy what they need first.
	 */
	public byte[] getCryptData()
	{
		return data;
	}
}
