/*
 * Fetches one URL, over HTTP or from a local file, and copies its bytes both to an optional client
 * reply stream and to a cache entry obtained from a WebPool. A caller builds a loader, may call
 * setFollowRedirect and setLastModified, then calls load, which either runs the fetch on the
 * calling thread or starts it as a thread; getStatus reports the outcome afterwards. run picks
 * loadFile or loadHttp by protocol, and each ends either in process or in an error path that
 * writes an HTML error reply when a client stream exists. Each of these paths reports the frame to
 * the pool through either complete or failed.
 */
package inria.www;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public
class HttpLoader extends Thread {
	/**
	 * Outcome codes stored in errcode and returned by getStatus; errcode starts at 0, which
	 * matches none of them, until a load runs.
	 */
	public static final int REDIRECTED = 1;
	public static final int COMPLETE = 2;
	public static final int BAD_URL = 3;
	public static final int NOT_REACHABLE = 4;
	public static final int CONNECTION_BROKEN = 5;
	public static final int CACHE_FAILED = 6;
	public static final int ONGOING = 7;
	public static final int NOT_MODIFIED = 8;  // 304
	private URL url;
	private WebPool wpool;
	private OutputStream replyStream;
	private boolean followRedirect = false;
	/**
	 * Zero means no conditional request: loadHttp sends If-Modified-Since and loadFile compares
	 * dates only when this is positive.
	 */
	private long lastModified;
	private int errcode;
	private String errMsg = "";
	/**
	 * Status line, headers and the opening of an HTML body; sendErrorMessage appends the message
	 * and closes the body and document.
	 */
	static final String error1 = "HTTP/1.0 400\n"
	+ "Content-type: text/html\n\n"
	+ "<html><head><title>Error</title></head>"
	+ "<body><h3> Error in Processing: </h3>\n"
	;

	public HttpLoader (final WebPool wpool, final URL url,
	OutputStream reply) {
		setName (getClass ().getName ());
		this.wpool = wpool;
		this.url = url;
		replyStream = reply;
	}
	/**
	 * With wait true the fetch runs on the caller's thread and only COMPLETE yields true, so
	 * NOT_MODIFIED also returns false; with wait false the thread is started and true comes back
	 * at once, so the caller must read getStatus later.
	 */
	public boolean load (final boolean wait) {
		Logger.trace (this, new StringBuffer ("open ").append (url).toString ());
		if (wait) {
			run ();
			if (errcode != COMPLETE) return false;
		} else {
			start ();
		}
		return true;
	}
	public static void sendErrorMessage (final OutputStream out,
	final String msg) {
		String body = new StringBuffer ("<h3>")
		.append (msg).append ("</h3>\n")
		.append ("</body></html>").toString ();
		try {
			// Both writes go to the same stream, so the error header always precedes the body; a
			// write failure is logged and not rethrown.
			out.write (error1.getBytes (), 0, error1.length ());
			out.write (body.getBytes (), 0, body.length ());
		} catch (IOException e) {
			Logger.error ("failed to write to socket", e);
		}
	}
	/**
	 * String.valueOf turns a null argument into "null". For example, "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;".
	 */
	public static String escapeHtml (final String s) {
		String str = String.valueOf (s);
		StringBuffer b = new StringBuffer (str.length ());
		for (int i = 0; i < str.length (); ++i) {
			char c = str.charAt (i);
			switch (c) {
			case '&': b.append ("&amp;"); break;
			case '<': b.append ("&lt;"); break;
			case '>': b.append ("&gt;"); break;
			case '"': b.append ("&quot;"); break;
			case '\'': b.append ("&#39;"); break;
			default: b.append (c);
			}
		}
		return b.toString ();
	}
	public void setFollowRedirect (final boolean follow) {
		followRedirect = follow;
	}
	public void run () {
		Logger.status (new StringBuffer ("open ")
		.append (url).toString ());
		if (url.getProtocol ().startsWith ("file")) {
			loadFile ();
		} else {
			loadHttp ();
		}
	}
	/**
	 * Opens a connection through the next HTTP proxy only while proxySet is true: the JDK takes
	 * proxyHost and proxyPort as the proxy whatever proxySet says.
	 */
	public static URLConnection open (URL u) throws IOException {
		return Boolean.getBoolean ("proxySet") ? u.openConnection () : u.openConnection (Proxy.NO_PROXY);
	}

