/*
 * Tests the RTP and RTCP sessions end to end over one multicast group. Two Peer objects share a
 * group and port. One sends data, and the test checks delivery, sequence numbers across the 16-bit
 * wrap, rejection of a sequence jump, exchange of names, renaming and leaving. A second test hands
 * raw RTCP packets straight to parse, checking mixer SDES chunks, a BYE for two sources and a
 * sender's rate. The await helper calls each RTCP session's timer handler itself every round, so
 * reports go out without waiting for the scheduled interval.
 */
package inria.net.rtp;

import static org.junit.Assert.*;

import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Vector;
import org.junit.Test;

/** Needs multicast: runs inside scripts/netns. */
public class RTPTest {
    static final String GROUP = "224.3.7.9";

    /**
     * Each peer owns one RTCP and one RTP session on the same group and port. It records accepted
     * data packets in got and ORs every control event code into events.
     */
    static class Peer implements RTPEventHandler {
	RTP rtp;
	RTCP rtcp;
	Vector got = new Vector();
	int events;

	Peer(int port, String name) throws RTPException {
	    // Set before the sessions are built because RTCP takes the local name from this property;
	    // the rename step later relies on the same property through initUserInfo.
	    System.setProperty("user.rtpname", name);
	    rtcp = new RTCP(GROUP, port, 1, this);
	    rtp = new RTP(GROUP, port, 1, this);
	    // Done before start so incoming data is looked up in the source table RTCP fills; the test
	    // later reads names and status of data senders from rtcp.sm.
	    rtp.setSourceManager(rtcp.getSourceManager());
	    rtp.start();
	    rtcp.start();
	}
	/**
	 * Only payload type 80 passes, the type send uses.
	 */
	public boolean acceptPayload(int pt) { return pt == 80; }
	/**
	 * Synchronized because the sessions call back from their own threads while the test thread
	 * reads got and events.
	 */
	public synchronized void dataproc(RTPPacket p) { got.addElement(p); }
	/**
	 * Event codes are bit flags here; tests clear events and then check a single bit.
	 */
	public synchronized void ctrlproc(int event, Object info) { events |= event; }
	public boolean extproc(byte[] buf, InetAddress from) { return false; }
	public int delayVariance() { return 0; }

	/**
	 * The byte n goes at index 12, just past the 12-byte fixed RTP header, and datalen 1 counts
	 * only that payload byte; the receiver finds it again at p.data[p.offset].
	 */
	void send(int n) {
	    RTPPacket p = new RTPPacket();
	    p.payload = 80;
	    p.data = new byte[20];
	    p.data[12] = (byte) n;
	    p.datalen = 1;
	    rtp.send(p);
	}
	/**
	 * Looks the other peer up by its own SSRC in this peer's RTCP table; the result can be null
	 * before anything from it has arrived, which the name check allows for.
	 */
	RTPSource peer(Peer o) { return rtcp.sm.get(o.rtp.whoami.ssrc); }
    }

    /** Polls cond, making both peers report at once each round. */
    static boolean await(Peer a, Peer b, java.util.function.BooleanSupplier cond) throws Exception {
	// At most 60 rounds of 50 ms, about three seconds, then one last check of the condition.
	for (int i = 0; i < 60 && !cond.getAsBoolean(); i++) {
	    // Sessions whose thread field is null are not driven.
	    if (a.rtcp.thread != null) a.rtcp.handleTimerEvent(null, 0);
	    if (b.rtcp.thread != null) b.rtcp.handleTimerEvent(null, 0);
	    Thread.sleep(50);
	}
	return cond.getAsBoolean();
    }

