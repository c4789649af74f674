/*
 * Serves each local HTTP request on its own thread, answering either from the tuner's received
 * documents or from the built-in pages. initialize must run once first, because it fills the
 * static fields that every instance reads. run takes the request's socket, picks a handler by
 * request type and URL, and closes the socket at the end. External answers write a header rebuilt
 * from the cached frame and then copy the frame's bytes. Each frame served that way is appended to
 * a shared history.
 */
package inria.apps.tuner;

import inria.net.http.Request;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HtmlGenerator;
import inria.www.HttpReplyHeader;
import inria.www.MimeTypes;
import inria.www.WebFrame;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public 
class HttpResponder implements Runnable {
    /**
     * Static and shared by every responder thread, so the constructor's Tuner argument is not
     * needed; these stay null until initialize runs.
     */
    private static Tuner parent;
    /**
     * WebFrames in the order they were served, newest last; lastInHistory scans it backwards.
     */
    private static Vector loadHistory;
    private static InternalDocs internals;

    private static String whoami = "x";

    private Request req;
    private Thread thread;
    
    // Initialize the system
    public static void initialize(Tuner tuner) {
	internals = new InternalDocs(tuner);
	loadHistory = new Vector();
	whoami = System.getProperty("user.name");
	InetAddress lhost = Utilities.getLocalHost();
	whoami = whoami + "@" + lhost.getHostName();
	parent = tuner;
    }
    
    public HttpResponder(Tuner tuner) {
    }

    /**
     * Starts a new thread per call; the reply is written asynchronously and this method returns at
     * once.
     */
    public void reply(Request req) {
	this.req = req;
	thread = new Thread(this);
	thread.setName(getClass().getName());
	thread.start();
    }
    
    public void run() {
	Socket sock = req.socket();
	String url = req.getURLString();
	// get output stream
	OutputStream out;
	try {
	    out = sock.getOutputStream();
	} catch ( IOException e ) {
	    Logger.error(this, "failed to reply to socket", e);
	    return;
			
	}
	if (Logger.debug) {
	    Logger.debug(this,"reply "+url+" "+req.getType());
	}
	try {
	    // Types 1 and 2 always go to the tuner's cache; type 3 goes there only when the path
	    // starts with "/%", otherwise it is looked up among the internal pages.
	    switch (req.getType()) {
	    case 1:
	    case 2:
		handleExternal(out, req, url);
		break;
	    case 3:
		if (url.startsWith("/%")) {
		    handleExternal(out, req, url);
		} else {
		    handleInternal(out, req, url);
		}
		break;
	    default:
		Logger.error(this, "shouldn't reach here");
		break;			
	    }
	} catch ( IOException e ) {
	    Logger.error(this, "failed to reply HTTP", e);
	}
	
	// close the request socket
	try {
	    // Reached after success and after a logged IOException alike; with HTTP/1.0 the close also
	    // marks the end of a body sent without Content-Length.
	    sock.close();
	} catch ( IOException e ) {
	    Logger.error(this, "failed to close socket", e);
	}
	return;
    }

    private void openApplet(OutputStream out, String path) throws IOException {
	int i = path.lastIndexOf("/");
	InputStream in = null;
	if (i >= 0) {
	    in = getClass().getResourceAsStream(path.substring(i));
	}
	if ( in == null ) {
	    sendErrorMessage(out,"file not found on the server - "+path);
	    return;
	}
	// default type is class
	HttpReplyHeader h = new HttpReplyHeader();
	h.setContentType(MimeTypes.lookupType("class"));
	h.setContentLength(in.available());
	sendHeader(out, h);
	sendData(in, out);
	in.close();
    }
    
    private void handleInternal(OutputStream out, Request req, String url) 
	throws IOException {
	if (Logger.debug) {
	    Logger.debug(this,"internal "+url);
	}
	// Any path ending in ".class", whatever its name, is answered with the single applet file
	// found by InternalDocs.
	if (url.endsWith(".class")){
	    openLocal(out, internals.appletPath());
	}
	else {
	    HtmlGenerator page = internals.getDoc(url);
	    if (page != null) {
		String hdr = page.getHttpHeader();
		String txt = page.toString();
		// Both writes use the platform default encoding; the header length counts chars, so it
		// matches the bytes only for single-byte text.
		out.write(hdr.getBytes(),0,hdr.length());
		out.write(txt.getBytes());
		parent.showStatusInApplet(page.getTitle());
	    }
	    else { // try last in history
		// An unknown internal path is taken as relative to the last HTML page served, e.g. an
		// image linked from that page. If no such page exists, nothing is written and run just
		// closes the socket.
		WebFrame frm = lastInHistory("text/html");
		if (frm != null) {
		    String base = frm.getURLRoot();
		    if (base != null) {
			handleExternal(out, req, base + url);
		    }
		}
	    }
	}
    }
    
