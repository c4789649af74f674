/*
 * Tests the WebPool cache against a local HttpServer. It covers fetching a page and its nested
 * images, caching file URLs, keeping entries across a restart through the cache directory, and
 * clearing them. It also covers HttpLoader replies for not-modified and redirected resources, zip
 * entries and signing with no file left open, and removing a page while another entry has lost its
 * file. Each test gets a new temporary directory and a server on a free port.
 */
package inria.www;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebPoolTest {
    /**
     * One relative and one root-relative image; both resolve to base/img/... from /index.html.
     */
    static final String PAGE = "<html><head><title>Test Page</title></head><body>"
	+ "<img src=\"img/a.png\"><img src=\"/img/b.gif\"></body></html>";
    HttpServer server;
    String base;
    File dir;

    @Before public void setUp() throws Exception {
	dir = Files.createTempDirectory("webpool").toFile();
	// Port 0 lets the system pick a free port; base is filled in after start, and the redirect
	// handler reads it then.
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	// Serves PAGE for /index.html and "data of <path>" for any other path, typed by extension with
	// image/gif as fallback. /moved answers 301 to index.html with no body.
	server.createContext("/", ex -> {
	    String p = ex.getRequestURI().getPath();
	    byte[] b = p.equals("/index.html") ? PAGE.getBytes() : ("data of " + p).getBytes();
	    String type = p.endsWith(".html") ? "text/html" : p.endsWith(".png") ? "image/png" : "image/gif";
	    if (p.equals("/moved")) {
		ex.getResponseHeaders().set("Location", base + "/index.html");
		ex.sendResponseHeaders(301, -1);
		ex.close();
		return;
	    }
	    ex.getResponseHeaders().set("Content-Type", type);
	    // Fixed date, 1622541600000 ms, checked after restart.
	    ex.getResponseHeaders().set("Last-Modified", "Tue, 01 Jun 2021 10:00:00 GMT");
	    ex.sendResponseHeaders(200, b.length);
	    ex.getResponseBody().write(b);
	    ex.close();
	});
	server.start();
	base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void tearDown() {
	server.stop(0);
    }

    @Test public void cachesPageImagesAndFileAcrossRestart() throws Exception {
	// A sibling of the cache directory, so the file lies outside it.
	File doc = new File(dir.getParentFile(), dir.getName() + ".txt");
	FileWriter w = new FileWriter(doc);
	w.write("plain text");
	w.close();
	String cache = new File(dir, "http").getPath();
	WebPool p = new WebPool(cache);
	WebFrame page = p.fetch(base + "/index.html", null, true);
	assertEquals(2, page.nested().size());
	for (int i = 0; i < 2; i++)
	    assertNotNull(p.fetch((String) page.nested().elementAt(i), null, true));
	assertNotNull(p.fetch("file:" + doc.getPath(), null, true));
	// The second pool is built only from the cache directory left behind.
	p.terminate();

	WebPool q = new WebPool(cache);
	// The page, its two images and the local file.
	assertEquals(4, q.getItemCount());
	WebFrame f = q.lookupCached(base + "/index.html");
	assertEquals("text/html", f.getContentType());
	assertEquals(PAGE.length(), f.getContentLength());
	assertEquals(1622541600000L, f.getLastModified());
	assertEquals("Test Page", f.title());
	f = q.lookupCached(base + "/img/b.gif");
	assertEquals("image/gif", f.getContentType());
	// getLength gives the stored body length.
	assertEquals("data of /img/b.gif".length(), q.getLength(f));
	f = q.lookupCached("file:" + doc.getPath());
	assertEquals("text/plain", f.getContentType());
	// "plain text" is 10 bytes, typed text/plain.
	assertEquals(10, f.getContentLength());
	assertEquals(doc.lastModified(), f.getLastModified());
	assertTrue(new CacheToHtml(q).toString().contains(">Test Page</A> (local)"));
	// The listing built with the current time as second argument holds no list items.
	assertFalse(new CacheToHtml(q, System.currentTimeMillis()).toString().contains("<LI>"));
	doc.delete();

	// Clearing empties memory, the cache directory and any pool later built on it.
	q.clearCache();
	assertEquals(0, q.getItemCount());
	assertNull(q.lookupCached(base + "/index.html"));
	assertEquals(0, new File(cache).list().length);
	assertEquals(0, new WebPool(cache).getItemCount());
    }

    @Test public void loaderSends304And301Headers() throws Exception {
	WebPool p = new WebPool(dir.getPath());
	File doc = new File(dir, "a.html");
	new FileWriter(doc).close();
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	HttpLoader l = new HttpLoader(p, new java.net.URL("file:" + doc.getPath()), out);
	// The empty file's own modification time, so load answers 304 with the type taken from .html.
	// The test also checks the file is not cached.
	l.setLastModified(doc.lastModified());
	l.load(true);
	assertEquals(HttpLoader.NOT_MODIFIED, l.getStatus());
	assertTrue(out.toString().startsWith("HTTP/1.0 304 Not Modified\r\nContent-Type: text/html\r\n"));
	assertFalse(p.isCached("file:" + doc.getPath()));
	// A missing file with no output stream makes load fail with NOT_REACHABLE.
	l = new HttpLoader(p, new java.net.URL("file:" + new File(dir, "none.html").getPath()), null);
	assertFalse(l.load(true));
	assertEquals(HttpLoader.NOT_REACHABLE, l.getStatus());

	out.reset();
	l = new HttpLoader(p, new java.net.URL(base + "/moved"), out);
	// The redirect is passed on as a 301 header with its Location and is cached with status 301.
	assertTrue(l.load(true));
	assertTrue(out.toString(), out.toString().startsWith("HTTP/1.0 301 Moved Permanently\r\n"));
	assertTrue(out.toString().contains("\r\nLocation: " + base + "/index.html\r\n"));
	assertEquals(301, p.lookupCached(base + "/moved").getStatus());
    }

    /**
     * Linux only: scans this process's open descriptors in /proc and skips any link it cannot
     * read.
     */
    static boolean isOpen(File f) throws Exception {
	for (File fd : new File("/proc/self/fd").listFiles())
	    try {
		if (Files.readSymbolicLink(fd.toPath()).equals(f.getCanonicalFile().toPath()))
		    return true;
	    } catch (java.io.IOException e) {
	    }
	return false;
    }

    @Test public void fileLoadZipFetchAndVerifyLeaveNoFileOpen() throws Exception {
	WebPool p = new WebPool(new File(dir, "c").getPath());
	File doc = new File(dir, "d.txt");
	Files.write(doc.toPath(), "plain".getBytes());
	assertNotNull(p.fetch("file:" + doc.getPath(), null, true));
	assertFalse(isOpen(doc));

	File zip = new File(dir, "z.zip");
	java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
	z.putNextEntry(new java.util.zip.ZipEntry("a.txt"));
	z.write("zipped".getBytes());
	z.close();
	// Fetches entry a.txt from the zip under the given URL; its six bytes are stored, and a
	// missing entry yields null.
	WebFrame f = p.fetch(base + "/z/a.txt", "a.txt", zip.getPath());
	assertEquals(6, p.getLength(f));
	assertNull(p.fetch(base + "/z/b.txt", "b.txt", zip.getPath()));
	assertFalse(isOpen(zip));

	String ks = new File(dir, "ks").getPath();
	assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
	    "-alias", "signer", "-keyalg", "EC", "-dname", "CN=signer", "-keystore", ks, "-storepass", "pass12")
	    .inheritIO().start().waitFor());
	// The properties are needed only while setSigner loads the key, so they are cleared right
	// after.
	System.setProperty("inria.security.keystore", ks);
	System.setProperty("inria.security.storepass", "pass12");
	try {
	    p.setSigner("signer");
	} finally {
	    System.clearProperty("inria.security.keystore");
	    System.clearProperty("inria.security.storepass");
	}
	p.sign(f);
	assertTrue(p.verifySignature(f));
	// Signing and verifying must leave the entry's cache file closed.
	assertFalse(isOpen(new File(p.getCacheFile(f.getURL()))));
    }

    @Test public void nestedListsOfAPageWithNoPathAndPastAPageWithNone() throws Exception {
	File page = new File(dir, "p.html");
	Files.write(page.toPath(), PAGE.getBytes());
	assertEquals("http://h:1/img/a.png", new WebFrame("http://h:1", page.getPath()).nested().elementAt(0));

	// removing a page while another cached page has lost its file, so has no nested list
	String cache = new File(dir, "n").getPath();
	WebPool p = new WebPool(cache);
	WebFrame index = p.fetch(base + "/index.html", null, true);
	assertNotNull(p.fetch((String) index.nested().elementAt(0), null, true));
	assertNotNull(p.fetch(base + "/o.html", null, true));
	p.terminate();
	WebPool q = new WebPool(cache);
	// o.html's cache file is deleted in the restarted pool, so that entry has no nested list to
	// read.
	new File(q.getCacheFile(base + "/o.html")).delete();
	assertNotNull(q.lookupCached(base + "/index.html"));
	// Removing index also removes its cached nested image, even with o.html's file missing.
	q.removeEntry(base + "/index.html");
	assertFalse(q.isCached(base + "/index.html"));
	assertFalse(q.isCached((String) index.nested().elementAt(0)));
    }
}
