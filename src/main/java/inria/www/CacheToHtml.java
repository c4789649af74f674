package inria.www;

import inria.cache.CacheIndex;

import java.util.Enumeration;

/**
 * The page listing the documents of a WebPool: all of them, or those cached since a time, with
 * their titles and senders. The page is built by the constructor.
 */
public
class CacheToHtml extends HtmlGenerator {

	public CacheToHtml (final WebPool wpool) {
		this (wpool, 0);
	}
	/**
	 * since == 0 lists every document, a nonzero value only those cached after it.
	 */
	public CacheToHtml (final WebPool wpool, final long since) {
		if (since == 0)
			appendHeader ("List of all received documents");
		else
			appendHeader ("List of received documents in this session");
		append ("<UL>\n");
		for (Enumeration e = wpool.getCacheIndexes (); e.hasMoreElements ();) {
			String url = ((CacheIndex) e.nextElement ()).key ();
			// temporary multicast keys have no URL yet
			if (url.startsWith ("%")) continue;
			if (since != 0 && wpool.getCacheDate (url) <= since) continue;
			WebFrame f = wpool.lookupCached (url);
			String title = (f != null && f.title () != null) ? f.title () : url;
			append ("<LI><A HREF=\"" + escape (url) + "\">" + escape (title) + "</A>");
			String source = wpool.getSource (url);
			if (source != null)
				append (" (" + escape (source) + ")");
			append ("\n");
		}
		append ("</UL>");
		appendTail ();
	}
	private static String escape (final String s) {
		StringBuffer b = new StringBuffer (s.length ());
		for (int i = 0; i < s.length (); ++i) {
			char c = s.charAt (i);
			switch (c) {
			case '&': b.append ("&amp;"); break;
			case '<': b.append ("&lt;"); break;
			case '>': b.append ("&gt;"); break;
			case '"': b.append ("&quot;"); break;
			default: b.append (c);
			}
		}
		return b.toString ();
	}
};
