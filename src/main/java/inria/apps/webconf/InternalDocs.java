/*
 * Holds the built-in pages under the /_InNeR_/ prefix: a frameset, a control page that embeds the
 * applet, and an info page. These pages are kept in a table keyed by request path. Two cache
 * listings are built from the WebPool each time they are asked for, so setWebPool must be called
 * before getDoc is asked for one. The applet file is looked up on the class path once, and its
 * path is kept in a static field.
 */
package inria.apps.webconf;

import inria.util.Logger;
import inria.www.CacheToHtml;
import inria.www.HtmlGenerator;
import inria.www.WebPool;

import java.io.File;
import java.util.Hashtable;

/**
 * class InternalDocs
 * The InternalDocs class keeps several builtin documents: the frameset,
 * the control window, the help info page and the cache listings.
 */

class InternalDocs {

	/**
	 * Fixed pages keyed by request path; the constructor fills it and nothing else changes it.
	 */
	private Hashtable docs;
	/** the entry of the builtin documents */
	public final static String topfile = "/_InNeR_/";
	static final String controlFrame = topfile+"mon.html";
	static final String infoFrame = topfile+"info.html";
	/** the applet class loaded by the control window */
	public final static String applet = "WebcanalApplet.class";
	public final static String cachefile = topfile+"cache.html";
	public final static String sessionCachefile = topfile+"sess_cache.html";
	/**
	 * Time of the latest cache listing, updated on every listing request.
	 */
	public static long listTime;

	/**
	 * Shared by all instances; the constructor calls searchApplet only while this is still null.
	 */
	private static String appletPath = null;
	private WebPool wpool;

public
InternalDocs()
{
	docs = new Hashtable();

	HtmlGenerator wf = new HtmlGenerator();
	wf.append("<HTML><HEAD><TITLE>WebConf Client</TITLE></HEAD>\n");
	// The top row, 30 pixels high, shows the control page; the info page goes in the frame named
	// doc, the same name the applet's window parameter gives.
	wf.append("\n<FRAMESET ROWS=\"30,*\">\n<FRAME scrolling=no SRC=\""+
				controlFrame+"\">\n<FRAME scrolling=auto SRC=\""+
				infoFrame+"\" NAME=\"doc\">\n</FRAMESET>\n");
	wf.append("<BODY>\n</BODY></HTML>");
	docs.put(topfile, wf);
	// The frameset is served for the root path / as well.
	docs.put("/", wf);

	HtmlGenerator tm = new HtmlGenerator();
	tm.appendHeader("WebCanal Control Panel");
	tm.append("<APPLET code=\""+applet+"\" width=600 height=30>\n"+
				"<PARAM name=\"window\" value=\"doc\">\n"+
				"</APPLET>");
	tm.appendTail();
	docs.put(controlFrame, tm);

	tm = new HtmlGenerator();
	tm.appendHeader("Welcome to WebCanal Conference Tool");
	tm.append("<h3>WebConf-2.4b9, Copyright Example Institute, 1997/1998.</h3>\n");
	tm.append("<p>WebConf is the WebCanal conference tool which is used " +
	    "to multicast Web documents to a group of users. In general, " +
	    "the generated traffic should be kept at a relatively low rate. " +
	    "Received documents are maintained in the local disk cache so " +
	    "that you can review them off-line after the end ");
	tm.append("of the session.\n");
	tm.append("<p>This window is only for display of received documents. " +
		"Don't manipulate this window during a real time presentation. It " +
		"will be automatically updated when a document is received. You can " +
		"control this window via the Options menu in the WebConf window. " +
		"<b>If WebConf is restarted, please reload this page in order to " +
		"keep the connection between the browser and WebConf alive.</b>\n");
	tm.append("<p>Be aware what you will be sending may be viewed and " +
		"saved by anybody in the session. Check if you really want to do " +
		"so, otherwise it is at your own risk. <b>If you are just a " +
		"receiver, please don't enable send in the WebConf window</b>.\n");
	tm.append("<p>For documentation on how to use WebConf, " +
		"please refer to <a href=http://docs.example/doc/>" +
		"http://docs.example/doc/</a>. If you have problems on " +
		"installation or running the tool, please contact " +
	    "<A HREF=mailto:support@bugs.example>" +
		"support@bugs.example</A>.\n");
	tm.append("<p>Thanks for your interest and enjoy!\n");
	tm.appendTail();
	docs.put(infoFrame, tm);

	if (appletPath == null)
		searchApplet();
}

public void
setWebPool(WebPool wpool)
{
	this.wpool = wpool;
}

public HtmlGenerator
getDoc(String p)
{
	// The listings are rebuilt on each request so they match the current cache; the session
	// listing also passes WebConf.startTime.
	if (p.equals(cachefile)) {
		CacheToHtml ch = new CacheToHtml(wpool);
		listTime = System.currentTimeMillis();
		return ch;
	}
	if (p.equals(sessionCachefile)) {
		listTime = System.currentTimeMillis();
		return new CacheToHtml(wpool, WebConf.startTime);
	}
	// Returns null for a path with no built-in page, which makes HttpResponder try relative
	// resolution instead.
	return (HtmlGenerator) docs.get(p);
}

public boolean
isInternal(String url)
{
	// True only for the fixed pages; the two listing paths are not in the table.
	if (docs.get(url) != null)
		return true;
	else
		return false;
}

public String appletPath()
{
	return appletPath;
}

static public void
searchApplet()
{
	// Walks the class path entries in order and stops at the first whose directory holds the
	// applet file; a file entry such as a jar stands for its parent directory. Example with ':' as
	// separator: lib/a.jar:classes checks lib/WebcanalApplet.class, then
	// classes/WebcanalApplet.class.
	String classPath = System.getProperty("java.class.path");
	int indexBegin = 0, indexEnd;
	File file;

	while (true) {
		indexEnd = classPath.indexOf(File.pathSeparator, indexBegin);
		// The last entry has no separator after it, so it runs to the end of the string; when the
		// scan is already past the end, the loop stops.
		if (indexEnd < 0) {
			if (indexBegin < classPath.length())
				indexEnd = classPath.length();
			else
				break;
		}
		String s = classPath.substring(indexBegin, indexEnd);
		file = new File(s);
		// An entry that does not exist is skipped, and the loop ends once it has passed the last
		// entry.
		if (!file.exists()) {
			if (indexEnd >= classPath.length())
				break;
			indexBegin = indexEnd + 1;
			continue;
		}
		// a bare file name has no parent: its directory is the current one
		if (!file.isDirectory())
			s = file.getParent() != null ? file.getParent() : ".";
		if (s.endsWith(File.separator))
			appletPath = new StringBuffer(s).append(applet).toString();
		else
			appletPath = new StringBuffer(s).append(File.separator).
					append(applet).toString();

		file = new File(appletPath);
		// The path is reset to null when the file is missing, so a null after the loop means no
		// entry held it.
		if (!file.exists()) {
			appletPath = null;
			if (indexEnd >= classPath.length())
				break;
			indexBegin = indexEnd + 1;
			continue;
		}

		break;
	}
	// If no entry held the file, the whole class path is logged and Logger.fatal is called.
	if (appletPath == null) {
		Logger.error(new StringBuffer("please put "+applet+
		    " in your CLASSPATH:\n").append(classPath).toString());
		Logger.fatal("applet class not found");
	}
}

}
