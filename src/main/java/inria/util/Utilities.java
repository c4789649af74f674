package inria.util;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static helpers: local host, path and URL conversions, dates and big-endian byte conversions.
 */
public class Utilities {
    private static InetAddress localHost = null;

    // Cached; null when the address cannot be found.
    public static synchronized InetAddress getLocalHost() {
	if (localHost == null) {
	    try {
		localHost = InetAddress.getLocalHost();
	    } catch (Exception e) {
		return null;
	    }
	}
	return localHost;
    }

    // '/'-separated path to the platform form; a trailing separator is kept.
    public static String convertPathname(String path) {
	if (path == null)
	    return null;
	return path.replace('/', File.separatorChar);
    }

    // Removes "." and "dir/.." segments of a path or URL.
    public static String shortPathname(String path) {
	char sep = (path.indexOf('/') >= 0) ? '/' : File.separatorChar;
	Vector segs = new Vector();
	int start = 0;
	while (true) {
	    int end = path.indexOf(sep, start);
	    String seg = (end < 0) ? path.substring(start) : path.substring(start, end);
	    if (seg.equals(".")) {
		if (end < 0)
		    segs.addElement("");
	    } else if (seg.equals("..") && segs.size() > 0
		       && !segs.lastElement().equals("..") && !segs.lastElement().equals("")) {
		segs.removeElementAt(segs.size() - 1);
		if (end < 0)
		    segs.addElement("");
	    } else
		segs.addElement(seg);
	    if (end < 0)
		break;
	    start = end + 1;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < segs.size(); i++) {
	    if (i > 0)
		sb.append(sep);
	    sb.append((String)segs.elementAt(i));
	}
	return sb.toString();
    }

    // "scheme://host[:port]" without a trailing '/', "scheme:" for a URL with no host part
    // (e.g. "file:/tmp/x"), null when there is no scheme.
    public static String getURLRoot(String url) {
	if (url == null)
	    return null;
	int i = url.indexOf("://");
	if (i < 0) {
	    i = url.indexOf(':');
	    if (i <= 0 || url.lastIndexOf('/', i) >= 0)
		return null;
	    return url.substring(0, i + 1);
	}
	int end = url.indexOf('/', i + 3);
	return (end < 0) ? url : url.substring(0, end);
    }

    public static boolean isValidURL(String s) {
	try {
	    new URL(s);
	    return true;
	} catch (MalformedURLException e) {
	    return false;
	}
    }

    // Text after the last '.' of the last path segment, or null.
    public static String fileExtension(String name) {
	if (name == null)
	    return null;
	int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
	if (slash > 0 && name.charAt(slash - 1) == '/' && name.indexOf("://") == slash - 2)
	    return null;	// a URL with no path: the segment is the host
	int dot = name.lastIndexOf('.');
	if (dot <= slash || dot == name.length() - 1)
	    return null;
	return name.substring(dot + 1);
    }

    public static String GMTDate(long ms) {
	SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	return f.format(new Date(ms));
    }

    public static String localDate(long ms) {
	return new Date(ms).toString();
    }

    public static String shortDate(long ms) {
	return new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(ms));
    }

    public static String shortDateWithWeekday(long ms) {
	return new SimpleDateFormat("EEE dd/MM HH:mm").format(new Date(ms));
    }

    public static int byteToInt(byte[] b, int off) {
	return ((b[off] & 0xff) << 24) | ((b[off+1] & 0xff) << 16)
	    | ((b[off+2] & 0xff) << 8) | (b[off+3] & 0xff);
    }

    public static long byteToLong(byte[] b, int off) {
	return ((long)byteToInt(b, off) << 32) | (byteToInt(b, off + 4) & 0xffffffffL);
    }

    public static void intToByte(int v, byte[] b, int off) {
	b[off] = (byte)(v >> 24);
	b[off+1] = (byte)(v >> 16);
	b[off+2] = (byte)(v >> 8);
	b[off+3] = (byte)v;
    }
}
