/*
 * Encrypts and decrypts byte arrays with SM4 in ECB mode and PKCS#7 padding. Both public methods
 * share one private path, which builds a new cipher on each call so that no state carries over
 * between calls.
 */
package sgcc.nds.util.net.crypt;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode with PKCS#7 padding and a 16-byte key.
 */
public class SM4Utils {

	public byte[] encryptData_ECB_by_bytes(byte[] data, byte[] key) throws CryptException {
		return crypt(true, data, key);
	}

	public byte[] decryptData_ECB_by_bytes(byte[] data, byte[] key) throws CryptException {
		return crypt(false, data, key);
	}

	private byte[] crypt(boolean encrypt, byte[] data, byte[] key) throws CryptException {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		cipher.init(encrypt, new KeyParameter(key));
		// getOutputSize is only an upper bound. n adds up what processBytes and doFinal actually
		// wrote, so decrypting 32 bytes that hold 20 plain bytes returns an array of 20.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			return Arrays.copyOf(out, n);
		} catch (InvalidCipherTextException e) {
			// A bad padding or a length that is not a whole number of blocks comes out as a
			// CryptException with only the library's message.
			throw new CryptException(e.getMessage());
		}
	}
}
