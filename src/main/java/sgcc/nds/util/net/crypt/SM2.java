package sgcc.nds.util.net.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.io.Streams;

/**
 * SM2 public key encryption on the sm2p256v1 curve. A ciphertext is the DER sequence of GM/T 0009
 * (x and y of C1, the hash C3, the cipher text C2), so it tells its own length inside a longer
 * buffer.
 */
public class SM2 {
	/**
	 * Built once and shared by every instance; encryption and decryption must use this same domain
	 * or the point arithmetic will not match.
	 */
	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

	/**
	 * Reads the public key of a DER X.509 certificate.
	 */
	public ECPoint importPublicKeyFromDERCert_by_inputstream(InputStream in) throws IOException {
		// The stream is read to its end and parsed as one DER certificate.
		Certificate cert = Certificate.getInstance(Streams.readAll(in));
		// The key bits are taken as an encoded point; decodePoint throws if they are not a point
		// of sm2p256v1.
		return CURVE.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
	}

	/**
	 * Reads the private key of a DER PKCS#8 file.
	 */
	public BigInteger importPrivateKeyDER_by_inputstream(InputStream in) throws IOException {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(Streams.readAll(in));
		// parsePrivateKey yields the SEC1 structure inside PKCS#8; only the scalar is returned,
		// and any curve named in the file is ignored.
		return ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
	}

	/**
	 * Each call uses fresh randomness, so the same text gives a different ciphertext every time.
	 */
	public byte[] encrypt2(String text, ECPoint publicKey) throws IOException, InvalidCipherTextException {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN), new SecureRandom()));
		// The platform default charset is used, so decrypt2 gets the text back only under the same
		// default.
		byte[] data = text.getBytes();
		byte[] c = engine.processBlock(data, 0, data.length);
		// c is 04, x and y of 32 bytes each, C3 of 32 bytes, then C2
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Signum 1 keeps x and y non-negative when their top bit is set; DER may then add a zero
		// byte. A 5-byte text gives c of 102 bytes and C2 of 5.
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
		v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
		v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
		return new DERSequence(v).getEncoded();
	}

	/**
	 * @param data a buffer that starts with a ciphertext of encrypt2; what follows it is ignored
	 */
	public String decrypt2(byte[] data, BigInteger privateKey) throws IOException, InvalidCipherTextException {
		// Only the first DER object is read, which is why trailing bytes are ignored; a buffer
		// that does not start with a sequence fails here.
		ASN1Sequence s = ASN1Sequence.getInstance(new ASN1InputStream(data).readObject());
		ECPoint c1 = CURVE.getCurve().createPoint(ASN1Integer.getInstance(s.getObjectAt(0)).getValue(),
				ASN1Integer.getInstance(s.getObjectAt(1)).getValue());
		// The uncompressed 04 form restores x and y to 32 bytes each, even where DER dropped their
		// leading zeros.
		byte[] p = c1.getEncoded(false);
		byte[] c3 = ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets();
		byte[] c2 = ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets();
		// The parts are joined in the C1 C3 C2 order of the engine mode; any other order fails the
		// hash check and processBlock throws.
		byte[] c = new byte[p.length + c3.length + c2.length];
		System.arraycopy(p, 0, c, 0, p.length);
		System.arraycopy(c3, 0, c, p.length, c3.length);
		System.arraycopy(c2, 0, c, p.length + c3.length, c2.length);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(privateKey, DOMAIN));
		// Decoded with the platform default charset, matching encrypt2.
		return new String(engine.processBlock(c, 0, c.length));
	}
}
