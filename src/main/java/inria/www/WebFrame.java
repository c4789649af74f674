package inria.www;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A single frame, representing a file in the web cache. This class has information about
 * a file in cache, like name, uri, source request, nested requests and more.
 */
public class WebFrame extends HttpReplyHeader {

	private boolean needSave = true;
	private OutputStream out;
	public int saveLength;
	private Object source;
	private long sndTime;	// the time the request was sent
	private long rcvTime;	// the time the frame was received
	private String title;	// the title of the frame (if html)
	private Vector nested;	// nested inside this frame

	public boolean nestedInCache =
		false;	// if true, this frame is already in cache
	public boolean embedded = false;	// if true, this frame was embedded in other documents
	public int action;
	private String cachefile;

	public WebFrame(String url) {
		uri = new String(url);
		setContentType("text/plain"); // default value;
	}

	public WebFrame(String url, String cachefile) {
		this(url);
		initialize(cachefile);
	}
	
	public WebFrame(String url, Object source) {
		this(url);
		this.source = source;
	}

	/**
	 * initializes the data of the frame from its cache file
	 * Fills the nested Vector.
	 * @return true if successful
	 */

	public boolean initialize(String cachefile) {
		if(cachefile == null || cachefile.length() <= 0) return false;
		this.cachefile = cachefile;
		fixHeader(cachefile);
		// Only HTML is parsed. Other types return false, but cachefile and the header have already
		// been set.
		if(content_type == null || !content_type.startsWith("text/html")) return false;
		InputStream stream;
		try {
			stream = new FileInputStream(cachefile);
		} catch(FileNotFoundException e) {
			Logger.error(this, "read file", e);
			return false;
		}
		parse(stream);
		try {
			stream.close();
		} catch(IOException e) {
			Logger.error(this, "close file", e);
		}

		return true;
	}

	public OutputStream outputStream() {
		return out;
	}

	public void setOutput(OutputStream out) {
		this.out = out;
	}

	public void setHeader(HttpReplyHeader header) {
		content_length = header.getContentLength();
		content_type = header.getContentType();
		content_encoding = header.getContentEncoding();
		location = header.getLocation();
		lastModified = header.getLastModified();
		// uri is replaced by the header's URL, so later relative links resolve against it.
		uri = header.getURL();
	}

	/**
	 * changes the need to save attribute. 
	 * 
	 * This attribute is useful to mark an object marked cached, but never saved in cache.
	 */
	public void needSave(boolean need) {
		needSave = need;
	}

	/**
	 * returns the need to save attribute.
	 */
	public boolean needSave() {
		return needSave;
	}

	/**
	 * This overloads rather than overrides equals(Object), so Vector.contains and hash-based
	 * collections do not use it. Frames are equal when their URLs are equal, whatever their
	 * source.
	 */
	public boolean equals(WebFrame frame) {
		return uri.equals(frame.getURL());
	}

	/**
	 * returns the title of the frame, if applicable(html files only)
	 */
	public String title() {
		return title;
	}

	/**
	 * returns the time the request has been started.
	 */
	public long lastSendTime() {
		return sndTime;
	}

	public void lastSendTime(long time) {
		sndTime = time;
	}

	public void lastReceiveTime(long time) {
		rcvTime = time;
	}

	/**
	 * returns the time the frame has been fully received.
	 */
	public long lastReceiveTime() {
		return rcvTime;
	}

	/**
	 * returns the netframes nested inside this webframe(like images)
	 */
	public Vector nested() {
		// This is null until an HTML cache file has been parsed.
		return nested;
	}

	public boolean nested(String uri) {
		// Before parsing, no URI counts as nested.
		if (nested == null)
			return false;
		for (int i = 0; i < nested.size(); i++) { //search for already loaded images
			String img_uri = (String) nested.elementAt(i);
			if (img_uri.equals(uri))
				return true;
		}
		return false;
	}

	public void finalize() {
		try {
			if (out == null)
				return;
			out.close();
			// Clearing out makes a second call return without closing again.
			out = null;
		} catch (IOException e) {
			Logger.error(this, "close file " + e);
		}
	}

	/**
	 * simple debugging string
	 */
	public String toString() {
		return new String(uri + " " + source);
	}
	
	public void setSource(Object source) {
		this.source = source;
	}
	
	public Object getSource() {
		return source;
	}
	
	public String getCacheFile() {
		return cachefile;
	}

