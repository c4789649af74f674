/*
 * Keeps a fixed table of MIME type and file extension pairs, filled once when the class loads, and
 * answers lookups in both directions plus an acceptance test. Each lookup scans the table in the
 * order the pairs were added and stops at the first match, so that order decides the answer
 * whenever a type or an extension appears more than once. The table is only read after class
 * initialization, since addType is private and called only from the static block.
 */
package inria.www;

import java.util.Vector;

public
class MimeTypes {
	/**
	 * Holds MimeType entries in insertion order; lookups rely on that order.
	 */
	private static Vector types = new Vector ();

	static {
		// Several types list more than one extension, and the first one listed is what
		// lookupExtension returns, for example "jpeg" for "image/jpeg".
		addType ("application/x-compressed", "gz");
		addType ("application/x-compressed", "tgz");
		addType ("application/x-compressed", "Z");
		addType ("application/octet-stream", "bin");
		addType ("application/oda", "oda");
		addType ("application/pdf", "pdf");
		addType ("application/postscript", "ai");
		addType ("application/postscript", "eps");
		addType ("application/postscript", "ps");
		addType ("application/rtf", "rtf");
		addType ("application/x-mif", "mif");
		addType ("application/x-csh", "csh");
		addType ("application/x-dvi", "dvi");
		addType ("application/x-hdf", "hdf");
		addType ("application/x-latex", "latex");
		addType ("application/x-latex", "tex");
		addType ("application/x-netcdf", "nc");
		addType ("application/x-netcdf", "cdf");
		addType ("application/x-sh", "sh");
		addType ("application/x-tcl", "tcl");
		// "tex" also appears above under application/x-latex, so lookupType ("tex") returns
		// application/x-latex and never reaches this entry.
		addType ("application/x-tex", "tex");
		addType ("application/x-texinfo", "texinfo");
		addType ("application/x-texinfo", "texi");
		addType ("application/x-troff", "t");
		addType ("application/x-troff", "tr");
		addType ("application/x-troff", "roff");
		addType ("application/x-troff-man", "man");
		addType ("application/x-troff-me", "me");
		addType ("application/x-troff-ms", "ms");
		addType ("application/x-wais-source", "src");
		addType ("application/zip", "zip");
		addType ("application/x-bcpio", "bcpio");
		addType ("application/x-cpio", "cpio");
		addType ("application/x-gtar", "gtar");
		addType ("application/x-shar", "shar");
		addType ("application/x-sv4cpio", "sv4cpio");
		addType ("application/x-sv4crc", "sv4crc");
		addType ("application/x-tar", "tar");
		addType ("application/x-jar", "jar");
		addType ("application/x-ustar", "ustar");
		addType ("application/x-patch", "patch");
		addType ("audio/basic", "au");
		addType ("audio/basic", "snd");
		addType ("audio/x-aiff", "aif");
		addType ("audio/x-aiff", "aiff");
		addType ("audio/x-aiff", "aifc");
		addType ("audio/x-wav", "wav");
		addType ("audio/x-sf", "sf");
		addType ("image/gif", "gif");
		addType ("image/ief", "ief");
		addType ("image/jpeg", "jpeg");
		addType ("image/jpeg", "jpg");
		addType ("image/jpeg", "jpe");
		addType ("image/tiff", "tiff");
		addType ("image/tiff", "tif");
		addType ("image/png", "png");
		addType ("image/x-portable-anymap", "pnm");
		addType ("image/x-portable-bitmap", "pbm");
		addType ("image/x-portable-graymap", "pgm");
		addType ("image/x-portable-pixmap", "ppm");
		addType ("image/x-rgb", "rgb");
		addType ("image/x-xbitmap", "xbm");
		addType ("image/x-xpixmap", "xpm");
		addType ("image/x-xwindowdump", "xwd");
		addType ("text/html", "html");
		addType ("text/html", "htm");
		addType ("text/plain", "txt");
		addType ("text/plain", "class");
		addType ("text/richtext", "rtx");
		addType ("text/tab-separated-values", "tsv");
		addType ("text/x-setext", "etx");
		addType ("video/mpeg", "mpeg");
		addType ("video/mpeg", "mpg");
		addType ("video/mpeg", "mpe");
		addType ("video/quicktime", "qt");
		addType ("video/quicktime", "mov");
		addType ("video/x-msvideo", "avi");
		addType ("video/x-sgi-movie", "movie");
	}
	public static
	String lookupType (final String ext) {
		// The extension match ignores case, so "GIF" and "gif" both give image/gif; a null
		// extension matches nothing and yields the default below.
		for (int i = 0; i < types.size (); ++i) {
			MimeType t = (MimeType) types.elementAt (i);
			if (t.extension ().equalsIgnoreCase (ext)) return t.type ();
		}
		return "content/unknown"; // do not use null
	}
	public static
	String lookupExtension (final String mimeType) {
		for (int i = 0; i < types.size (); ++i) {
			MimeType t = (MimeType) types.elementAt (i);
			// The given type only has to begin with a table type, so "text/html; charset=utf-8"
			// gives "html"; because the scan stops at the first hit, "application/x-texinfo" gives
			// "tex" from the earlier application/x-tex entry. No match returns the empty string.
			if (mimeType.startsWith (t.type ())) return t.extension ();
		}
		return "";
	}
	public static
	boolean accept (final String mimeType) {
		for (int i = 0; i < types.size (); ++i) {
			MimeType t = (MimeType) types.elementAt (i);
			// True as soon as any entry's matchType accepts the given type, and false for an empty
			// scan.
			if (t.matchType (mimeType)) return true;
		}
		return false;
	}
	private static
	void addType (final String type, final String ext) {
		MimeType t = new MimeType (type, ext);
		types.addElement (t);
	}
};