    private void openLocal(OutputStream out, String path) 
	throws IOException {
	InputStream in = new FileInputStream(path);
	HttpReplyHeader h = new HttpReplyHeader();
	h.fixHeader(path);
	try {
	    sendHeader(out, h);
	    sendData(in, out);
	} finally {
	    in.close();
	}
    }
    
    private void handleExternal(OutputStream out, Request req, String url) 
	throws IOException {
	// A null frame or stream only logs an error, so the client gets an empty reply.
	WebFrame f = parent.getFrame(url);
	if (f != null) {
	    InputStream in = parent.getInputStream(f);
	    if (in != null) {				
		try {
		    sendSpecialHeader(f, url, out);
		    sendData(in, out);
		} finally {
		    in.close();
		}
		// Only frames actually sent are recorded, and only after the body has been copied.
		loadHistory.addElement(f);
		// Prefix match, so "text/html; charset=..." also updates the applet's status line.
		if (f.getContentType().startsWith("text/html")) {
		    parent.showStatusInApplet(f.getURL());
		}
	    }
	    else {
		Logger.error(this, "no input stream for "+url);
	    }
	}
	else {
	    Logger.error(this, "not found "+url);
	}
    }

    /* Return the last document cached in memory of a given type */
    private WebFrame lastInHistory(String type) {
	WebFrame f = null;
	int n = loadHistory.size();
	for (int i=n-1; i>=0; i--) {
	    f = (WebFrame)loadHistory.elementAt(i);
	    if (f.getContentType().equals(type)) {
		return f;
	    }
	}
	return null;
    }

    /* Build and send the HTTP reply header from the cached frame. */
    private void sendSpecialHeader(WebFrame header, String url, OutputStream out) {
	StringBuffer buf = new StringBuffer();
	
	buf.append("HTTP/1.0 " + header.getStatus());
	buf.append("\r\n");

	String type = header.getContentType();
	if ((type != null) && (type.length() > 0)) {
	    buf.append("Content-Type: " + type);
	    buf.append("\r\n");
	}
	if (header.getContentLength() > 0) {
	    buf.append("Content-Length: " + header.getContentLength());
	    buf.append("\r\n");
	}
	type = header.getContentEncoding();
	if ((type != null) && (type.length() > 0)) {
	    buf.append("Content-Encoding: " + type);
	    buf.append("\r\n");
	}
	type = header.getLocation();
	if ((type != null) && (type.length() > 0)) {
	    buf.append("Location: " + type);
	    buf.append("\r\n");
	}
	buf.append("\r\n");
	try {
	    out.write(buf.toString().getBytes(),0,buf.length());
	} catch (IOException e) { 
	    Logger.error(this, "send error "+e);
	}
    }

    /**
     * The formatted header must fit in 1024 bytes; nothing is written when format returns 0 or
     * less.
     */
    private void sendHeader(OutputStream out, HttpReplyHeader h) 
	throws IOException {
	byte[] buf = new byte[1024];
	int n = h.format(buf, 0);
	if ( n > 0 ) {
	    out.write(buf, 0, n);
	}	
    }

    /**
     * Copies in 1024-byte chunks until end of stream and flushes, but closes neither stream;
     * callers close the input.
     */
    private void sendData(InputStream in, OutputStream out) 
	throws IOException {
	byte[] buf = new byte[1024];
	int len = 0;
	while ((len = in.read(buf, 0, buf.length)) != -1) {
	    out.write(buf, 0, len);
	}	
	out.flush();
    }

    static final String errorHead =
	"HTTP/1.0 400\nContent-type: text/html\n\n<html><head><title>Error</title></head><body><h3> Error in Processing: </h3>\n";

    private void sendErrorMessage(OutputStream out, String errMsg) {
	String htmlMsg = "<h3>" + errMsg + "</h3>\n" +  "</body></html>";
	try {
	    out.write(errorHead.getBytes(), 0, errorHead.length());
	    out.write(htmlMsg.getBytes(), 0, htmlMsg.length());
	} catch ( IOException e ){
	    Logger.error("failed to write to socket", e);
	}
    }

} // HttpResponder