	/**
	 * Parses an HTML document to identify embedded images and frames,
	 * and its title.
	 */
	private void parse(InputStream stream) {
		if (stream == null) return;
		// Each parse starts a new list, replacing any earlier results.
		nested = new Vector();

		boolean atEOF = false;
		byte[] buf = new byte[8000]; //the input buffer itself
		int tend = -1; // end of the current tag
		int bsize = 0; // number of unparsed bytes in buffer, starting at buf[bstart]
		int bend = 0; // index of the last byte of data in buffer
		int bstart = buf.length; // start of the unparsed data
		int tbatitle = -1; // start of title text

		while (true) {
			// refill the buffer when the current tag is incomplete or few bytes are left
			if ((tend < 0 || bsize < 256) && !atEOF) {
				if (bsize > 0) {
					System.arraycopy(buf, bstart, buf, 0, bsize);
				}
				try {
					// The length requested is bstart, which is the free space left after the
					// unparsed tail moves to the front, since bstart + bsize equals buf.length
					// whenever a read happens. On the first pass bstart is buf.length, so the
					// whole buffer is filled.
					bsize += Math.max(0, stream.read(buf, bsize, bstart));
				} catch (IOException e) {
					Logger.error(
						this,
						"failed to read input file");
					return;
				}
				// A short read is taken as end of input, and no further reads are attempted.
				atEOF = bsize < buf.length;
				// the title start moves with the unparsed data
				tbatitle -= bstart;
				bstart = 0;
				bend = bsize - 1;
			}

			// Parsing stops when at most one unparsed byte is left.
			if (bstart >= bend) return;

			int tstart = nextOpenTag(buf, bstart, bend);
			if (tstart < 0) {
				// start of next tag not found, obsolete the current text block
				bstart = bend + 1;
				bsize = 0;
				continue;
			}
			tend = nextCloseTag(buf, tstart, bend);
			if (tend < 0) {
				// end of tag not found
				// was it the first block in the buffer ?
				if (tstart == bstart) {
					Logger.error(
						this,
						"failed to parse " + uri);
					return;
				}
				// keep the incomplete tag for the next read
				bsize -= tstart - bstart;
				bstart = tstart;
				continue;
			}

			// Comments
			if (buf[tstart+1] == '!' && buf[tstart+2] == '-') {
				// tag is a comment start. Try to detect comment end
				while (tend > 0 && buf[tend - 1] != '-') {
					tend = nextCloseTag(buf, tend+1, bend);
					while (tend < 0 && !atEOF) {
						try {
							// Comment text is never needed, so each read overwrites the whole
							// buffer instead of keeping the unparsed tail.
							bsize = stream.read(buf, 0, buf.length);
						} catch (IOException e) {
							Logger.error(this,
								"failed to read input file");
							break;
						}
						atEOF = bsize < buf.length;
						bstart = 0;
						bend = bsize - 1;
						tend = nextCloseTag(buf, bstart, bend);
					}
				}
				if (tend < 0) { // Comment not closed, can't do anything
					return;
				}
				// a complete comment has been found. restart the parsing loop after it
				bsize -= tend + 1 - bstart;
				bstart = tend + 1;
				continue;
			}
			
			// a normal tag. Treats the attribute we need and ignores the rest.
			String tag = new String(buf, tstart, tend - tstart + 1);
			// Applet
			if (tag.regionMatches(true, 0, "<applet", 0, 5))
				getEmbeddedCode(buf, tstart, tend);
			// Embedded BackGround
			else if (tag.regionMatches(true, 0, "<body", 0, 5))
				getEmbedded("background", buf, tstart, tend);
			// Embedded BackGround
			else if (tag.regionMatches(true, 0, "<table", 0, 6))
				getEmbedded("background", buf, tstart, tend);
			// Embedded frames
			else if (tag.regionMatches(true, 0, "<frame", 0, 6))
				getEmbedded("src", buf, tstart, tend);
			// Embedded images
			else if (tag.regionMatches(true, 0, "<img", 0, 4))
				getEmbedded("src", buf, tstart, tend);
			// Embedded scripts
            else if (tag.regionMatches(true, 0, "<script", 0, 7))
                getEmbedded("src", buf, tstart, tend);
			// Title
			else if (tag.regionMatches(true, 0, "<title", 0, 6))
				tbatitle = tend + 1;
			else if (tag.regionMatches(true, 0, "</title", 0, 7)) {
				// Make sure title is enclosed by current text block
				if (tbatitle >= 0 && tbatitle < tstart) {
					// Leading spaces are removed before line breaks, each only once, so a space
					// after a line break remains.
					while (buf[tbatitle] == ' ') { // remove spaces at beginning of title
						tbatitle++;
					}
					while (buf[tbatitle] == '\r'
						|| buf[tbatitle] == '\n') { //remove any linefeeds in title
						tbatitle += 1;
					}
					int tetitle = tstart; // get the end of title
					while (tetitle > tbatitle && buf[tetitle - 1] == ' ') { // remove spaces at end of title
						tetitle--;
					}
					while (tetitle > tbatitle && (buf[tetitle - 1] == '\r'
						|| buf[tetitle - 1] == '\n')) { // remove any linefeeds in title
						tetitle--;
					}
					if (tetitle > tbatitle) {
						title =
							new String(buf, tbatitle, tetitle - tbatitle);
						// Line breaks left inside the title become single spaces.
						title = title.replace('\r', ' ');
						title = title.replace('\n', ' ');
					}
				}
			}
			bsize -= tend + 1 - bstart;
			bstart = tend + 1;
		}

	}

