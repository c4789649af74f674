/*
 * Checks SDP parsing and encoding in SapSession. A full description with session and media fields
 * parses and encodes back to the same CRLF text. Malformed descriptions and an unnamed session
 * throw SapException. A saved session reads back from a reader, and a second read throws
 * EOFException.
 */
package inria.net.sap;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.StringReader;
import org.junit.Test;

public class SapSessionTest {
    static final String SDP = "v=0\r\no=joe 42 7 IN IP4 10.0.0.1\r\ns=Talk\r\ni=info\r\nu=http://x/\r\n"
	+ "e=a@b\r\ne=c@d\r\np=123\r\nc=IN IP4 224.3.1.1/63/4\r\nt=3066307200 3068755200\r\n"
	+ "k=uri:http://x/key\r\na=publisher:me\r\n"
	+ "m=midp 4000/2 MIDP/LRMP 80 81\r\nc=IN IP4 224.3.1.2/15/2\r\nb=AS:64\r\na=ptime:40\r\n"
	+ "m=talk 4002 - 0\r\n";

    static SapSession parse(String s) throws Exception {
	return new SapSession(s.getBytes(), 0, s.length());
    }

    @Test public void parseEncodeRoundTrip() throws Exception {
	// Leading blank lines and bare LF endings are accepted, and encode writes CRLF, so the result
	// equals SDP as written.
	SapSession s = parse("\n\n" + SDP.replace("\r\n", "\n"));
	assertEquals("Talk", s.getName());
	assertEquals(63, s.getTTL());
	assertEquals(4, s.getNumberOfAddresses());
	assertEquals("joe", s.getOwner());
	assertEquals(2, s.getEmail().size());
	SapMedia m = (SapMedia) s.getMedia().firstElement();
	assertEquals(2, m.getNumberOfPorts());
	assertEquals(15, m.getTTL());
	assertEquals(64, m.getBandwidth());
	assertEquals("MIDP/LRMP", m.getProtocol());
	SapMedia t = (SapMedia) s.getMedia().lastElement();
	assertNull(t.getProtocol());
	assertNull(t.getAddress());
	assertEquals(-1, t.getTTL());
	assertEquals(SDP, s.encode());
	assertEquals(s, parse(s.encode()));
	assertFalse(s.equals(new SapSession()));
    }

    @Test(expected = SapException.class) public void encodeWithoutName() throws Exception {
	new SapSession().encode();
    }

    @Test public void badDescriptionsAreRejected() throws Exception {
	// In order: no s= line, a line without the key=value form, a non-numeric TTL, and no v= line
	// with a non-numeric port.
	String[] bad = { "v=0\no=joe 1 1 IN IP4 1.2.3.4\n", "v=0\ns=x\nthis is no line\n",
			 "v=0\ns=x\nc=IN IP4 224.1.1.1/ttl\n", "s=x\nm=audio port RTP/AVP 0\n" };
	for (int i = 0; i < bad.length; i++) {
	    try {
		parse(bad[i]);
		fail(bad[i]);
	    } catch (SapException e) {
	    }
	}
    }

    @Test public void fileHoldsSessionsUntilEnd() throws Exception {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	parse(SDP).saveToFile(os);
	BufferedReader in = new BufferedReader(new StringReader(os.toString()));
	// Reads the one saved session; the reader is then exhausted, so the next construction throws
	// EOFException.
	new SapSession(in);
	try {
	    new SapSession(in);
	    fail();
	} catch (EOFException e) {
	}
    }
}
