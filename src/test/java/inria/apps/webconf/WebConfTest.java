package inria.apps.webconf;

import static org.junit.Assert.*;
import static inria.apps.Helpers.jvm;

import inria.apps.Helpers;
import inria.util.Logger;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sending WebConf started by its main in this JVM, a receiving one in a JVM of its own, a page
 * server on 127.0.0.1 (run inside scripts/netns, with a display).
 */
public class WebConfTest {
    /**
     * Address/port/ttl of the group that both WebConfs join under the name test; the same slash
     * form is what commandLineChecks feeds with bad parts.
     */
    static final String GROUP = "239.7.7.40/42300/1";
    /**
     * The sender's main object, taken from its GUI frame once main returns in start.
     */
    static WebConf wc;
    static Process rcv;
    /**
     * Serves the pages fetched through the sender; base is its root URL with a trailing slash.
     */
    static HttpServer pages;
    /**
     * The sender's home; user.home points here, so its errlog, lock and config live under it.
     */
    static File home;
    /**
     * The receiver's HTTP port, through which the tests read the receiver's cache.
     */
    static int rport;
    static String base;

    interface Cond { boolean ok() throws Exception; }

    /**
     * Polls up to 150 times at 100 ms, about 15 s, then checks once more, so a condition that
     * turns true during the last sleep still passes.
     */
    static void waitFor(String what, Cond c) throws Exception {
	for (int i = 0; i < 150 && !c.ok(); i++)
	    Thread.sleep(100);
	assertTrue("timeout: " + what, c.ok());
    }

    /**
     * Binding port 0 lets the system pick a port; the socket is closed so the caller can bind that
     * number itself.
     */
    static int freePort() throws Exception {
	ServerSocket s = new ServerSocket(0);
	s.close();
	return s.getLocalPort();
    }

    /** a home whose config file names the HTTP port */
    static File home(int port, boolean autoUpdate) throws Exception {
	// The config sets only localport and autoUpdate; start appends proxy lines to the sender's
	// copy, and AutoUpdateTest calls this with autoUpdate true.
	File h = Files.createTempDirectory("wc").toFile();
	File c = new File(h, ".webcanal/conf/config");
	c.getParentFile().mkdirs();
	Files.write(c.toPath(), ("localport=" + port + "\nautoUpdate=" + autoUpdate + "\n").getBytes());
	return h;
    }

    /** runs WebConf in a JVM of its own that must stop at once */
    static String run(File home, String... args) throws Exception {
	return Helpers.run(home, 1, WebConf.class.getName(), args);
    }