	private
	void loadHttp () {
		WebFrame frame = wpool.lookupTmp (url.toString ());
		InputStream in = null;
		URLConnection conn = null;
		try {
			conn = open (url);
			// A 304 answer to this header is not an error here: its status is below 400, so it
			// reaches process, which forwards the header and stops.
			if (lastModified > 0) {
				conn.setRequestProperty ("If-Modified-Since",
				Utilities.GMTDate (lastModified));
			}
			// Redirect following is set per connection, so other connections keep the JDK default.
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setInstanceFollowRedirects (followRedirect);
			}
			conn.connect ();
			in = conn.getInputStream ();
		} catch (IOException e) {
			errMsg = new StringBuffer ("Failed to open ")
			.append (url).toString ();
			if (replyStream != null) sendErrorMessage (replyStream,
			escapeHtml (new StringBuffer (errMsg)
			.append (" - ").append (e.toString ()).toString ()));
			errcode = NOT_REACHABLE;
			// An error reply keeps its connection open until it is dropped.
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect ();
			wpool.failed (frame);
			Logger.status (errMsg);
			return;
		}

		// The frame's status and headers must be filled from the connection before the status
		// checks below read them.
		frame.fixHeader (conn);
		if (frame.getStatus () >= 400) {
			errMsg = new StringBuffer ("Failed to open ")
			.append (url).toString ();
			if (replyStream != null) sendErrorMessage (replyStream,
			escapeHtml (new StringBuffer (errMsg).append (" - ")
			.append (frame.getStatus ()).toString ()));
			errcode = NOT_REACHABLE;
			try { in.close (); } catch (IOException e) {}
			wpool.failed (frame);
			Logger.status (errMsg);
			return;
		}

		// After the input stream is opened, getURL gives the final address when the JDK followed a
		// redirect, so a change here means the temporary cache entry is renamed under that
		// address.
		url = conn.getURL ();
		if (!frame.getURL ().equals (url.toExternalForm ())) {
			// The server has redirected the request
			wpool.renameTmpURL (frame, url.toExternalForm ());
			frame.setLocation (url.toExternalForm ());
		}

		// redirection needs to be handled locally only for the case we don't
		// follow redirection
		if (frame.getStatus () >= 301 &&
		frame.getStatus () <= 302) {
			// Only reached when followRedirect is false; the Location header is kept on the frame
			// and a small HTML page pointing to it is generated instead of the server's body, and
			// the fetch counts as COMPLETE.
			frame.setLocation (conn.getHeaderField ("Location"));
			processRedirect (frame);
			try { in.close (); } catch (IOException e) {}
			wpool.complete (frame);
			errcode = COMPLETE;
			Logger.status ("Open done");
			return;
		}

