// Stand-in for ICBC's signing library: Base64, and SHA1withRSA signatures made with the private key
// of a PKCS#12 file and checked with an X.509 certificate (DER or PEM).
package cn.com.infosec.icbc;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;

public class ReturnValue {
	public static byte[] base64enc(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** null when data is not Base64; line breaks and spaces are skipped. */
	public static byte[] base64dec(byte[] data) {
		try {
			return Base64.getDecoder().decode(new String(data, "ISO-8859-1").replaceAll("\\s", ""));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] sign(byte[] data, int len, byte[] keyBytes, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(keyBytes), password);
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign((PrivateKey) store.getKey(alias, password));
				s.update(data, 0, len);
				return s.sign();
			}
		}
		throw new GeneralSecurityException("no private key in the key file");
	}

	/** 0 when the certificate's key verifies sign over the first len bytes, 1 when not, 2 when sign is malformed. */
	public static int verifySign(byte[] data, int len, byte[] certBytes, byte[] sign) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes)));
		s.update(data, 0, len);
		try {
			return s.verify(sign) ? 0 : 1;
		} catch (SignatureException e) {
			return 2;
		}
	}
}
