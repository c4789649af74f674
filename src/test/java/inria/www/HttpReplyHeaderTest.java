/*
 * Tests the page and HTTP header HtmlGenerator builds, and how HttpReplyHeader formats its fields
 * into a byte buffer at an offset with an optional status override.
 */
package inria.www;

import static org.junit.Assert.*;

import org.junit.Test;

public class HttpReplyHeaderTest {
    @Test public void generatorPageCarriesItsLength() throws Exception {
	assertEquals("<HTML><HEAD><TITLE>TEST</TITLE></HEAD>\n<BODY>\nhello world\n</BODY></HTML>\n",
		     inria.apps.Helpers.run(new java.io.File("."), 0, "inria.www.HtmlGenerator"));
	HtmlGenerator g = new HtmlGenerator();
	g.appendHeader("T");
	g.append("hello");
	g.appendTail();
	// For an ASCII page the Content-Length equals the page's char count.
	assertEquals("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
		     + g.toString().length() + "\r\n\r\n", g.getHttpHeader());
	// the length counts the bytes of a title that is not ASCII
	g = new HtmlGenerator();
	g.appendHeader("\u00c9t\u00e9");
	g.appendTail();
	// É and é take more than one byte each in a multibyte default charset, so the header must use
	// the encoded length, not the three chars.
	assertTrue(g.getHttpHeader().contains("Content-Length: " + g.toString().getBytes().length + "\r\n"));
    }

    @Test public void formatWritesAllFieldsAndStatusOverride() {
	HttpReplyHeader h = new HttpReplyHeader();
	h.fixHeader("/no/such/dir/x.gif");	// missing file: type only, no throw
	h.setContentLength(12);
	h.setLocation("http://h/x");
	h.setLastModified(784111777000L);
	byte[] buf = new byte[300];
	// Writes from offset 5 and returns the count written. The 304 applies only to this output;
	// getStatus still reads 200 and a plain format writes 200 OK.
	int n = h.format(buf, 5, 304);
	assertEquals("HTTP/1.0 304 Not Modified\r\nContent-Type: image/gif\r\nContent-Length: 12\r\n"
		     + "Location: http://h/x\r\nLast-Modified: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n",
		     new String(buf, 5, n));
	assertEquals(200, h.getStatus());
	assertTrue(new String(buf, 0, h.format(buf, 0)).startsWith("HTTP/1.0 200 OK\r\n"));
	// With only 50 bytes left after offset 250 the header cannot fit, and format returns zero or
	// less.
	assertTrue(h.format(new byte[300], 250) <= 0);
    }
}
