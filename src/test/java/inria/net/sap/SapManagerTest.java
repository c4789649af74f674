/*
 * Tests the SAP session directory in three ways. First, one manager announces a session over
 * multicast, another hears it, and its file keeps the session for a later manager. Second,
 * announcements and deletions are fed to handlePacket by hand to check updating, refusing,
 * deleting and media filtering. Third, sessions that go unheard expire. The test object is itself
 * the event handler, so added and deleted collect whatever the registered manager reports; JUnit
 * makes a fresh instance, and so fresh vectors, for each test.
 */
package inria.net.sap;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;
import org.junit.Test;

/** The tests that multicast run inside scripts/netns. */
public class SapManagerTest implements SapEventHandler {
    Vector added = new Vector(), deleted = new Vector();
    /**
     * Synchronized because a started manager reports from its own thread while await polls the
     * vectors.
     */
    public synchronized void handleNewSession(SapSession s) { added.addElement(s); }
    public synchronized void handleDeletion(SapSession s) { deleted.addElement(s); }
    public void handleModification(SapSession s, int type) { }

    /**
     * Minimal SDP text. The tests vary the id in the o= line to tell sessions apart, and the
     * repeat and deletion steps show that messages with the same id act on one session even when
     * name or info differ.
     */
    static String sdp(String id, String name, String info) {
	return "v=0\no=joe " + id + " 1 IN IP4 10.0.0.1\ns=" + name + "\ni=" + info
	    + "\nt=0 0\nm=midp 4000 MIDP/LRMP 80\nc=IN IP4 224.3.1.2/1\n";
    }

    /**
     * SAP header: byte 0 holds version 1 in the top bits (0x20) and the message type in bit 2 (0
     * announces, 1 deletes), and bytes 4 to 7 hold the origin 10.0.0.1. The SDP is ASCII, so its
     * char count equals its byte count. The packet is addressed to the SAP group and port.
     */
    static DatagramPacket packet(int type, String sdp) throws Exception {
	byte[] b = new byte[8 + sdp.length()];
	b[0] = (byte) (0x20 | type << 2);
	b[4] = 10; b[7] = 1;
	System.arraycopy(sdp.getBytes(), 0, b, 8, sdp.length());
	return new DatagramPacket(b, b.length, InetAddress.getByName("224.2.127.254"), 9875);
    }

    /**
     * Up to 100 polls of 50 ms, about five seconds.
     */
    static boolean await(Vector v, int n) throws Exception {
	for (int i = 0; i < 100 && v.size() < n; i++)
	    Thread.sleep(50);
	return v.size() >= n;
    }

    @Test public void announcementReachesOtherManagerAndFileKeepsIt() throws Exception {
	File f = File.createTempFile("sessions", null);
	// Only the unique path is kept, so the manager starts with no file there.
	f.delete();
	// a has no file; b keeps what it hears in f.
	SapManager a = new SapManager(), b = new SapManager(f.getPath());
	b.setEventHandler(this);
	b.start();
	SapSession s = new SapSession();
	s.setName("Local Audio Test");
	SapMedia m = new SapMedia();
	m.setName("audio");
	m.setAddress(a.generateGroupAddress());
	m.setPort(a.generatePort(SapManager.MEDIUM_PRIORITY));
	m.setTTL(1);
	s.addMedia(m);
	a.createSession(s);
	assertTrue(await(added, 1));
	SapSession heard = (SapSession) added.firstElement();
	assertEquals(s, heard);
	assertEquals(s.encode(), heard.encode());
	// After b stops, a new manager built on the same file lists the heard session with identical
	// encoding.
	b.stop();
	SapManager c = new SapManager(f.getPath());
	assertEquals(1, c.getSessions().size());
	assertEquals(s.encode(), ((SapSession) c.getSessions().firstElement()).encode());
	f.delete();
    }

