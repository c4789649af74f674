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
			append ("<LI><A HREF=\"" + HttpLoader.escapeHtml (url) + "\">"
				+ HttpLoader.escapeHtml (title) + "</A>");
			String source = wpool.getSource (url);
			if (source != null)
				append (" (" + HttpLoader.escapeHtml (source) + ")");
			append ("\n");
		}
		append ("</UL>");
		appendTail ();
	}
};
