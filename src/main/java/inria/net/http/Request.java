package inria.net.http;

import inria.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Request: one HTTP request to the local server, or one URL of a list.
 * Types: 1 an absolute URL to another host (the browser uses us as its
 * proxy), 2 "/|url" (show from the cache), 3 a path on this server.
 */
public class Request {

    /** the port of this server, to recognise self-addressed URLs */
    public static int localport;

    /** the request method an applet connects with */
    static final String APPLET = "APPLET";

    /** HTTP date forms: RFC 1123, RFC 850, asctime */
    private static final String dateForms[] = {
	"EEE, dd MMM yyyy HH:mm:ss zzz",
	"EEEE, dd-MMM-yy HH:mm:ss zzz",
	"EEE MMM d HH:mm:ss yyyy"
    };

    String method;
    private int type;
    private String url;
    private String file;
    private Socket sock;
    private long lastModifiedSince = 0;

    /**
     * Reads the request line and the headers from an accepted socket.
     */
    public Request(Socket s) throws IOException, HttpException {
	sock = s;
	InputStream in = s.getInputStream();
	String line = readLine(in);
	if (line == null)
	    throw new HttpException("no request");
	String tok[] = line.trim().split("\\s+");
	if (tok.length < 2)
	    throw new HttpException("bad request line: " + line);
	method = tok[0];
	if (tok.length > 2) {		// no headers before HTTP/1.0
	    while ((line = readLine(in)) != null && line.length() > 0) {
		int i = line.indexOf(':');
		if (i > 0 && line.substring(0, i).trim().
				equalsIgnoreCase("If-Modified-Since"))
		    lastModifiedSince = parseDate(line.substring(i+1).trim());
	    }
	}
	if (tok[1].startsWith("/"))
	    setPath(tok[1]);
	else
	    setURL(tok[1]);
    }

    /**
     * A URL of a list: type 1 for a remote URL, 3 for a local one
     * (file: or this server).
     */
    public Request(String u) throws HttpException {
	setURL(u);
    }

    private void setURL(String u) throws HttpException {
	URL x;
	try {
	    x = new URL(u);
	} catch (MalformedURLException e) {
	    throw new HttpException("malformed URL: " + u);
	}
	if (x.getProtocol().equals("file")) {
	    type = 3;
	    url = u;
	    file = x.getFile();
	}
	else if (isLocalHost(x.getHost()) && (x.getPort() < 0 ?
			x.getDefaultPort() : x.getPort()) == localport)
	    setPath(x.getFile().length() == 0 ? "/" : x.getFile());
	else {
	    type = 1;
	    url = u;
	}
    }

    private void setPath(String p) {
	if (p.startsWith("/|")) {
	    type = 2;
	    url = p.substring(2);
	}
	else {
	    type = 3;
	    url = p;
	}
    }

    private static boolean isLocalHost(String host) {
	if (host.equalsIgnoreCase("localhost") || host.startsWith("127."))
	    return true;
	InetAddress lh = Utilities.getLocalHost();
	return lh != null && (host.equalsIgnoreCase(lh.getHostName()) ||
				host.equals(lh.getHostAddress()));
    }

    /** HTTP date to ms, 0 when it cannot be read */
    static long parseDate(String s) {
	for (int i = 0; i < dateForms.length; i++) {
	    SimpleDateFormat f = new SimpleDateFormat(dateForms[i], Locale.US);
	    f.setTimeZone(TimeZone.getTimeZone("GMT"));
	    Date d = f.parse(s, new ParsePosition(0));
	    if (d != null)
		return d.getTime();
	}
	return 0;
    }

    /** one line without its CR LF, read byte by byte; null at end */
    private static String readLine(InputStream in) throws IOException {
	StringBuffer sb = new StringBuffer();
	int c;
	while ((c = in.read()) >= 0 && c != '\n')
	    sb.append((char)c);
	if (c < 0 && sb.length() == 0)
	    return null;
	int n = sb.length();
	if (n > 0 && sb.charAt(n-1) == '\r')
	    sb.setLength(n-1);
	return sb.toString();
    }

    public int getType() {
	return type;
    }

    /** the full URL (1), the URL after "/|" (2), the path or file: URL (3) */
    public String getURLString() {
	return url;
    }

    public Socket socket() {
	return sock;
    }

    /** If-Modified-Since in ms, 0 when absent */
    public long getLastModifiedSince() {
	return lastModifiedSince;
    }

    /** the local file name of a file: URL */
    public String getFile() {
	return file;
    }
}
