/*
 * Tests signing and verification in SignedData with keystores built by the JDK keytool. The send
 * keystore holds an EC key pair; the recv keystore holds only the exported certificate. SignedData
 * takes its keystore path and password from two system properties, so use sets them before each
 * construction and clear removes them after the class.
 */
package inria.security;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.SignatureException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignedDataTest {
    static File dir;

    /**
     * Runs keytool from the running JDK with its output shown, and fails the test on any nonzero
     * exit.
     */
    static void keytool(String... args) throws Exception {
	String[] cmd = new String[args.length + 1];
	cmd[0] = System.getProperty("java.home") + "/bin/keytool";
	System.arraycopy(args, 0, cmd, 1, args.length);
	assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static void use(String keystore, String pass) {
	System.setProperty("inria.security.keystore", new File(dir, keystore).getPath());
	System.setProperty("inria.security.storepass", pass);
    }

    /**
     * The send keystore gets the key pair. Its certificate is exported and imported without a
     * prompt into recv, so recv can verify but has no private key.
     */
    @BeforeClass public static void keys() throws Exception {
	dir = Files.createTempDirectory("keys").toFile();
	String ks = new File(dir, "send").getPath(), cer = new File(dir, "s.cer").getPath();
	keytool("-genkeypair", "-alias", "signer", "-keyalg", "EC", "-dname", "CN=signer",
		"-keystore", ks, "-storepass", "pass12");
	keytool("-exportcert", "-alias", "signer", "-file", cer, "-keystore", ks, "-storepass", "pass12");
	keytool("-importcert", "-noprompt", "-alias", "signer", "-file", cer,
		"-keystore", new File(dir, "recv").getPath(), "-storepass", "pass34");
    }

    @AfterClass public static void clear() {
	System.clearProperty("inria.security.keystore");
	System.clearProperty("inria.security.storepass");
    }

    static ByteArrayInputStream in(String s) {
	return new ByteArrayInputStream(s.getBytes());
    }

    @Test public void signedDataVerifiesWithCertificateOnly() throws Exception {
	use("send", "pass12");
	byte[] sig = new SignedData("signer").sign(in("cache file"));
	use("recv", "pass34");
	SignedData v = new SignedData("signer");
	// Signed with the private key and checked with only the certificate; changing one letter makes
	// the check fail.
	assertTrue(v.verify(in("cache file"), sig));
	assertFalse(v.verify(in("cache filE"), sig));
	try {
	    // The certificate-only keystore cannot sign and throws SignatureException.
	    v.sign(in("x"));
	    fail("signed without a private key");
	} catch (SignatureException e) {
	}
    }

    @Test public void unknownSignerOrBadKeystoreThrows() {
	// An unknown alias, a wrong store password and a missing keystore file must each make the
	// constructor throw SignatureException.
	String[][] cases = { { "recv", "pass34", "other" }, { "recv", "wrong", "signer" },
			     { "none", "pass34", "signer" } };
	for (String[] c : cases) {
	    use(c[0], c[1]);
	    try {
		new SignedData(c[2]);
		fail(c[0] + " " + c[1] + " " + c[2]);
	    } catch (SignatureException e) {
	    }
	}
    }
}
