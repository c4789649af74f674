/*
 * Checks MidpFileSession in two ways: by running its main and reading what it prints, and through
 * a subclass whose sendPacket keeps packets instead of sending them. The kept packets let a
 * request built by sendRequest be inspected, formatted into bytes and parsed back. The process
 * hooks are empty, so parsing only exercises the header and attribute checks.
 */
package inria.gib.midp;

import static org.junit.Assert.*;

import inria.www.WebPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Vector;
import org.junit.Test;

public class MidpFileSessionTest {
    /** a session that keeps the packets it sends */
    static class Session extends MidpFileSession {
	Vector sent = new Vector();
	Session() throws MidpException { super(new WebPool(System.getProperty("java.io.tmpdir")), null); }
	/**
	 * Accepts only the payload value held by the session itself.
	 */
	protected boolean acceptPayload(int p) { return p == payload; }
	protected void processIndex(MidpAttributeList a, MidpEntity s) { }
	protected void processFetch(MidpAttributeList a, MidpEntity s) { }
	protected void processPolling(MidpAttributeList a, MidpEntity s) { }
	/**
	 * Packets are kept in sent in call order, so elementAt(0) is the first one sendRequest
	 * produced.
	 */
	protected void sendPacket(MidpPacket p) { sent.addElement(p); }
    }

    @Test public void mainMergesWithoutDuplicate() {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	PrintStream out = System.out;
	System.setOut(new PrintStream(b));
	try {
	    MidpFileSession.main(new String[0]);
	} finally {
	    // Restored in finally so a failing main does not leave later tests printing into the
	    // buffer.
	    System.setOut(out);
	}
	String s = b.toString();
	assertTrue(s, s.startsWith("result=4"));
	// Equal first and last positions mean "FileName=3" appears at most once in the output.
	assertEquals(s.indexOf("FileName=3"), s.lastIndexOf("FileName=3"));
	assertTrue(s.contains("FileName=6"));
    }

    /** An index entry keeps only the attributes the protocol lets out; a packet ends at its length. */
    @Test public void indexDropsHeaderAttributesAndPacketEndsAtItsLength() throws Exception {
	Session s = new Session();
	MidpAttributeList index = new MidpAttributeList();
	MidpAttribute url = new MidpAttribute(32768);
	url.setValue("file:/a".getBytes(), 0, 7);
	index.addAttribute(url);
	MidpAttribute len = new MidpAttribute(16384), type = new MidpAttribute(32770);
	len.setValue(5);
	type.setValue("text/plain".getBytes(), 0, 10);
	index.addAttribute(len);
	index.addAttribute(type);
	// The index carries three attributes, but only the URL one may reach the packet's options.
	s.sendRequest(index, MidpPacket.IndexPacket);
	MidpPacket p = (MidpPacket) s.sent.elementAt(0);
	assertEquals(1, p.options.size());
	assertNotNull(p.options.getAttribute(32768));

	byte[] b = new byte[64];
	p.format(b, 0);
	// The formatted packet must parse back from the 64-byte buffer without an exception before its
	// length byte is altered.
	s.parse(b, 0, b.length, InetAddress.getLoopbackAddress());
	b[3] = 14;	// the URL attribute runs past this length
	try {
	    s.parse(b, 0, b.length, InetAddress.getLoopbackAddress());
	    fail();
	} catch (MidpException e) {
	}
    }
}
