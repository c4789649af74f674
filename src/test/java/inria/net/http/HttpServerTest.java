/*
 * Runs an HttpServer on a free local port with the test itself as handler and talks to it over raw
 * sockets. handleOpenDocument records each Request and replies on the request's own socket with a
 * 200 status and the request's URL string, then closes it, so ask() reads the whole reply up to
 * end of stream. The tests check how request lines map to types 1, 2 and 3, that unparsable
 * requests are closed without reaching the handler, the access settings, and an applet session
 * driven through a stub browser.
 */
package inria.net.http;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class HttpServerTest implements HttpHandler {

    private HttpServer server;
    private int port;
    private Vector requests = new Vector();
    private Vector applets = new Vector();

    /** answers like the apps' responders: writes on the open socket, closes it */
    public void handleOpenDocument(Request r) {
	requests.addElement(r);
	try {
	    OutputStream out = r.socket().getOutputStream();
	    // The body echoes getURLString, so a test can compare what the server parsed with what was
	    // sent.
	    out.write(("HTTP/1.0 200 OK\r\n\r\n" + r.getURLString()).getBytes());
	    r.socket().close();
	} catch (Exception e) {
	}
    }

    public void handleAppletConnection(AppletConnection c) {
	applets.addElement(c);
    }

    @Before
    public void setUp() throws Exception {
	// Binding port 0 and closing again yields a free port number for the server.
	java.net.ServerSocket s = new java.net.ServerSocket(0);
	port = s.getLocalPort();
	s.close();
	// Request.localport must match the server port, since absolute URLs naming this host and port
	// count as local requests.
	Request.localport = port;
	server = new HttpServer(this, port);
	server.start();
    }

    @After
    public void tearDown() {
	server.terminate();
    }

    private String ask(String raw) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	// The five-second timeout makes a stalled server fail the read instead of blocking the test.
	s.setSoTimeout(5000);
	s.getOutputStream().write(raw.getBytes());
	InputStream in = s.getInputStream();
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	int c;
	// Reads one byte at a time until the server closes the socket.
	while ((c = in.read()) >= 0)
	    b.write(c);
	s.close();
	return b.toString();
    }

    private Request last() {
	return (Request)requests.lastElement();
    }

    @Test
    public void requestTypesReachHandlerWithOpenSocket() throws Exception {
	String r = ask("GET http://remote.example/a.html HTTP/1.0\r\nHost: remote.example\r\n\r\n");
	assertEquals("HTTP/1.0 200 OK\r\n\r\nhttp://remote.example/a.html", r);
	// An absolute URL for another host gives type 1, and without If-Modified-Since the date is 0.
	assertEquals(1, last().getType());
	assertEquals(0, last().getLastModifiedSince());

	ask("GET /|http://x/ HTTP/1.0\r\n\r\n");
	assertEquals(2, last().getType());
	assertEquals("http://x/", last().getURLString());

	// The date carries a "; length=12" suffix, which must not stop it from being parsed.
	ask("GET /_InNeR_/mon.html HTTP/1.1\r\nIf-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT; length=12\r\n\r\n");
	assertEquals(3, last().getType());
	assertEquals("/_InNeR_/mon.html", last().getURLString());
	// 784111777000 is that date in milliseconds since the epoch.
	assertEquals(784111777000L, last().getLastModifiedSince());

	// an absolute URL naming this server is local (a browser using us as its proxy)
	ask("GET http://localhost:" + port + "/|http://x/y HTTP/1.0\r\n\r\n");
	assertEquals(2, last().getType());
	assertEquals("http://x/y", last().getURLString());
	ask("GET http://127.0.0.1:" + port + "/%12/|http://x/ HTTP/1.0\r\n\r\n");
	assertEquals(3, last().getType());
	assertEquals("/%12/|http://x/", last().getURLString());
	// same host, other port: another server
	ask("GET http://127.0.0.1:" + (port + 1) + "/a HTTP/1.0\r\n\r\n");
	assertEquals(1, last().getType());
	// All six well-formed requests reached the handler.
	assertEquals(6, requests.size());
    }

    @Test
    public void badRequestIsClosedUnanswered() throws Exception {
	// An empty reply means the socket was closed without a status line, and the handler was never
	// called.
	assertEquals("", ask("garbage\r\n\r\n"));
	assertEquals("", ask("GET ht!tp:nothing HTTP/1.0\r\n\r\n"));
	assertEquals(0, requests.size());
    }

    @Test
    public void urlListRequests() throws Exception {
	// A Request can also be built straight from a URL string, without a socket; a file URL is type
	// 3 and getFile gives its path.
	Request r = new Request("file:/tmp/list/a.html");
	assertEquals(3, r.getType());
	assertEquals("file:/tmp/list/a.html", r.getURLString());
	assertEquals("/tmp/list/a.html", r.getFile());
	r = new Request("http://remote.example/");
	assertEquals(1, r.getType());
	assertEquals("http://remote.example/", r.getURLString());
	try {
	    new Request("remote.example/a.html");
	    fail("malformed URL accepted");
	} catch (HttpException e) {
	}
    }

    @Test
    public void accessRules() throws Exception {
	InetAddress far = InetAddress.getByName("198.51.100.7");
	InetAddress lo = InetAddress.getByName("127.0.0.1");
	assertTrue(server.allowed(far));		// default: anywhere
	server.setHttpAllow(1);
	assertFalse(server.allowed(far));
	assertTrue(server.allowed(lo));
	server.setHttpAllow(2);
	assertFalse(server.allowed(far));
	assertTrue(server.allowed(lo));
	// a neighbour on a network of one of our interfaces is on the local site
	Enumeration e = NetworkInterface.getNetworkInterfaces();
	while (e.hasMoreElements()) {
	    for (Iterator i = ((NetworkInterface)e.nextElement()).
		    getInterfaceAddresses().iterator(); i.hasNext(); ) {
		InterfaceAddress ia = (InterfaceAddress)i.next();
		byte b[] = ia.getAddress().getAddress();
		// Only IPv4 non-loopback addresses with a prefix of at most 30 bits are used, so the two
		// lowest bits belong to the host part.
		if (b.length != 4 || ia.getAddress().isLoopbackAddress() ||
			ia.getNetworkPrefixLength() > 30)
		    continue;
		b[3] ^= 1;
		InetAddress n = InetAddress.getByAddress(b);
		// Setting 2 is still in force here and must admit the neighbour; setting 1 must refuse it.
		assertTrue(server.allowed(n));
		server.setHttpAllow(1);
		assertFalse(server.allowed(n));
		// One address is enough; with none suitable, only the loopback and remote checks above
		// apply.
		return;
	    }
	}
    }

    /** the browser's side, recording what the applet asks */
    static class Host implements AppletStub, AppletContext {
	URL base;
	Vector shown = new Vector();
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	/**
	 * Returning "doc" for the window parameter is why pushed documents are expected in the "doc"
	 * window.
	 */
	public String getParameter(String n) { return n.equals("window") ? "doc" : null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int w, int h) { }
	public AudioClip getAudioClip(URL u) { return null; }
	public Image getImage(URL u) { return null; }
	public Applet getApplet(String n) { return null; }
	public Enumeration getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL u) { shown.addElement(u + " _self"); }
	public void showDocument(URL u, String w) { shown.addElement(u + " " + w); }
	public void showStatus(String s) { shown.addElement("status " + s); }
	public void setStream(String k, InputStream s) { }
	public InputStream getStream(String k) { return null; }
	public Iterator getStreamKeys() { return null; }
    }

    private static void waitFor(Vector v, int n) throws InterruptedException {
	// Polls at most 100 times every 50 ms, about five seconds, and returns even if n is not
	// reached.
	for (int i = 0; i < 100 && v.size() < n; i++)
	    Thread.sleep(50);
    }

    @Test
    public void appletShowsPushedDocumentsAndMessages() throws Exception {
	// The applet needs a display, so the test is skipped on a headless JVM.
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	Host host = new Host();
	host.base = new URL("http://127.0.0.1:" + port + "/_InNeR_/");
	// The applet class is loaded by name from the default package and runs against Host, whose
	// base is this server's /_InNeR_/ path.
	Applet a = (Applet)Class.forName("WebcanalApplet").getDeclaredConstructor().newInstance();
	a.setStub(host);
	a.init();
	a.start();
	waitFor(applets, 1);
	assertTrue(server.hasAppletConnected());
	server.showDocument("/|http://x/");
	server.showMessage("hi");
	waitFor(host.shown, 2);
	// The pushed path comes back as an absolute URL on this server, aimed at the "doc" window.
	assertEquals("http://127.0.0.1:" + port + "/|http://x/ doc", host.shown.elementAt(0));
	assertEquals("status hi", host.shown.elementAt(1));
	// Applet traffic goes through handleAppletConnection, so no document request is recorded.
	assertEquals(0, requests.size());
	a.stop();
	for (int i = 0; i < 100 && server.hasAppletConnected(); i++)
	    Thread.sleep(50);
	assertFalse(server.hasAppletConnected());
    }
}
