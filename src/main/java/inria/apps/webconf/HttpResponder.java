/*
 * Answers browser requests from the WebConf cache, from files under the configured local root or
 * from built-in pages, using one thread per request. reply stores the request and starts a thread;
 * run picks a handler by the request type and then closes the socket. Static state is set once by
 * setParent: the parent, its WebPool and the local root URL. Every responder shares that state and
 * a short history of served frames. The history is used to resolve relative requests and to find
 * parent documents. Frames served by handleExternal, handleLocal and openHttp are also passed to
 * multicast.
 */
package inria.apps.webconf;

import inria.net.http.Request;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HtmlGenerator;
import inria.www.HttpLoader;
import inria.www.HttpReplyHeader;
import inria.www.MimeTypes;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The HttpResponder class just replies to a request. It will read the file
 * from WebPool, then pipe it to the requester. In case of local files, the
 * files will be opened here instead.
 */
public
class HttpResponder implements Runnable {

	/**
	 * Built by setParent as the scheme, host and port prefix; handleLocal puts it before local
	 * paths to form cache keys and redirect targets.
	 */
	public static String localHttpRoot = null;
	/** reference string for local files */
	public final static String localRef = "/webconf";

	/**
	 * Set only in setParent, and every responder reads these fields, so setParent must run before
	 * the first reply.
	 */
	private static WebConf parent;
	private static WebPool wpool;

	/**
	 * Built when the class loads; its constructor searches the class path for the applet file.
	 */
	private static InternalDocs internals = new InternalDocs();

	private final static String HtmlType="text/html";
	/**
	 * Served frames, oldest first, shared by all responder threads and touched only inside the
	 * static synchronized methods.
	 */
	private static Vector loadHistory = new Vector();
	private final static int HistorySize = 32;

