/*
 * Runs a software-upgrade client and server on one multicast group and checks when the client
 * accepts a published package. keys() makes two EC key pairs in a temporary keystore and points
 * system properties at it. publish() subscribes a client at local version 249, starts a server
 * from the client's settings, publishes two 3000-byte files and waits for the client's signature
 * check of the last one. Events and status messages reach the test through the ChannelEventHandler
 * methods, and each test reads them afterwards.
 */
package inria.gib.software;

import static org.junit.Assert.*;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A signed package published on an upgrade channel with a version above
 * the running one raises event 5 at the client (run inside scripts/netns).
 */
public class SoftwareUpgradeTest implements ChannelEventHandler {

    /**
     * Temporary directory holding the keystore, the public key file and one cache tree per port.
     */
    static File dir;
    /**
     * Incremented by each publish call, so every test gets its own port and its own cache
     * directory under dir.
     */
    static int port = 24822;
    /**
     * JUnit makes a new instance per test, so events and status start empty each time.
     */
    Vector events = new Vector();
    Vector status = new Vector();
    String url;

    public void processResource(Channel c, Object r, MidpEntity s) {}
    public void showBusyStatus(Channel c, int st) {}
    public void showStatus(Channel c, String msg) {
        status.addElement(msg);
    }
    public void processChannelEvent(Channel c, int event) {
        events.addElement(Integer.valueOf(event));
    }

    static void keytool(String... args) throws Exception {
        // One slot for the tool path, then the caller's arguments, then six fixed options; four
        // arguments make eleven entries.
        String[] cmd = new String[args.length + 7];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] {"-keyalg", "EC", "-keystore", dir + "/ks",
            "-storepass", "secret"}, 0, cmd, args.length + 1, 6);
        // A nonzero keytool exit fails the setup before any channel is opened.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void keys() throws Exception {
        dir = Files.createTempDirectory("sw").toFile();
        keytool("-genkeypair", "-alias", "webcanal", "-dname", "CN=webcanal");
        keytool("-genkeypair", "-alias", "other", "-dname", "CN=other");
        System.setProperty("inria.security.keystore", dir + "/ks");
        System.setProperty("inria.security.storepass", "secret");
        // The content "key" is what unknownSignerFetchesTheKey expects to find in the fetched
        // copy.
        Files.write(new File(dir, "pubkey.txt").toPath(), "key".getBytes());
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("inria.security.keystore");
        System.clearProperty("inria.security.storepass");
    }

    /**
     * Publishes two files, with the version set before (version > 0) or
     * after (-version) them, and waits until the client has checked both.
     */
    SoftwareUpgradeChannelClient publish(String signer, int version) throws Exception {
        String top = dir.getPath() + File.separator + port + File.separator;
        SoftwareUpgradeChannelClient cli = new SoftwareUpgradeChannelClient();
        cli.setAddress("224.3.4.221");
        cli.setPort(port++);
        cli.setScope(1);
        cli.setTopCachePath(top + "cli/");
        cli.setEventHandler(this);
        // 249 lies between the versions the tests publish: 300 is newer and 200 is older.
        cli.setLocalVersion(249);
        cli.setSignerID("webcanal");
        cli.setEncryptionKey("uri:file:" + dir + "/pubkey.txt");
        cli.subscribe();
        cli.join();

        SoftwareUpgradeChannelServer srv = new SoftwareUpgradeChannelServer();
        // The server takes its group settings from the client, so both use the same address and
        // port.
        srv.initialize(cli);
        srv.setSignerID(signer);
        srv.setBandwidth(1000);
        srv.setTopCachePath(top + "srv/");
        if (version > 0)
            srv.setCurrentVersion(version);
        srv.join();
        try {
            for (int i = 0; i < 2; i++) {
                File f = new File(top, "pkg/lib/f" + i);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), new byte[3000]);
                url = "file:" + f.getPath();
                srv.fetch(url);
                srv.publish(url);
            }
            // Waits up to ten seconds; url holds the second file's URL here, so the loop ends once
            // the last file's signature check is reported.
            for (int i = 0; i < 100 && !status.contains("verify signature " + url); i++)
                Thread.sleep(100);
            Thread.sleep(300);
            // With a negative version the files went out before any version was set, so no event
            // may have fired yet; setting the version afterwards must then raise one.
            if (version < 0) {
                assertEquals(0, events.size());
                srv.setCurrentVersion(-version);
                for (int i = 0; i < 100 && events.size() == 0; i++)
                    Thread.sleep(100);
            }
        } finally {
            // Leaving in finally stops the server even when an assertion fails; the client is
            // returned still joined and each test leaves it.
            srv.leave();
        }
        return cli;
    }

    @Test(timeout = 30000)
    public void newerSignedPackage() throws Exception {
        SoftwareUpgradeChannelClient cli = publish("webcanal", -300);
        assertEquals(1, events.size());
        assertEquals(5, ((Integer) events.elementAt(0)).intValue());
        assertEquals(300, cli.getCurrentVersion());
        // Both published files make up the package, in publish order.
        assertEquals(2, cli.getPackage().length);
        assertTrue(cli.getPackage()[1].endsWith("pkg/lib/f1"));
        assertNotNull(cli.getFrame(cli.getPackage()[1]));
        assertNull(cli.getPublicKeyCacheFile()); // the signer is known: no fetch
        cli.leave();
    }

    @Test(timeout = 30000)
    public void lowerVersionGivesNothing() throws Exception {
        SoftwareUpgradeChannelClient cli = publish("webcanal", 200);
        // Unlike the other-signer case the file is cached; the version 200, below 249, alone keeps
        // the event away.
        assertTrue(cli.isCached(url));
        assertEquals(0, events.size());
        assertNull(cli.getPackage());
        cli.leave();
    }

    @Test(timeout = 30000)
    public void otherSignerGivesNothing() throws Exception {
        SoftwareUpgradeChannelClient cli = publish("other", 300);
        // Signed with the "other" key, the file never enters the client's cache.
        assertFalse(cli.isCached(url));
        assertEquals(0, events.size());
        assertNull(cli.getPackage());
        cli.leave();
    }

    @Test
    public void unknownSignerFetchesTheKey() throws Exception {
        SoftwareUpgradeChannelClient cli = new SoftwareUpgradeChannelClient();
        cli.setTopCachePath(dir.getPath() + File.separator + "u/");
        cli.setSignerID("nobody");
        cli.setEncryptionKey("uri:file:" + dir + "/pubkey.txt");
        try {
            // The client has no address or port here and subscribe must throw a ChannelException;
            // by then the key named by the uri:file encryption key has already been copied into
            // the client's cache.
            cli.subscribe();
            fail();
        } catch (ChannelException e) {
        }
        assertEquals("key", new String(Files.readAllBytes(new File(cli.getPublicKeyCacheFile()).toPath())));
    }
}