	/**
	 * parses the appropriate param tag
	 */
	private void getEmbedded(String param, byte[] buf, int bstart, int bend) {
		int tba, /* start of tag attribute */
		tend,/* end of tag found */
		teq;/* index of '=' character in current result */
		int bdel; /* start of the next attribute */

		String url;

		tba = nextWord(buf, bstart, bend);
		if(tba < 0) return;

		while (tba < bend) {
			// locate the end of current attribute (if any)
			bdel = nextWord(buf, tba, bend);
			if (bdel < 0) {
				bdel = nextCloseTag(buf, tba, bend);
				if (bdel < 0) return; // bad tag, quit
			}

			// locate the '=' delimiter after tag attribute
			teq = indexOfChar(buf, tba, bdel-1, '=');
			if (teq < 0) { // Dont have the '='
				String tname = new String(buf, tba, bdel-tba).trim();
				if (!tname.equalsIgnoreCase(param)) {
					tba = bdel;
					continue;
				}
				// attribute name was last in tag, '=' is after the space
				teq = indexOfChar(buf, bdel, bend, '=');
				if (teq < 0) return; // bad tag, quit
			} else { // we have the '='
				String tname = new String(buf, tba, teq-tba).trim();
				if (!tname.equalsIgnoreCase(param)) {
					tba = bdel;
					continue;
				}
			}

			// get the value
			int bvalue = skip(buf, teq+1, bend);
			String value;
			int tevalue;
			if (buf[bvalue] == '\"') {
				// value is enclosed in quotes
				bvalue++; //skip quote
				tevalue = indexOfChar(buf, bvalue, bend, '\"');
				// With a quoted value, the attribute ends after the closing quote. An unquoted
				// value ends at the next blank, and if there is none it ends at '>'.
				tend = tevalue+1;
			} else {
				tevalue = nextSpace(buf, bvalue, bend);
				tend = tevalue;
			}
			if (tevalue < 0) { // bad tag, quit
				tevalue = nextCloseTag(buf, bvalue, bend);
				if (tevalue < 0) return;
				tend = tevalue;
			}
			value = new String(buf, bvalue, tevalue-bvalue).trim();
			
			if(Utilities.isValidURL(value) == true) {
				url = value;
			} else if(value.startsWith("/")) {
				String root = getURLRoot();
				url = root + value;
			} else {
				if (uri.endsWith("/")) {
					url = uri + value;
				} else {
					int n = uri.lastIndexOf("/");
					// a URI with no path ("http://host") takes the value after a slash
					url = uri.equals(getURLRoot()) ? uri + "/" + value : uri.substring(0, n+1) + value;
				}
			}
			
			// add the frame to the list of nested files
			addNested(Utilities.shortPathname(url));
			// Only the first matching attribute of a tag is recorded.
			return;
		} 
	}