	private Request req;
	private Thread thread;

static public void
setParent(WebConf w)
{
	parent = w;
	wpool = parent.getCacheManager();
	internals.setWebPool(wpool);
	localHttpRoot = new StringBuffer("http://").
			append(Utilities.getLocalHost().getHostName()).append(":").
			append(parent.getConfig().localport).toString();
}

public void
reply(Request r)
{
	// run reads req from the field, so it is stored before the new thread starts.
	req = r;
	thread = new Thread(this);
	thread.setName(getClass().getName());
	thread.start();
}

/**
 * The routine is to answer to the request from an external http client
 */

public void
run()
{
	Socket httpSock = req.socket();
	String httpReq = req.getURLString();
	OutputStream httpStream;

	try {
		// If there is no output stream the thread returns at once, without reaching the socket
		// close at the end of run.
		httpStream = httpSock.getOutputStream();
	} catch (IOException e) {
		Logger.error(this, "failed to reply to socket", e);
		return;
	}

	/** debugging */
	if (httpReq.endsWith("html") || httpReq.endsWith("htm") ||
	    httpReq.endsWith("/"))
		Logger.trace(this, new StringBuffer("reply ").append(httpReq).
		    toString());
	else if (Logger.debug)
		Logger.debug(this, new StringBuffer("reply ").append(httpReq).
				append(" ").append(req.getType()).toString());

	try {
		// The numeric type picks the handler; for the third type, paths under localRef are files
		// from the local root and any other path goes to handleInternal.
		switch (req.getType()) {
		case 1:
			handleExternal(httpStream, req, httpReq);
			break;
		case 2:
			handlePipe(httpStream, req, httpReq);
			break;
		case 3:
			if (httpReq.startsWith(localRef))
				handleLocal(httpStream, req);
			else
				handleInternal(httpStream, req, httpReq);
			break;
		default:
			Logger.error(this, "shouldn't reach here");
			break;
		}
	} catch (IOException e) {
		Logger.error(this, "failed to reply HTTP", e);
	}

	// The socket is closed after every handled or failed reply, and this is what ends the response
	// for the browser.
	try {
		httpSock.close();
	} catch (IOException e) {
		Logger.error(this, "failed to close socket", e);
	}
}

void
handleLocal(OutputStream httpStream, Request req)
	throws IOException
{
	String httpReq = req.getURLString();

	/** convert filename according to different OS */
	String root = parent.getConfig().localRoot;
	// no directory mapped yet: nothing is found on the server
	if (root == null) {
		sendErrorMessage(httpStream, "file not found on the server - " + httpReq);
		return;
	}
	String rpath;
	// Example with separator '/': /webconf/a.html gives /srv/a.html both for root /srv/ (skipping
	// 9 characters) and for root /srv (skipping 8); the bare /webconf maps to the root itself.
	int rlen = localRef.length();
	if (httpReq.length() == rlen)
		rpath = root;
	else if (root.endsWith(File.separator))
		rpath = new StringBuffer(root).append(httpReq.substring(rlen+1)).
				toString();
	else
		rpath = new StringBuffer(root).append(httpReq.substring(rlen)).
				toString();
	rpath = Utilities.convertPathname(rpath);
	File file = new File(rpath);
	// a path whose ".." segments lead out of the root is not found either
	if (!file.exists() || !file.toPath().toAbsolutePath().normalize().
	    startsWith(new File(root).toPath().toAbsolutePath().normalize())) {
		sendErrorMessage(httpStream,
			    new StringBuffer("file not found on the server - ").
			    append(httpReq).toString());
		return;
	}
	// welcome.html is tried before index.html; a directory requested without a trailing slash gets
	// a 301 to the slashed URL, so relative links in the page resolve under that directory.
	if (file.isDirectory()) {
		file = new File(rpath, "welcome.html");
		if (!file.exists()) {
			file = new File(rpath, "index.html");
		}

		if (!file.exists()) {
			sendErrorMessage(httpStream,
			    new StringBuffer("file not found on the server - ").
			    append(httpReq).toString());
			return;
		}

		if (!httpReq.endsWith("/")) {
			sendRedirect(httpStream,
			    new StringBuffer(localHttpRoot).append(httpReq).
			    append("/").toString());
			return;
		}
		httpReq = new StringBuffer(localHttpRoot).append(httpReq).toString();
	} else {
		httpReq = new StringBuffer(localHttpRoot).append(httpReq).toString();
	}

	// The cache key is the full local URL, the same form that the nested URLs below are matched
	// against; a missing entry is created from the file's absolute path.
	WebFrame lw = wpool.lookupCached(httpReq);
	if (lw == null)
		lw = wpool.create(httpReq, file.getAbsolutePath());

	Logger.trace(this, new StringBuffer("open ").append(httpReq).toString());
	multicast(lw);
	addToHistory(lw);

	/** add all nested objects to the cache */
	Vector nests = lw.nested();
	if (nests != null) {
		int rootLength = localHttpRoot.length();
		for (int i=nests.size()-1; i>=0; i--) {
			String nest = (String)(nests.elementAt(i));
			if (wpool.lookupCached(nest) != null)
				continue;
			if (!nest.startsWith(localHttpRoot))
				continue;
			String npath = nest.substring(rootLength);
			if (npath.startsWith(localRef))
				npath = npath.substring(localRef.length());
			String fname;
			if (root.endsWith(File.separator))
				fname = new StringBuffer(root).
				    append(npath.substring(1)).toString();
			else
				fname = new StringBuffer(root).
				    append(npath).toString();
			fname = Utilities.convertPathname(fname);
			File f = new File(fname);
			if (f.exists() && !f.isDirectory())
				wpool.create(nest, f.getAbsolutePath());
		}
	}

	// The whole file is sent only when it is newer than the request's last-modified-since time;
	// otherwise only a 304 header is sent.
	if (lw.getLastModified() > req.getLastModifiedSince())
		openLocal(httpStream, lw);
	else
		sendNotModified(httpStream, lw);
}

private void
openApplet(OutputStream httpStream, String fname)
	throws IOException
{
	InputStream is = null;
	// The resource name keeps the text from the last '/' on, slash included, so it is looked up
	// from the class path root; a name with no '/' gets the not-found reply.
	int index = fname.lastIndexOf("/");
	if (index >= 0)
		is = getClass().getResourceAsStream(fname.substring(index));

	if (is == null) {
		sendErrorMessage(httpStream,
		    new StringBuffer("file not found on the server - ").
		    append(fname).toString());
		return;
	}

	HttpReplyHeader rh = new HttpReplyHeader();
	rh.setContentType(MimeTypes.lookupType("class"));
	rh.setContentLength(is.available());

	sendHeader(httpStream, rh);
	sendData(is, httpStream);
	is.close();
}

private void
handleInternal(OutputStream httpStream, Request req, String httpReq)
	throws IOException
{
	if (Logger.debug)
		Logger.debug(this, new StringBuffer("internal ").
		    append(httpReq).toString());

	// Any request ending in .class is answered with the applet file located by InternalDocs,
	// whatever class name was asked for.
	if (httpReq.endsWith(".class")) {
		String appletFile = internals.appletPath();
		openLocal(httpStream, appletFile);
		return;
	}

	// A built-in page writes its own header string before its body.
	HtmlGenerator ta = internals.getDoc(httpReq);
	if (ta != null) {
		String hs = ta.getHttpHeader();
		String ts = ta.toString();
		httpStream.write(hs.getBytes(), 0, hs.length());
		httpStream.write(ts.getBytes());
		return;
	}

	// Any other path is taken as relative to the URL root of the latest HTML frame and looked up
	// through handlePipe; with no such frame or root, nothing is written before run closes the
	// socket.
	WebFrame lw1 = lastInHistory(HtmlType);
	if (lw1 != null) {
		String top = lw1.getURLRoot();
		if (top != null)
			handlePipe(httpStream, req, new StringBuffer(top).
					append(httpReq).toString());
	}
}

private void
openLocal(OutputStream httpStream, String fname)
	throws IOException
{
	InputStream is = new FileInputStream(fname);
	HttpReplyHeader rh = new HttpReplyHeader();
	rh.fixHeader(fname);

	sendHeader(httpStream, rh);
	sendData(is, httpStream);
	is.close();
}

private void
openLocal(OutputStream httpStream, WebFrame lw)
	throws IOException
{
	// The frame serves as its own reply header, and the body comes from its cache file.
	InputStream hs = new FileInputStream(lw.getCacheFile());
	sendHeader(httpStream, lw);
	sendData(hs, httpStream);
	hs.close();
}

private void
handleExternal(OutputStream httpStream, Request req, String httpReq)
	throws IOException
{
	// A cached frame is sent in full when its last-modified is 0 or newer than the request's time,
	// and as a 304 otherwise; in both cases it is multicast and recorded in history.
	WebFrame lw = wpool.lookupCached(httpReq);

	if (lw != null) {
		if (lw.getLastModified() == 0 ||
		    lw.getLastModified() > req.getLastModifiedSince())
			openCache(httpStream, lw);
		else
			sendNotModified(httpStream, lw);
		multicast(lw);
		addToHistory(lw);
		return;
	}

	// For an uncached URL, if the parent's last received frame lists it as nested, the reply is
	// "not cached"; otherwise the URL is fetched over HTTP.
	lw = parent.parentReceivedFrame(httpReq);

	if (Logger.debug)
		Logger.debug(this, new StringBuffer("last recv: ").append(lw).
				toString());

	if (lw != null && lw.nested(httpReq))
		sendErrorMessage(httpStream,
		    new StringBuffer("not cached - ").append(httpReq).toString());
	else
		openHttp(httpStream, httpReq);
}

private void
handlePipe(OutputStream httpStream, Request req, String httpReq)
	throws IOException
{
	// Same cache rules as handleExternal, but the frame is only recorded in history, not
	// multicast.
	WebFrame lw = wpool.lookupCached(httpReq);

	if (lw != null) {
		if (lw.getLastModified() == 0 ||
		    lw.getLastModified() > req.getLastModifiedSince())
			openCache(httpStream, lw);
		else
			sendNotModified(httpStream, lw);
		addToHistory(lw);
		return;
	}

	/**
	 * - if we don't have the page, and it is a complete URL, then
	 * just return not-yet-received error;
	 * - if we don't have the page, and it is a relative "http:/" URL,
	 * then resolve it against the last HTML document
	 */
	if (!httpReq.startsWith("http:/") || httpReq.startsWith("http://") ||
	    httpReq.length() <= 6)
		sendErrorMessage(httpStream,
		    new StringBuffer("not yet received - ").append(httpReq).toString());
	else {
		/** search for a parent doc from the history list */
		httpReq = httpReq.substring(5);
		WebFrame lw1 = lastInHistory(HtmlType);
		if (lw1 != null) {
			String top = lw1.getURLRoot();
			if (top != null)
				handlePipe(httpStream, req, new StringBuffer(top).
						append(httpReq).toString());
		}
	}
}

private void
openCache(OutputStream httpStream, WebFrame lw)
	throws IOException
{
	if (Logger.debug)
		Logger.debug(this, new StringBuffer("open cache ").
		    append(lw.getURL()).toString());
	// A null stream from the pool is answered as not cached.
	InputStream bis = wpool.inputStream(lw);
	if (bis == null) {
		sendErrorMessage(httpStream,
		    new StringBuffer("not cached - ").append(lw.getURL()).
		    toString());
		return;
	}
	byte buffer[] = new byte[1024];
	int len;
	// For a 3xx frame only the first read of up to 1024 bytes is used; the text between its first
	// two double quotes becomes the Location (for example, <a href="/new"> gives /new), and the
	// same bytes follow the header.
	if (lw.getStatus() >= 300 && lw.getStatus() < 400) {
		len = bis.read(buffer, 0, buffer.length);
		String s = new String(buffer, 0, len);
		int start = s.indexOf("\"") + 1;
		String url = s.substring(start, s.indexOf("\"", start));
		lw.setLocation(url);
		if (Logger.debug)
			Logger.debug(this, new StringBuffer("redirect to ").
					append(url).toString());
		sendHeader(httpStream, lw);
		httpStream.write(buffer, 0, len);
	} else {
		sendHeader(httpStream, lw);
		sendData(bis, httpStream);
	}
	bis.close();
}

private void
openHttp(OutputStream httpStream, String httpReq)
{
	// fetch is given the browser stream; a frame it returns is then multicast and recorded.
	WebFrame lw = wpool.fetch(httpReq, httpStream, true);

	if (lw != null) {
		multicast(lw);
		addToHistory(lw);
	}
}

private static synchronized void
addToHistory(WebFrame lw)
{
	// The oldest entries are dropped while the list is longer than HistorySize, before the new
	// frame is considered.
	while (loadHistory.size() > HistorySize)
		loadHistory.removeElementAt(0);
	// HTML frames are always appended; a non-HTML frame is left out when the latest HTML frame
	// lists it as nested, so nested objects of a page do not crowd out pages.
	if (lw.getContentType().startsWith(HtmlType)) {
		loadHistory.addElement(lw);
		return;
	}
	WebFrame lw1 = lastInHistory(HtmlType);
	if (lw1 != null && lw1.nested(lw.getURL()))
		return;
	loadHistory.addElement(lw);
}

private void
multicast(WebFrame lw)
{
	// Nothing is sent for type 2 requests or for frames with status 300 or above.
	if (req.getType() == 2)
		return;
	if (lw.getStatus() >= 300)
		return;
	parent.send(lw);
}

static synchronized public WebFrame
lastInHistory(String type)
{
	// Scans from newest to oldest and returns the first frame whose content type starts with type,
	// or null if none does.
	for (int i=loadHistory.size()-1; i>=0; i--) {
		WebFrame w = (WebFrame)(loadHistory.elementAt(i));
		if (w.getContentType().startsWith(type))
			return w;
	}
	return null;
}

static synchronized public WebFrame
parentFrame(String httpReq)
{
	// Scans from newest to oldest, skipping the URL's own frame and non-HTML frames. It returns
	// the first HTML frame that lists the URL as nested. It gives up at the first non-embedded
	// HTML frame that does not list it.
	for (int i=loadHistory.size()-1; i>=0; i--) {
		WebFrame w = (WebFrame)(loadHistory.elementAt(i));
		if (w.getURL().equals(httpReq))
			continue;
		if (!w.getContentType().startsWith(HtmlType))
			continue;
		if (w.nested(httpReq))
			return w;
		/**
		 * stop at the first HTML frame that is not embedded
		 */
		if (!w.embedded)
			return null;
	}
	return null;
}

private void
sendHeader(OutputStream httpStream, HttpReplyHeader rh)
	throws IOException
{
	int len;
	byte[] buffer = new byte[1024];

	// format returns the header length written into the 1024-byte buffer; nothing is written when
	// that length is 0 or less.
	if ((len = rh.format(buffer, 0)) > 0)
			httpStream.write(buffer, 0, len);
}

private void
sendData(InputStream bis, OutputStream httpStream)
	throws IOException
{
	int count;
	byte[] buffer = new byte[1024];

	// Copies in chunks of up to 1024 bytes until end of stream, then flushes once.
	while ((count = bis.read(buffer, 0, buffer.length)) != -1)
		httpStream.write(buffer, 0, count);
	httpStream.flush();
}

private void
sendNotModified(OutputStream httpStream, HttpReplyHeader rh)
	throws IOException
{
	int len;
	byte[] buffer = new byte[1024];

	// Same header as sendHeader, formatted with status 304.
	if ((len = rh.format(buffer, 0, 304)) > 0)
		httpStream.write(buffer, 0, len);
}

private void
sendRedirect(OutputStream httpStream, String relocate)
	throws IOException
{
	int len;
	byte[] buffer = new byte[1024];
	HttpReplyHeader hd = new HttpReplyHeader();

	hd.setLocation(relocate);
	// A fresh header that carries only the Location, formatted with status 301.
	if ((len = hd.format(buffer, 0, 301)) > 0)
		httpStream.write(buffer, 0, len);
}

/**
 * Every error reply, not-found included, goes out with status 400 and an HTML body.
 */
static final String errorHead = "HTTP/1.0 400\n"+
	    "Content-type: text/html\n\n"+
	    "<html><head><title>Error</title></head><body><h3> Error in Processing: </h3>\n";

private void
sendErrorMessage(OutputStream httpStream, String reason)
{
	// The reason often contains the requested URL, so it is HTML-escaped before being placed in
	// the page.
	String message = new StringBuffer("<h3>").append(HttpLoader.escapeHtml(reason)).
			append("</h3>\n").append("</body></html>").toString();
	try {
		httpStream.write(errorHead.getBytes(), 0, errorHead.length());
		httpStream.write(message.getBytes(), 0, message.length());
	} catch (IOException e) {
		Logger.error("failed to write to socket", e);
	}
}

}
