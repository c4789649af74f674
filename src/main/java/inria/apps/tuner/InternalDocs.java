/*
 * Holds the built-in pages the local server answers with: a two-frame start page, an applet
 * control bar, an info page and a help page, all built once in the constructor. getDoc serves
 * those from a table and asks the Tuner for two list pages on each call. The constructor also
 * searches the class path for the applet's class file, whose location HttpResponder uses to answer
 * ".class" requests.
 */
package inria.apps.tuner;

import inria.util.Logger;
import inria.www.HtmlGenerator;

import java.io.File;
import java.util.Hashtable;

/*
 * InternalDocs: control panel, help, and other information docs, etc. 
 */
class InternalDocs {

    /**
     * Maps request paths such as "/" to prebuilt pages; filled only in the constructor.
     */
    private Hashtable docs;
    static final String controlFrame = "/mon.html";
    static final String infoFrame = "/info.html";
    static final String newlist = "/new.html";
    static final String alllist = "/all.html";
    static final String help = "/help.html";
    static final String applet = "WebcanalApplet.class";
    /**
     * Absolute path of the applet file, or null if the class path search failed.
     */
    private String appletPath;
    
    private Tuner tuner;	

    public InternalDocs(Tuner tuner) {
	this.tuner = tuner;
	docs = new Hashtable();
	// create the main page, two frames
	HtmlGenerator page = new HtmlGenerator(); 
	page.append("<HTML><HEAD><TITLE>WebCanal Client</TITLE></HEAD>\n");
	// Top row of 30 pixels for the applet bar, rest for the frame named "doc", which the applet's
	// window parameter targets.
	page.append("\n<FRAMESET ROWS=\"30,*\">\n");
	page.append("<FRAME scrolling=no SRC=\""+controlFrame+"\">\n");
	page.append("<FRAME scrolling=auto SRC=\""+infoFrame+"\" NAME=\"doc\">\n");
	page.append("</FRAMESET>\n");
	page.append("<BODY>\n</BODY></HTML>");
	docs.put("/",page);
	// create control panel page
	page = new HtmlGenerator();
	page.appendHeader("WebCanal Control Panel");
	page.append("<APPLET code=\"WebcanalApplet.class\" width=600 height=30>\n");
	page.append("<PARAM name=\"window\" value=\"doc\">\n");
	page.append("</APPLET>");
	page.appendTail();
	docs.put(controlFrame,page);
	// create information page
	page = new HtmlGenerator();
	page.appendHeader("Welcome to WebCanal");
	page.append("<h3>WebTuner-2.4b9, Copyright INRIA, France, 1997.</h3>\n");
	page.append("<p>WebCanal is "+
		    "a multipoint information distribution application. The WebCanal tuner is the client part that allows a user to subscribe to multiple channels and receive information sent by the channel publishers.\n");
	StringBuffer sbuf = new StringBuffer();
	// Reads system properties that Starter.initialize sets before the Tuner is built; earlier they
	// would print as null.
	sbuf.append("<p>This application functions like a web server which is accessible using "+
		    "http://"+System.getProperty("localhost.name")+":"+System.getProperty("localport")+
		    "/. ");
	sbuf.append("From here you can check received information:" +
		    "<ul>"+
		    " <li> <a href=\""+newlist+"\">What's new</a>. "+
		    "<p><li> <a href=\""+alllist+"\"> All documents</a>. "+
		    "<p><li> <a href=\""+help+"\"> Help</a>. "+
		    "</ul>\n");
	page.append(sbuf.toString());
	page.append("<p>If you have problems on installation or find bugs, please contact support@tuner.example.\n");
	page.appendTail();
	docs.put(infoFrame,page);
	// create help page
	page = new HtmlGenerator();
	page.appendHeader("WebCanal Help");
	page.append("<p>Not available.");
	page.appendTail();
	docs.put(help,page);
	// find path of applet class
	searchApplet();
    }
    
    /**
     * Static pages win; "/new.html" and "/all.html" are rebuilt by the Tuner on every request, and
     * any other path gives null.
     */
    public HtmlGenerator getDoc(String name) {
	HtmlGenerator page = (HtmlGenerator)docs.get(name);
	if (page != null) {
	    return page;
	}
	else if (name.equals(newlist)) {
	    page = tuner.getNewList();
	}
	else if (name.equals(alllist)) {
	    page = tuner.getAllList();
	}
	return page;
    }
    
    /**
     * True only for paths in the static table, so the two list pages count as not internal.
     */
    public boolean isInternal(String name) {
	if (docs.get(name) != null) {
	    return true;
	}
	else {
	    return false;
	}
    }
    
    public String appletPath() {
	return appletPath;
    }
    
    /**
     * Splits the class path at each path separator and, for each existing entry, looks for the
     * applet file in it: a directory is used as is, a file such as a jar is replaced by its parent
     * directory or ".". The first hit wins. E.g. "/a/lib.jar" followed by "/b" checks "/a/" then
     * "/b/".
     */
    private void searchApplet() {
	String path = System.getProperty("java.class.path");
	int from = 0;
	int to;
	while ((to=path.indexOf(File.pathSeparator,from)) >= 0) {
	    String term = path.substring(from,to);
	    File fobj = new File(term);
	    if (!fobj.exists()) {
		from = to + 1;
		continue;
	    }
	    if (!fobj.isDirectory()) {
		term = (fobj.getParent() != null) ? fobj.getParent() : ".";
	    }
	    if (term.endsWith(File.separator)) {
		appletPath = term + applet;
	    }
	    else {
		appletPath = term + File.separator + applet;
	    }
	    File codepath = new File(appletPath);
	    if (codepath.exists()) {
		break;
	    }
	    else {
		appletPath = null;
	    }
	    from = to + 1;
	}
	// Only reached with to below 0 when the loop ended without a hit, so the segment after the
	// last separator is still unchecked; an empty class path checks nothing.
	if (to < 0) {
	    if (from < path.length()) {
		String term = path.substring(from);
		File fobj = new File(term);
		if (fobj.exists()) {
		    if (!fobj.isDirectory()) {
			term = (fobj.getParent() != null) ? fobj.getParent() : ".";
		    }
		    if (term.endsWith(File.separator)) {
			appletPath = term + applet;
		    }
		    else {
			appletPath = term + File.separator + applet;
		    }
		    File codepath = new File(appletPath);
		    if (codepath.exists()) {
			return;
		    }
		    appletPath = null;
		}
	    }
	}
	// Logger.fatal is called when no entry held the file.
	if (appletPath == null) {
	    Logger.error(this, "please put "+applet+
			 " in your CLASSPATH:\n"+path);
	    Logger.fatal(this, "applet class not found");
	}
    }
    
}
