package inria.www;

import inria.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The header of an HTTP reply: URL, status, type, length, encoding, location, last-modified and
 * signature. It is filled from a local file or an opened connection, and written as an HTTP/1.0
 * reply header.
 */
public
class HttpReplyHeader {
	protected String uri;
	protected int status = 200;
	protected String content_type;
	protected int content_length = -1;	// unknown
	protected String content_encoding;
	protected String location;
	protected long lastModified;		// 0 = unknown
	private byte[] signature;

	public HttpReplyHeader () {
	}
	public String getURL () {
		return uri;
	}
	public void setURL (final String url) {
		uri = url;
	}
	public int getStatus () {
		return status;
	}
	public String getContentType () {
		return content_type;
	}
	public void setContentType (final String type) {
		content_type = type;
	}
	public int getContentLength () {
		return content_length;
	}
	public void setContentLength (final int length) {
		content_length = length;
	}
	public String getContentEncoding () {
		return content_encoding;
	}
	public String getLocation () {
		return location;
	}
	public void setLocation (final String location) {
		this.location = location;
	}
	public long getLastModified () {
		return lastModified;
	}
	public void setLastModified (final long date) {
		lastModified = date;
	}
	public byte[] getSignature () {
		return signature;
	}
	public void setSignature (final byte[] signature) {
		this.signature = signature;
	}
	/**
	 * Fills the header from a local file: the type from its extension, its length and date. A
	 * missing file only gets the type. The status is left as it is (a cached redirect keeps
	 * its 301).
	 */
	public void fixHeader (final String filename) {
		File f = new File (filename);
		content_type = MimeTypes.lookupType (Utilities.fileExtension (filename));
		if (f.exists ()) {
			content_length = (int) f.length ();
			lastModified = f.lastModified ();
		}
	}
	/**
	 * Fills the header from an opened connection. The URL is left as it is, so that the caller
	 * can see a redirect by comparing it with the connection's URL.
	 */
	public void fixHeader (final URLConnection conn) {
		status = 200;
		if (conn instanceof HttpURLConnection) {
			try {
				status = ((HttpURLConnection) conn).getResponseCode ();
			} catch (IOException e) {
				status = 500;
			}
		}
		if (conn.getContentType () != null)
			content_type = conn.getContentType ();
		content_length = conn.getContentLength ();
		content_encoding = conn.getContentEncoding ();
		location = conn.getHeaderField ("Location");
		lastModified = conn.getLastModified ();
	}
	/**
	 * Writes the header at buf[off] and returns its length, or 0 when it does not fit.
	 */
	public int format (final byte[] buf, final int off) {
		return format (buf, off, status);
	}
	public int format (final byte[] buf, final int off, final int status) {
		String s = getHttpHeader (status);
		if (off + s.length () > buf.length) return 0;
		for (int i = 0; i < s.length (); ++i)
			buf [off + i] = (byte) s.charAt (i);
		return s.length ();
	}
	public String getHttpHeader (final int status) {
		StringBuffer b = new StringBuffer ("HTTP/1.0 ").append (status);
		String reason = reason (status);
		if (reason != null) b.append (' ').append (reason);
		b.append ("\r\n");
		if (content_type != null)
			b.append ("Content-Type: ").append (content_type).append ("\r\n");
		if (content_length >= 0)
			b.append ("Content-Length: ").append (content_length).append ("\r\n");
		if (content_encoding != null)
			b.append ("Content-Encoding: ").append (content_encoding).append ("\r\n");
		if (location != null)
			b.append ("Location: ").append (location).append ("\r\n");
		if (lastModified > 0)
			b.append ("Last-Modified: ").append (Utilities.GMTDate (lastModified)).append ("\r\n");
		b.append ("\r\n");
		return b.toString ();
	}
	private static String reason (final int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 204: return "No Content";
		case 301: return "Moved Permanently";
		case 302: return "Moved Temporarily";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		}
		return null;
	}
};