    @Test public void twoSessionsExchangeDataNamesAndLeave() throws Exception {
	// Random even port from 40000 to 41998, so repeated runs are less likely to collide.
	int port = 40000 + (int) (Math.random() * 1000) * 2;
	Peer a = new Peer(port, "alice"), b = new Peer(port, "bob");
	try {
	    // The four packets then carry 0xfffe, 0xffff, 0 and 1, which is what the masked check
	    // below expects for i from 0 to 3.
	    a.rtp.out_seq = 0xfffe;		// wraps around 0xffff
	    for (int i = 0; i < 4; i++) a.send(i);
	    assertTrue(await(a, b, () -> b.got.size() == 4));
	    for (int i = 0; i < 4; i++) {
		RTPPacket p = (RTPPacket) b.got.elementAt(i);
		assertEquals((0xfffe + i) & 0xffff, p.seqno);
		assertEquals(i, p.data[p.offset]);
		assertEquals(a.rtp.whoami.ssrc, p.source.ssrc);
	    }
	    assertEquals(0, a.got.size());	// own packets are not looped back

	    a.rtp.out_seq += 5000;		// a jump past the sequence check
	    a.send(9);
	    // The jumped packet raises SEQUENCE_ERROR and is not delivered, so got still holds 4.
	    assertTrue(await(a, b, () -> (b.events & RTPEventHandler.SEQUENCE_ERROR) != 0));
	    assertEquals(4, b.got.size());

	    // Names travel only in RTCP reports, so this waits until each side has heard the other's
	    // name.
	    assertTrue(await(a, b, () -> "alice".equals(b.peer(a) == null ? null : b.peer(a).getName())
			     && a.peer(b) != null && "bob".equals(a.peer(b).getName())));
	    // b holds a as an RTPSender because a has sent data.
	    assertTrue(b.peer(a) instanceof RTPSender);
	    assertEquals(2, b.rtcp.sm.getNumberOfAttendees());

	    // Cleared so the bit checked after the rename can only come from it.
	    b.events = 0;
	    System.setProperty("user.rtpname", "alice2");
	    // Re-reads the name property, so a's next report carries alice2 and b flags an attribute
	    // change.
	    a.rtcp.initUserInfo();
	    assertTrue(await(a, b, () -> "alice2".equals(b.peer(a).getName())));
	    assertTrue((b.events & RTPEventHandler.MEMBER_ATTRIBUTE_CHANGE) != 0);

	    b.events = 0;
	    a.rtcp.stop();
	    a.rtp.stop();
	    // After a stops, b must mark it Gone and raise SENDER_LOST, since a had sent data.
	    assertTrue(await(a, b, () -> b.peer(a).getStatus() == RTPSource.Gone));
	    assertTrue((b.events & RTPEventHandler.SENDER_LOST) != 0);
	} finally {
	    // Runs even when an assertion fails, so no socket outlives the test; a's sessions may
	    // already be stopped here.
	    a.rtcp.stop(); a.rtp.stop(); b.rtcp.stop(); b.rtp.stop();
	}
    }

    /**
     * Builds a 28-byte RTCP sender report. The header is version 2 with no report blocks (0x80),
     * type 200 and length 6, meaning 28/4 - 1 words. Then come the SSRC, the NTP seconds at offset
     * 8 and the octet count at offset 24; the NTP fraction, RTP timestamp and packet count stay
     * zero.
     */
    static byte[] sr(int ssrc, int ntpSeconds, int octets) {
	byte[] b = new byte[28];
	b[0] = (byte) 0x80; b[1] = (byte) 200; b[3] = 6;
	Utilities.intToByte(ssrc, b, 4);
	Utilities.intToByte(ntpSeconds, b, 8);
	Utilities.intToByte(octets, b, 24);
	return b;
    }

    /** Reports from a mixer (two SDES chunks, a BYE for both) and the sending rate of a busy sender. */
    @Test public void mixerReportsAndSenderRate() throws Exception {
	Peer p = new Peer(40000 + (int) (Math.random() * 1000) * 2, "bob");
	InetAddress from = InetAddress.getByName("127.0.0.2");
	try {
	    // SDES packet (type 202, count 2, length 6 words) with two chunks: SSRC 0x11 with a NAME
	    // item (type 2, length 3) "one" and SSRC 0x22 with "two". Each chunk ends with a zero byte
	    // and pads to a word boundary.
	    byte[] sdes = {(byte) 0x82, (byte) 202, 0, 6, 0, 0, 0, 0x11, 2, 3, 'o', 'n', 'e', 0, 0, 0,
			   0, 0, 0, 0x22, 2, 3, 't', 'w', 'o', 0, 0, 0};
	    p.rtcp.parse(sdes, sdes.length, from);
	    assertEquals("one", p.rtcp.sm.get(0x11).getName());
	    assertNotNull(p.rtcp.sm.get(0x22));
	    assertEquals("two", p.rtcp.sm.get(0x22).getName());
	    // BYE (type 203) with a source count of 2 and a length of 2 words, listing both mixer
	    // SSRCs, so each becomes Gone.
	    byte[] bye = {(byte) 0x82, (byte) 203, 0, 2, 0, 0, 0, 0x11, 0, 0, 0, 0x22};
	    p.rtcp.parse(bye, bye.length, from);
	    assertEquals(RTPSource.Gone, p.rtcp.sm.get(0x11).getStatus());
	    assertEquals(RTPSource.Gone, p.rtcp.sm.get(0x22).getStatus());

	    // 3 MB in the second between two sender reports
	    p.rtcp.parse(sr(0x33, 1000, 0), 28, from);
	    p.rtcp.parse(sr(0x33, 1001, 3000000), 28, from);
	    // Matches octets per second: 3000000 - 0 octets over NTP seconds 1001 - 1000 gives
	    // 3000000.
	    assertEquals(3000000, ((RTPSender) p.rtcp.sm.get(0x33)).rate());
	} finally {
	    p.rtcp.stop(); p.rtp.stop();
	}
    }
}