    /**
     * The path may be a full URL, which the sender handles as a proxy request, or a local path;
     * the whole reply up to the server's close is read, ISO-8859-1 maps each byte to one char, and
     * reads time out after 5 s.
     */
    static String get(int port, String path) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	s.setSoTimeout(5000);
	s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
	String r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
	s.close();
	return r;
    }

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 picks a free port. Paths ending .html get a page embedding a.gif, titled WebConf
	// Client for c.html and Slide otherwise, so /p.html is a Slide page; .gif gets fixed image
	// text; anything else, such as z.zip, a zip body.
	pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	pages.createContext("/", x -> {
	    String p = x.getRequestURI().getPath();
	    byte[] b = (p.endsWith(".html") ? "<html><head><title>" + (p.endsWith("c.html") ? "WebConf Client" : "Slide")
			+ "</title></head><body><img src=\"a.gif\"></body></html>"
			: p.endsWith(".gif") ? "GIF89a-image" : "PK-zip").getBytes();
	    x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html"
				       : p.endsWith(".gif") ? "image/gif" : "application/zip");
	    x.sendResponseHeaders(200, b.length);
	    x.getResponseBody().write(b);
	    x.close();
	});
	pages.start();
	base = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
	rport = freePort();
	// The receiver's output is discarded, and autoUpdate is off in its home.
	rcv = jvm(home(rport, false), System.getProperty("java.class.path"), WebConf.class.getName(),
		  "-C", "test", GROUP).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	home = home(freePort(), false);
	File list = new File(home, "list");
	// a line that is no URL and a page whose server is gone are left out
	Files.write(list.toPath(), ("www.gone\nhttp://127.0.0.1:" + freePort() + "/gone.html\n" + base + "l.html\n").getBytes());
	// a next HTTP proxy that is turned off
	Files.write(new File(home, ".webcanal/conf/config").toPath(), ("proxySet=false\nproxyHost=127.0.0.1\nproxyPort="
	    + pages.getAddress().getPort()).getBytes(), java.nio.file.StandardOpenOption.APPEND);
	// Must be set before main, which reads the config from this home and writes its errlog and
	// lock there.
	System.setProperty("user.home", home.getPath());
	WebConf.main(new String[] {"-l", list.getPath(), "-C", "test", GROUP});
	for (java.awt.Frame f : java.awt.Frame.getFrames())
	    if (f instanceof inria.apps.webconf.awt.GUI)
		wc = ((inria.apps.webconf.awt.GUI) f).mainObj;
    }

    @AfterClass
    public static void stop() throws Exception {
	// Receiver and page server go first; then the sender leaves the group, its HTTP server, read
	// through reflection from the field server, is terminated, and its window is disposed.
	rcv.destroy();
	pages.stop(0);
	wc.getConferenceChannel().leave();
	Field f = WebConf.class.getDeclaredField("server");
	f.setAccessible(true);
	((inria.net.http.HttpServer) f.get(wc)).terminate();
	wc.wui.dispose();
	Logger.redirect(null);
    }

    @Test(timeout = 30000)
    public void startWritesItsHomeAndTheLockStopsASecond() throws Exception {
	assertTrue(wc.wui.isShowing());
	File conf = new File(home, ".webcanal/conf");
	// The sender logs its start to errlog in its home.
	assertTrue(Files.readString(new File(conf, "errlog").toPath()).contains("WebConf-2.4b9 started"));
	// A second WebConf on the same home finds the lock file named after the port and stops at
	// once.
	String out = run(home, "-C", "test", GROUP);
	assertTrue(out, out.contains("failed to start - a webconf is already running"));
	assertTrue(out, out.contains(conf + File.separator + "conf." + wc.getConfig().localport + ".lock"));
    }

    @Test(timeout = 30000)
    public void pageBrowsedThroughTheSenderReachesTheReceiver() throws Exception {
	// Sending is enabled only after the sender counts a receiver.
	waitFor("receiver", () -> wc.activeReceivers() > 0);
	// as the Options menu does; the -l list goes out too
	wc.enableSend();
	// fetched through the sender's proxy: the zip and a client page are not sent, the page and its image are
	for (String p : new String[] {"z.zip", "c.html", "p.html", "a.gif"})
	    assertTrue(get(wc.getConfig().localport, base + p).startsWith("HTTP/1.0 200"));
	// The config names the page server as next proxy but turns it off; had the request gone there,
	// the reply would be a Slide page.
	assertFalse(get(wc.getConfig().localport, "http://next.invalid/n.html").contains("<title>Slide</title>"));
	// Paths under /webconf/ are served from the sender's local root.
	assertTrue(get(wc.getConfig().localport, "/webconf/x").contains("file not found on the server - /webconf/x"));
	// the error page shows the request as text; a mapped directory serves its files and only them
	assertTrue(get(wc.getConfig().localport, "/webconf/<b>").contains("server - /webconf/&lt;b&gt;</h3>"));
	Files.write(new File(home, "out.txt").toPath(), "outside".getBytes());
	new File(home, "site").mkdir();
	Files.write(new File(home, "site/in.txt").toPath(), "inside".getBytes());
	// Mapping the root to site lets in.txt through, while ../out.txt, which points outside, gets
	// the not-found page; the root is reset to null for the other tests.
	wc.getConfig().localRoot = home + "/site";
	assertTrue(get(wc.getConfig().localport, "/webconf/in.txt").endsWith("\r\n\r\ninside"));
	assertTrue(get(wc.getConfig().localport, "/webconf/../out.txt").contains("file not found on the server"));
	wc.getConfig().localRoot = null;
	// Receiver cache entries are addressed as /| followed by the original URL.
	waitFor("image", () -> get(rport, "/|" + base + "a.gif").endsWith("\r\n\r\nGIF89a-image"));
	String page = get(rport, "/|" + base + "p.html");
	assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("Content-Type: text/html"));
	assertTrue(page, page.endsWith("<img src=\"a.gif\"></body></html>"));
	// The receiver's cache listing links each page by its title.
	assertTrue(get(rport, "/_InNeR_/cache.html").contains("<A HREF=\"" + base + "p.html\">Slide</A>"));
	// z.zip and c.html went through the proxy but were not sent, so the receiver has no copy.
	assertTrue(get(rport, "/|" + base + "z.zip").contains("not yet received - " + base + "z.zip"));
	assertTrue(get(rport, "/|" + base + "c.html").contains("not yet received"));
	// l.html, the one usable line of the -l list, reaches the receiver once sending is on.
	waitFor("listed page", () -> get(rport, "/|" + base + "l.html").startsWith("HTTP/1.0 200"));
    }

    @Test(timeout = 30000)
    public void senderChoiceIsSavedWithTheConfig() throws Exception {
	// update loads the sender's current settings; unticking the checkbox that Helpers.find returns
	// and calling ok applies the change before saveConfig writes it; it is ticked and applied
	// again so later tests see it as before.
	inria.apps.webconf.awt.SenderConfigPanel p = new inria.apps.webconf.awt.SenderConfigPanel(wc.wui);
	p.update();
	Helpers.find(p, java.awt.Checkbox.class).setState(false);
	assertTrue(p.ok());
	wc.saveConfig();
	assertTrue(Files.readString(new File(home, ".webcanal/conf/config").toPath()).contains("sendEmbeddedOjects=false"));
	Helpers.find(p, java.awt.Checkbox.class).setState(true);
	assertTrue(p.ok());
    }

    @Test(timeout = 30000)
    public void commandLineChecks() throws Exception {
	// Each bad argument prints one error line, and the empty home stays empty, so nothing is
	// written before the arguments are checked.
	File h = Files.createTempDirectory("wc").toFile();
	assertEquals("webconf: missing or bad dest address\n", run(h, "-send"));
	assertEquals("webconf: port is not an integer - x\n", run(h, "239.7.7.40/x"));
	assertEquals("webconf: port 70000 not in range 1 - 65535\n", run(h, "239.7.7.40/70000"));
	assertEquals("webconf: ttl 300 not in range 1 - 255\n", run(h, "239.7.7.40/42300/300"));
	assertEquals(0, h.list().length);
    }
}
