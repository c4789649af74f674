package inria.www;

import inria.util.Logger;

/**
 * Buffers an HTML page in memory; the HTTP header's Content-Length is taken from that buffer when
 * getHttpHeader is called.
 */
public
class HtmlGenerator extends HttpReplyHeader {
	private String title;
	public HtmlGenerator () {
		setContentType ("text/html");
	}
	private StringBuffer content = new StringBuffer ();
	public void append(final String s) {
		content.append (s);
	}
	public void appendHeader (final String title) {
		this.title = title;
		content.append (
			new StringBuffer ("<HTML><HEAD><TITLE>")
			.append (title).append ("</TITLE></HEAD>\n")
			.toString ());
		content.append ("<BODY>\n");
	}
	public void appendTail () {
		content.append ("\n</BODY></HTML>");
	}
	public String getTitle () {
		return title;
	}
	public String toString () {
		return content.toString ();
	}
	/**
	 * Call this after appendTail, since the length counts only what is in the buffer now. The
	 * count is in bytes of the default charset, as toString ().getBytes () gives them.
	 */
	public String getHttpHeader () {
		setContentLength (content.toString ().getBytes ().length);
		return super.getHttpHeader (200);
	}

	static public void main (final String args[]) {
		Logger.trace = true;
		HtmlGenerator g = new HtmlGenerator ();
		g.appendHeader ("TEST");
		g.append ("hello world");
		g.appendTail ();
		Logger.trace (g.toString ());
	}
};
