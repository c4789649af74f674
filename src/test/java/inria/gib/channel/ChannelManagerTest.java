/*
 * Runs a caster and a tuner in one JVM, each with its own temporary home, next to a local HTTP
 * server; the test object is the tuner's event handler, so every resource delivered adds its URL
 * to received. publishToSubscriber goes through the channel announcement, subscription, publish,
 * update and unpublish, then restarts the client and later the server from their homes and checks
 * that the subscription and channel carry on. Each step is followed by waitFor, as delivery is by
 * multicast and asynchronous.
 */
package inria.gib.channel;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.gib.midp.MidpEntity;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * A caster's channel reaches a tuner's subscription (run inside scripts/netns).
 */
public class ChannelManagerTest implements ChannelEventHandler {

    /**
     * URLs in delivery order; a file that is sent again after an update shows up twice, which the
     * update step waits for.
     */
    Vector received = new Vector();

    public void processResource(Channel c, Object r, MidpEntity s) {
        received.addElement(((WebFrame) r).getURL());
    }
    public void showBusyStatus(Channel c, int status) {}
    public void showStatus(Channel c, String msg) {}
    public void processChannelEvent(Channel c, int event) {}

    interface Cond { boolean ok() throws Exception; }

    /**
     * Up to 150 tries at 100 ms, about 15 s, before the test fails with the given name.
     */
    static void waitFor(String what, Cond c) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (c.ok())
                return;
            Thread.sleep(100);
        }
        fail("timeout: " + what);
    }

    static String home(String name) throws Exception {
        // Ends with a separator since callers append names to it, as the client's http cache
        // directory.
        return Files.createTempDirectory(name).toString() + File.separator;
    }

    /**
     * The modification time is set after writing; the update step uses a time 5 s later,
     * 1000000005000 against 1000000000000.
     */
    static void write(File f, String s, long mtime) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes());
        out.close();
        f.setLastModified(mtime);
    }

    /**
     * Returns null when the tuner has no frame for the URL; otherwise reads the stream byte by
     * byte to its end.
     */
    static String read(ChannelClientManager cm, int id, String url) throws Exception {
        WebFrame f = cm.getFrame(id, url);
        if (f == null)
            return null;
        InputStream in = cm.getInputStream(id, f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        in.close();
        return out.toString();
    }

    ChannelClientManager client(String home) throws Exception {
        // The handler is set before start so no delivery is missed.
        ChannelClientManager cm = new ChannelClientManager(new WebPool(home + "http"), home);
        cm.setChannelEventHandler(this);
        cm.start();
        return cm;
    }

    ChannelServerManager server(String home) throws Exception {
        ChannelServerManager sm = new ChannelServerManager(home);
        sm.setIndexInterval(1);
        sm.start();
        return sm;
    }

    @Test(timeout = 90000)
    public void publishToSubscriber() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 3000 zero bytes, served for both a.gif and b.gif, the two images the page embeds.
        final byte[] gif = new byte[3000];
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = p.endsWith(".html")
                ? "<html><title>T</title><img src=\"a.gif\"><img src=\"b.gif\"></html>".getBytes() : gif;
            ex.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html" : "image/gif");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        final String page = base + "/page.html", img = base + "/a.gif";
        String shome = home("srv"), chome = home("cli");
        File doc = new File(shome, "doc.txt");
        write(doc, "version 1", 1000000000000L);
        final String file = "file:" + doc.getPath();

        // Set before the server starts; the publisher name heard by the tuner is checked against
        // it.
        System.setProperty("user.fullname", "Test Publisher");
        ChannelServerManager sm = server(shome);
        ChannelClientManager cm = client(chome);
        try {
            FileChannelServer srv = sm.newFileChannelServer();
            srv.setName("Test channel");
            srv.setCategory("Test");
            srv.setBandwidth(2000);
            sm.createChannel(srv);
            final ChannelClientManager cm1 = cm;
            waitFor("announcement", () -> cm1.getChannels().size() > 0);
            // The first channel heard is the one just created, as its ID shows.
            Channel heard = (Channel) cm.getChannels().elementAt(0);
            assertEquals("Test Publisher", heard.getPublisher());
            assertEquals("Test", heard.getCategory());
            assertEquals(srv.getID(), heard.getID());
            final FileChannelClient cli = cm.subscribe(heard);
            final int id = cli.getID();

            assertNotNull(srv.fetch(page));
            srv.publish(page);
            assertNotNull(srv.fetch(file));
            srv.publish(file);
            // Besides the two published URLs, both images embedded in the page must be cached.
            waitFor("resources", () -> received.contains(file) && received.contains(page)
                    && cli.isCached(img) && cli.isCached(base + "/b.gif"));
            waitFor("index", () -> cli.getTOC(false).size() == 2);
            // Without the flag the TOC counts the two published URLs; with it, four, as many as
            // those two plus the page's two images.
            assertEquals(4, cli.getTOC(true).size());
            assertEquals("version 1", read(cm, id, file));
            assertEquals(gif.length, read(cm, id, img).length());

            // Same length and a later time, then update resends the file.
            write(doc, "version 2", 1000000005000L);
            srv.update(file);
            waitFor("update", () -> received.indexOf(file) != received.lastIndexOf(file));
            assertEquals("version 2", read(cm, id, file));

            srv.unpublish(page);
            // After unpublish the TOC drops to one entry and the page leaves the tuner's cache.
            waitFor("unpublish", () -> cli.getTOC(false).size() == 1);
            assertFalse(cli.isCached(page));

            cm.stop();
            // A new client on the same home restores the subscription with the same ID and its
            // one-entry TOC.
            cm = client(chome);
            final FileChannelClient cli2 = (FileChannelClient) cm.getFileChannelClients().elementAt(0);
            assertEquals(id, cli2.getID());
            assertEquals(1, cli2.getTOC(false).size());
            File doc2 = new File(shome, "doc2.txt");
            write(doc2, "second", 1000000000000L);
            srv.fetch("file:" + doc2.getPath());
            srv.publish("file:" + doc2.getPath());
            waitFor("rejoin", () -> cli2.getTOC(false).size() == 2);

            sm.stop();
            // A new server on the same home restores the channel with its ID and the two URLs
            // still published, doc.txt and doc2.txt, and the restored subscription still receives
            // what it publishes.
            sm = server(shome);
            FileChannelServer srv2 = (FileChannelServer) sm.getChannels().elementAt(0);
            assertEquals(id, srv2.getID());
            assertEquals(2, srv2.getURLs().size());
            File doc3 = new File(shome, "doc3.txt");
            write(doc3, "third", 1000000000000L);
            srv2.fetch("file:" + doc3.getPath());
            srv2.publish("file:" + doc3.getPath());
            waitFor("restarted channel", () -> cli2.getTOC(false).size() == 3);
        } finally {
            // Stops whichever client and server are current, including restarted ones.
            cm.stop();
            sm.stop();
            http.stop(0);
        }
    }
}