	/**
	 * parses Applet tag
	 */
	private void getEmbeddedCode(byte[] buf, int bstart, int bend) {
		int tba, /* start of tag attribute */
		tend,/* end of tag found */
		teq;/* index of '=' character in current result */
		int bdel; /* start of the next attribute */

		String code = null;
		String codebase = null;

		tba = nextWord(buf, bstart, bend);
		if(tba < 0) return;

		loop:
		while (tba < bend) {
			// locate the end of current attribute (if any)
			bdel = nextWord(buf, tba, bend);
			if (bdel < 0) {
				bdel = nextCloseTag(buf, tba, bend);
				if (bdel < 0) break loop; // bad tag, quit
			}

			// locate the '=' delimiter after tag attribute
			teq = indexOfChar(buf, tba, bdel-1, '=');
			String tname;
			if (teq < 0) { //don't have the '='
				tname = new String(buf, tba, bdel-tba).trim();
				if (!tname.equalsIgnoreCase("code") && !tname.equalsIgnoreCase("codebase")) {
					tba = bdel;
					continue;
				}
				// attribute name was last in tag, '=' is after the space
				teq = indexOfChar(buf, bdel, bend, '=');
				if (teq < 0) break loop; // bad tag, quit
			} else { // we have the '='
				tname = new String(buf, tba, teq-tba).trim();
				if (!tname.equalsIgnoreCase("code") && !tname.equalsIgnoreCase("codebase")) {
					tba = bdel;
					continue;
				}
			}

			// get the value
			int bvalue = skip(buf, teq+1, bend);
			String value;
			int tevalue;
			if (buf[bvalue] == '\"') {
				// value is enclosed in quotes
				bvalue++; //skip quote
				tevalue = indexOfChar(buf, bvalue, bend, '\"');
				tend = tevalue+1;
			} else {
				tevalue = nextSpace(buf, bvalue, bend);
				tend = tevalue;
			}
			if (tevalue < 0) { // bad tag, quit
				tevalue = nextCloseTag(buf, bvalue, bend);
				if (tevalue < 0) break loop;
				tend = tevalue;
			}
			value = new String(buf, bvalue, tevalue-bvalue).trim();
			if (tname.equalsIgnoreCase("code")) {
				code = value;
			} else if (tname.equalsIgnoreCase("codebase")) {
				codebase = value;
			}
			// Unlike getEmbedded, this continues through all attributes, so code and codebase may
			// appear in either order and the last of each wins.
			tba = skip(buf, tend, bend);
		}
		if (code == null) return;

		// A '/' is inserted between codebase and code only when codebase does not already end with
		// one.
		if(codebase != null) {
			if (codebase.endsWith("/"))
				code = codebase + code;
			else code = codebase + "/" + code;
		}
			
		String url;
		if(Utilities.isValidURL(code) == true) {
			url = code;
		} else if(code.startsWith("/")) {
			String root = getURLRoot();
			url = root + code;
		} else {
			if (uri.endsWith("/")) {
				url = uri + code;
			} else {
				int n = uri.lastIndexOf("/");
				url = uri.equals(getURLRoot()) ? uri + "/" + code : uri.substring(0, n+1) + code;
			}
		}

		// add the frame to the list of nested files
		addNested(Utilities.shortPathname(url));
	}

	/**
	 * finds the next < char
	 */
	private int nextOpenTag(byte[] buf, int bstart, int bend) {
		for (int i = bstart; i <= bend; i++) {
			if (buf[i] == '<')
				return i;
		}
		return -1;
	}
	
	/**
	 * finds the next > char
	 */
	private int nextCloseTag(byte[] buf, int bstart, int bend) {
		for (int i = bstart; i <= bend; i++) {
			if (buf[i] == '>')
				return i;
		}
		return -1;
	}

	/**
	 * Finds the next space (blank)
	 * Returns negative value if there is no space.
	 */
	private int nextSpace(byte[] buf, int bstart, int bend) {
		for (int i = bstart; i <= bend; i++) {
			if (buf[i] == ' ')
				return i;
		}
		return -1;
	}

	/**
	 * Find the next symbol delimiter
	 * Return negative value if there is no delimiter
	 */
	private int indexOfChar(byte[] buf, int bstart, int bend, char delim) {
		for (int i = bstart; i <= bend; i++) {
			if (buf[i] == (byte) delim)
				return i;
		}
		return -1;
	}

	/**
	 * Skips the current word and the spaces(space, tab, cr or lf) after it.
	 * Returns index of the next word, or negative value if the end is reached.
	 */
	private int nextWord(byte[] buf, int bstart, int bend) {
		int i = bstart;
		// This skips the current word and then the whitespace after it. It returns -1 if the word
		// runs to bend.
		while (i <= bend
			&& (buf[i] != ' '
				&& buf[i] != '\t'
				&& buf[i] != '\r'
				&& buf[i] != '\n')) i += 1;
		if (i <= bend) {
			return skip(buf, i, bend);
		} else {
			return -1;
		}
	}

	/**
	 * returns the begin index skipping spaces(space, tab, cr, lf)
	 */
	private int skip(byte[] buf, int bstart, int bend) {
		int i = bstart;
		while (i <= bend
			&& (buf[i] == ' '
				|| buf[i] == '\t'
				|| buf[i] == '\r'
				|| buf[i] == '\n')) i += 1;
		return i;
	}

	/**
	 * adds the webframe to the nested vector.
	 * It makes sure there are no duplicates.
	 */
	private void addNested(String url) {
		int n = url.indexOf('\r');
		// Only the first CR and the first LF are removed, and only when they are not at index 0.
		if (n > 0) {
			url = url.substring(0, n) + url.substring(n + 1);
		}
		n = url.indexOf('\n');
		if (n > 0) {
			url = url.substring(0, n) + url.substring(n + 1);
		}
		// Duplicates are detected by String equality through Vector.contains.
		if (!nested.contains(url)) {
			nested.addElement(url);
		}		
	}	

	/**
	 * returns the full URL root of this frame's uri
	 */
	public String getURLRoot() {
		return Utilities.getURLRoot(uri);
	}
}
