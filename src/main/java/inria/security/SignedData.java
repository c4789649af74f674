package inria.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * Signs data and verifies signatures for a named signer, whose keys are taken from the user's
 * Java keystore (keytool): the private key of a key entry to sign, the public key of the entry's
 * certificate to verify. The keystore is ~/.keystore, or the file named by the system property
 * inria.security.keystore; its password is the system property inria.security.storepass.
 */
public class SignedData {
    private String signer;
    private PrivateKey privateKey;	// null when only a certificate is known
    private PublicKey publicKey;
    private String algorithm;

    public SignedData(String signer) throws SignatureException {
	String file = System.getProperty("inria.security.keystore",
	    System.getProperty("user.home") + "/.keystore");
	String pass = System.getProperty("inria.security.storepass");
	char[] password = (pass == null) ? null : pass.toCharArray();
	this.signer = signer;
	try {
	    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	    FileInputStream in = new FileInputStream(file);
	    try {
		ks.load(in, password);
	    } finally {
		in.close();
	    }
	    Certificate cert = (signer == null) ? null : ks.getCertificate(signer);
	    if (cert == null)
		throw new SignatureException("unknown signer " + signer + " in " + file);
	    publicKey = cert.getPublicKey();
	    if (ks.isKeyEntry(signer))
		privateKey = (PrivateKey)ks.getKey(signer, password);
	    String alg = publicKey.getAlgorithm();
	    algorithm = "SHA256with" + (alg.equals("EC") ? "ECDSA" : alg);
	    Signature.getInstance(algorithm);
	} catch (SignatureException e) {
	    throw e;
	} catch (Exception e) {
	    throw new SignatureException("no key for signer " + signer + " in " + file + ": " + e);
	}
    }

    /**
     * The signature of the data, with the signer's private key.
     */
    public byte[] sign(InputStream data) throws IOException, GeneralSecurityException {
	if (privateKey == null)
	    throw new SignatureException("no private key for signer " + signer);
	Signature s = Signature.getInstance(algorithm);
	s.initSign(privateKey);
	update(s, data);
	return(s.sign());
    }

    /**
     * True if signature is the signer's signature of the data.
     */
    public boolean verify(InputStream data, byte[] signature)
	throws IOException, GeneralSecurityException {
	Signature s = Signature.getInstance(algorithm);
	s.initVerify(publicKey);
	update(s, data);
	return(s.verify(signature));
    }

    private static void update(Signature s, InputStream data)
	throws IOException, SignatureException {
	byte[] buf = new byte[4096];
	int n;
	while ((n = data.read(buf, 0, buf.length)) > 0)
	    s.update(buf, 0, n);
    }
}
