/*
 * Starts two ConferenceChannels on one group in this JVM, a receiver and a sender, each with its
 * own temporary cache, and checks that a page and its image sent from file URLs reach the
 * receiver, that the receiver then leaves its dialogue group, and that it learns the sender's
 * name. All joined channels are left after each test. A second test checks how the dialogue group
 * address follows from the web group address.
 */
package inria.gib.conference;

import static org.junit.Assert.*;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.midp.MidpEntity;
import inria.net.rtp.RTPSource;
import inria.www.WebFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Runs inside scripts/netns (multicast on lo). */
public class ConferenceChannelTest {

    /**
     * Every channel joined in a test, so tearDown leaves them all even when an assertion fails.
     */
    Vector joined = new Vector();

    static class Log implements ChannelEventHandler {
        Vector frames = new Vector();
        public synchronized void processResource(Channel c, Object res, MidpEntity from) {
            frames.addElement(res);
        }
        public void showBusyStatus(Channel c, int status) {}
        public void showStatus(Channel c, String msg) {}
        public void processChannelEvent(Channel c, int event) {}
    }

    ConferenceChannel join(ConferenceChannelConfig cf, Log log, String name) throws Exception {
        // Set just before each channel is made; the name alice given to the sender is checked on
        // the receiver later.
        System.setProperty("user.rtpname", name);
        ConferenceChannel c = new ConferenceChannel(cf);
        c.setTopCachePath(Files.createTempDirectory("conf").toString() + File.separator);
        c.setEventHandler(log);
        c.setAddress("239.7.7.10");
        c.setPort(42200);
        c.setScope(1);
        c.setBandwidth(cf.bandwidth);
        c.join();
        joined.addElement(c);
        return c;
    }

    @After
    public void tearDown() {
        for (int i = 0; i < joined.size(); i++)
            ((ConferenceChannel) joined.elementAt(i)).leave();
    }

    static String file(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return "file:" + f.getPath();
    }

    static boolean await(ConferenceChannel c, String url) throws Exception {
        for (int i = 0; i < 300 && !c.isCached(url); i++)
            Thread.sleep(20);
        return c.isCached(url);
    }

    /**
     * A page sent on the web group reaches the receiver's cache; the image it embeds, not sent
     * since embedded objects are off, is fetched from the sender on the dialogue group, which the
     * receiver then leaves.
     */
    @Test
    public void pageAndMissingObjectReachTheReceiver() throws Exception {
        ConferenceChannelConfig cf = new ConferenceChannelConfig();
        cf.bandwidth = 2000;
        cf.sendEmbeddedObjects = false;
        Log rl = new Log();
        ConferenceChannel r = join(cf, rl, "bob");
        ConferenceChannel s = join(cf, new Log(), "alice");
        // Polls up to 5 s for a receiver count of 2 before any content is sent.
        s.enableSend();
        for (int i = 0; i < 250 && s.getReceiverCount() < 2; i++)
            Thread.sleep(20);
        assertEquals(2, s.getReceiverCount());

        File dir = Files.createTempDirectory("pages").toFile();
        byte[] img = new byte[5000];
        // Filled with i*7 cut to a byte, so the bytes vary along the array.
        for (int i = 0; i < img.length; i++)
            img[i] = (byte) (i * 7);
        String imgURL = file(dir, "a.png", img);
        String pageURL = file(dir, "p.html",
            "<html><head><title>T</title></head><body><img src=\"a.png\"></body></html>".getBytes());
        // Both file URLs are fetched into the sender's cache, then sent one after the other.
        WebFrame page = s.getCacheManager().fetch(pageURL, null, true);
        WebFrame image = s.getCacheManager().fetch(imgURL, null, true);
        s.send(page);
        s.send(image);

        assertTrue(await(r, pageURL));
        assertTrue(await(r, imgURL));
        WebFrame got = r.getFrame(imgURL);
        assertEquals(img.length, got.getContentLength());
        assertArrayEquals(img, r.getInputStream(got).readAllBytes());
        assertEquals(5, ((WebFrame) rl.frames.elementAt(0)).action);
        // Exactly two frames are handed to the receiver's handler.
        assertEquals(2, rl.frames.size());
        // Polls up to 2 s for the receiver to drop its dialogue session; the sender keeps its own.
        for (int i = 0; i < 100 && r.dialog.lrmp != null; i++)
            Thread.sleep(20);
        assertNull(r.dialog.lrmp);
        assertNotNull(s.dialog.lrmp);

        // The receiver looks the sender up by its RTP source ID; the name arrives later, so it is
        // polled for up to 5 s.
        RTPSource me = (RTPSource) s.whoami().getLowerLayerReference();
        RTPSource seen = r.getAttendee(me.getID());
        for (int i = 0; i < 250 && seen.getName() == null; i++)
            Thread.sleep(20);
        assertEquals("alice", seen.getName());
    }

    @Test
    public void dialogueGroupIsNeitherTheWebNorTheTalkGroup() throws Exception {
        ConferenceChannel c = new ConferenceChannel(new ConferenceChannelConfig());
        // The last byte goes up by one, 3 to 4 and 252 to 253, while 255 gives 254, so the result
        // never equals the web group address.
        assertEquals("239.1.2.4", c.getDialogueAddress(InetAddress.getByName("239.1.2.3")));
        assertEquals("239.1.2.254", c.getDialogueAddress(InetAddress.getByName("239.1.2.255")));
        assertEquals("239.1.2.253", c.getDialogueAddress(InetAddress.getByName("239.1.2.252")));
    }
}