    @Test public void repeatsUpdateAndDeletionsRemove() throws Exception {
	SapManager m = new SapManager();
	m.setEventHandler(this);
	m.handlePacket(packet(0, sdp("1", "b", "first")));
	m.handlePacket(packet(0, sdp("2", "a", "x")));
	m.handlePacket(packet(0, sdp("1", "b", "second")));
	m.handlePacket(packet(0, sdp("3", "c", "x").replace("1 IN", "1  IN").replace("v=0", "v=0\nx")));
	// The repeat of id 1 updates the listed session instead of adding one. The id 3 packet, with a
	// doubled space in o= and a stray x line, is refused, so only two sessions were added.
	assertEquals(2, added.size());
	SapSession b = (SapSession) m.getSessions().lastElement();
	assertEquals("second", b.getInfo());		// sorted by name, updated in place
	assertEquals(1, b.getAnnounceCount());
	DatagramPacket enc = packet(1, sdp("2", "a", "x"));
	enc.getData()[0] |= 2;				// encrypted: refused
	m.handlePacket(enc);
	m.handlePacket(packet(1, sdp("2", "renamed", "y")));
	// The encrypted deletion changes nothing. The plain deletion for id 2 removes session a
	// although its name and info differ.
	assertEquals(1, deleted.size());
	assertEquals(1, m.getSessions().size());
	b.setLocalFlag(true);				// our own: not deleted by others
	m.handlePacket(packet(1, sdp("1", "b", "")));
	assertEquals(1, m.getSessions().size());
	// our own announcement heard before createSession lists the session: it stays ours
	String own = sdp("5", "e", "x").replace("10.0.0.1", SapManager.localHost.getHostAddress());
	m.handlePacket(packet(0, own));
	m.createSession(new SapSession(own.getBytes(), 0, own.length()));
	// Sessions b and e: the announcement heard first and the created session end up as one entry.
	assertEquals(2, m.getSessions().size());
	assertTrue(((SapSession) m.getSessions().lastElement()).announce());
	// Session 4 offers only midp media, so under an audio filter it is not listed.
	m.setMediaFilter("audio");
	m.handlePacket(packet(0, sdp("4", "d", "x")));
	assertEquals(2, m.getSessions().size());
    }

    @Test public void unheardSessionsExpire() throws Exception {
	SapManager m = new SapManager();
	m.setEventHandler(this);
	// Sixty here pairs with the 60000 ms used below to make a session fall due.
	m.setAnnounceInterval(60);
	m.start();
	// Forty minutes ago.
	long old = System.currentTimeMillis() - 40 * 60000;
	m.handlePacket(packet(0, sdp("1", "stale", "x")));
	m.handlePacket(packet(0, sdp("2", "mine", "x")));
	for (int i = 0; i < 2; i++)
	    ((SapSession) m.getSessions().elementAt(i)).setTimeHeard(old);
	((SapSession) m.getSessions().firstElement()).setLocalFlag(true);
	MulticastSocket out = new MulticastSocket();
	out.send(packet(0, sdp("3", "fresh", "x")));
	// The two hand-fed sessions plus fresh, which arrives over multicast.
	assertTrue(await(added, 3));
	Thread.sleep(100);
	assertEquals(0, deleted.size());		// the manager itself is new
	// Backdated 40 minutes, the manager now drops stale on the next packet. Mine survives as local
	// and fresh was just heard, so two remain.
	m.timeStarted = old;
	out.send(packet(0, sdp("3", "fresh", "x")));
	assertTrue(await(deleted, 1));
	assertEquals("stale", ((SapSession) deleted.firstElement()).getName());
	assertEquals(2, m.getSessions().size());
	out.close();
	// our session falls due just after stop(), which ends its announcements
	MulticastSocket in = new MulticastSocket(9875);
	in.joinGroup(InetAddress.getByName("224.2.127.254"));
	// The receive loop below ends only by this timeout, which the empty catch turns into a pass.
	in.setSoTimeout(1500);
	SapSession mine = (SapSession) m.getSessions().lastElement();
	assertTrue(mine.announce());
	// Heard 59.7 s ago against a 60 s interval, mine falls due 300 ms from now, after stop.
	mine.setTimeHeard(System.currentTimeMillis() - 60000 + 300);
	m.startTimer();
	m.stop();
	DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
	try {
	    for (;;) {
		in.receive(p);
		// No packet heard during the whole wait may carry mine's announcement.
		assertFalse(new String(p.getData(), 0, p.getLength()).contains("s=mine"));
	    }
	} catch (java.net.SocketTimeoutException e) {
	}
	in.close();
    }
}