		process (frame, in);
		try { in.close (); } catch (IOException e) {}
	}
	private
	void loadFile () {
		WebFrame frame = wpool.lookupTmp (url.toString ());
		String fileName = url.getFile ();
		frame.fixHeader (fileName);
		// The caller's date is compared with the file's date that fixHeader just stored; for
		// example a caller date equal to the file's date counts as not modified and no bytes are
		// read.
		if (lastModified > 0 && lastModified >= frame.getLastModified ()) {
			if (replyStream != null) sendNotModified (frame);
			Logger.status ("Not modified");
			wpool.failed (frame);
			errcode = NOT_MODIFIED;
			return;
		}
		FileInputStream in;
		try {
			in = new FileInputStream (fileName);
		} catch (Exception e) {
			errMsg = new StringBuffer ("Failed to open ")
			.append (fileName).toString ();
			if (replyStream != null) sendErrorMessage (replyStream,
			escapeHtml (new StringBuffer (errMsg).append (" - ")
			.append (e.getMessage ()).toString ()));
			Logger.error (this, new StringBuffer (errMsg).append (" - ")
			.append (e.getMessage ()).toString ());
			Logger.status (errMsg);
			wpool.failed (frame);
			errcode = NOT_REACHABLE;
			return;
		}
		process (frame, in);
		try { in.close (); } catch (IOException e) {}
	}
	private
	void process (WebFrame frame, InputStream in) {
		// The header goes to the client before the 304 check, so a not-modified answer still
		// reaches it as a header with no body.
		sendHeader (frame);
		if (frame.getStatus () == 304) {
			wpool.failed (frame);
			errcode = NOT_MODIFIED;
			return;
		}
		// ONGOING lets a thread polling getStatus see that bytes are being copied.
		errcode = ONGOING;
		wpool.saveSource (frame, "local");
		wpool.initializeOutput (frame);
		// The cache stream may be null; copying to the client still goes on then, but the frame
		// ends as failed.
		OutputStream out = frame.outputStream ();
		int total = 0;
		// A content length of zero or less means the size is unknown, and no progress is reported.
		int l = frame.getContentLength ();
		int n;
		int bufferSize = 1024;
		byte [] buffer = new byte [bufferSize];
		while (true) {
			try {
				n = in.read (buffer, 0, buffer.length);
			} catch (IOException e) {
				errMsg = new StringBuffer ("failed to open ")
				.append (url).toString ();
				if (replyStream != null) sendErrorMessage (replyStream,
				escapeHtml (new StringBuffer (errMsg).append (" - ")
				.append (e.getMessage ()).toString ()));
				Logger.error (new StringBuffer (errMsg).append (" - ")
				.append (e.getMessage ()).toString ());
				Logger.status (errMsg);
				wpool.failed (frame);
				errcode = CONNECTION_BROKEN;
				return;
			}
			// read returns -1 at end of stream; zero cannot come back since the buffer length is
			// 1024.
			if (n <= 0) break;
			if (replyStream != null) {
				try {
					replyStream.write (buffer, 0, n);
				} catch (IOException e) {
					// A failing client only stops client writes; the copy into the cache goes on
					// until the source ends.
					replyStream = null;
				}
			}
			if (out != null) {
				try {
					out.write (buffer, 0, n);
				} catch (IOException e) {
					out = null;
				}
			}
			if (l > 0) {
				total += n;
				Logger.status (new StringBuffer ("open ")
				.append (url).toString ());
				// The product is taken in long so large files do not overflow int; for example 512
				// of 2048 bytes gives 51200 / 2048 = 25 percent.
				Logger.busy ((int) ((long) total * 100 / l));
			}
		}
		if (out != null) {
			wpool.complete (frame);
			Logger.status ("Open done");
		} else {
			wpool.failed (frame);
			Logger.status (new StringBuffer ("Failed to open ")
			.append (url).toString ());
		}
		Logger.busy (-1);
		errcode = COMPLETE;
	}
	private
	void processRedirect (WebFrame frame) {
		HtmlGenerator g = new HtmlGenerator ();
		g.appendHeader ("Redirection");
		g.append ("<H1>Redirection</H1>This document can be found\n");
		g.append (new StringBuffer ("<A HREF=\"")
		.append (escapeHtml (frame.getLocation ())).append ("\">elsewhere.</A>\n").toString ());
		g.append ("<P>You see this message because your browser doesn't support ");
		g.append ("automatic redirection.\n");
		g.appendTail ();
		// The content length set below is the byte count of this same default-charset encoding, so
		// header and body agree.
		byte[] data = g.toString ().getBytes ();
		int l = data.length;

		// The cache output is opened before the header is sent, and the length is stored on the
		// frame first so the header carries it.
		wpool.initializeOutput (frame);
		OutputStream out = frame.outputStream ();
		frame.setContentLength (l);
		sendHeader (frame);
		try {
			if (replyStream != null) {
				replyStream.write (data, 0, l);
			}
			if (out != null) {
				out.write (data, 0, l);
			}
		} catch (IOException e) {
			Logger.error (this, "failed to reply HTTP", e);
		}
	}
	public void setLastModified (long date) {
		lastModified = date;
	}
	public String getURL () {
		return url.toExternalForm ();
	}
	public int getStatus () {
		return errcode;
	}
	private void sendHeader (WebFrame frame) {
		if (replyStream == null) return;
		byte [] buff = new byte [1024];
		// The header is formatted into a fixed 1024-byte buffer and written only when format
		// reports a positive length; a failed write drops the client stream for later writes too.
		int l = frame.format (buff, 0);
		if (l > 0) try {
			replyStream.write (buff, 0, l);
		} catch (IOException e) {
			replyStream = null;
			Logger.error (this, new StringBuffer ("send error ").append (e).toString ());
		}
	}
	private void sendNotModified (HttpReplyHeader frame) {
		if (replyStream == null) return;
		byte [] buff = new byte [1024];
		// Same as sendHeader, but the header is formatted with status 304 instead of the frame's
		// own status.
		int l = frame.format (buff, 0, 304);
		if (l > 0) try {
			replyStream.write (buff, 0, l);
		} catch (IOException e) {
			replyStream = null;
			Logger.error (this, new StringBuffer ("send error ").append (e).toString ());
		}
	}
};
