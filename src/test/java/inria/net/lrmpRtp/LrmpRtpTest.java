/*
 * Runs LrmpRtp sessions on one multicast group, passing RTPPackets whose first data int is a
 * counter. Up stands for the layer above: it accepts only payload type 80, records counters and
 * event codes, and claims extension packets whose byte 1 is 99. Lossy drops the first copy of
 * selected counters from other members, so repairs must fill the gap. join() sets user.rtpname
 * before joining, which is the name the other member later reports, and every joined session is
 * left in tearDown.
 */
package inria.net.lrmpRtp;

import static org.junit.Assert.*;

import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPPacket;
import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;
import inria.util.Utilities;
import java.net.InetAddress;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Runs inside scripts/netns (multicast on lo). */
public class LrmpRtpTest {

    static final String GROUP = "224.5.6.10";
    Vector all = new Vector();

    /** the layer above: records data and events */
    static class Up implements RTPEventHandler {
        Vector data = new Vector(), events = new Vector();
        public boolean acceptPayload(int pt) { return pt == 80; }
        public synchronized void dataproc(RTPPacket p) {
            data.addElement(Integer.valueOf(Utilities.byteToInt(p.data, p.offset)));
        }
        public synchronized void ctrlproc(int e, Object info) { events.addElement(Integer.valueOf(e)); }
        /**
         * Claims an extension datagram only when byte 1 is 99.
         */
        public boolean extproc(byte[] b, InetAddress from) { return b[1] == 99; }
        public int delayVariance() { return 0; }
    }

    /** a session whose receive path drops the first copy of what drop() selects */
    static class Lossy extends LrmpRtp {
        Vector seen = new Vector();
        Lossy(Up u) { super(u); }
        boolean drop(int v) { return false; }
        public void dataproc(RTPPacket p) {
            Integer v = Integer.valueOf(Utilities.byteToInt(p.data, p.offset));
            // Packets from this session's own source are never dropped; seen records a dropped
            // value so that its next copy is passed on.
            if (p.source.getID() != whoami().getID() && drop(v.intValue()) && !seen.contains(v)) {
                seen.addElement(v);
                return;
            }
            super.dataproc(p);
        }
    }

    LrmpRtp join(LrmpRtp l, int port, int kbps, String name) throws Exception {
        // The property is set just before join, so each session takes the name given here.
        System.setProperty("user.rtpname", name);
        l.setBandwidth(kbps);
        l.join(GROUP, port, 1);
        all.addElement(l);
        return l;
    }

    @After
    public void tearDown() {
        for (int i = 0; i < all.size(); i++)
            ((LrmpRtp) all.elementAt(i)).leave();
    }

    static void send(LrmpRtp l, int n, int len) throws Exception {
        for (int i = 0; i < n; i++) {
            RTPPacket p = new RTPPacket();
            // The counter sits at offset 12, after 12 leading bytes; payload type 80 is the one Up
            // accepts.
            p.data = new byte[12 + len + 4];
            p.datalen = len;
            p.payload = 80;
            Utilities.intToByte(i, p.data, 12);
            l.send(p);
        }
    }

    static boolean inOrder(Vector v, int n) {
        for (int i = 0; i < v.size(); i++)
            if (((Integer) v.elementAt(i)).intValue() != i)
                return false;
        return v.size() == n;
    }

    static void waitFor(Vector v, int n) throws Exception {
        for (int i = 0; i < 400 && v.size() < n; i++)
            Thread.sleep(20);
    }

    static String nameOf(LrmpRtp at, LrmpRtp who) throws Exception {
        RTPSource s = null;
        // Polls up to 250 times every 20 ms, about five seconds, until the attendee is known and
        // has a name.
        for (int i = 0; i < 250 && (s == null || s.getName() == null); i++) {
            Thread.sleep(20);
            s = at.getAttendee(who.whoami().getID());
        }
        return s == null ? null : s.getName();
    }

    @Test
    public void streamArrivesCompleteInOrderWithAttendees() throws Exception {
        Up ru = new Up(), su = new Up();
        LrmpRtp r = join(new Lossy(ru) {
            // 22 values with v % 9 == 4 below 200, plus 199, make 23 drops.
            boolean drop(int v) { return v % 9 == 4 || v == 199; }
            public void dataproc(RTPPacket p) {
                super.dataproc(p);
                int v = Utilities.byteToInt(p.data, p.offset);
                // Skipping v % 9 == 4 keeps a just-dropped value from being handed in again at
                // once, which would undo the drop; of the 29 multiples of 7 up to 196, 49, 112 and
                // 175 are skipped, leaving 26 duplicates.
                if (v % 7 == 0 && v % 9 != 4)
                    super.dataproc(p); // a duplicate
            }
        }, 42100, 4000, "bob");
        LrmpRtp s = join(new LrmpRtp(su), 42100, 4000, "alice");
        Thread.sleep(300);
        send(s, 200, 500);
        waitFor(ru.data, 200);
        assertTrue(inOrder(ru.data, 200));
        assertEquals(0, su.data.size());
        LrmpStats st = r.getLrmpStats();
        assertTrue(st.repairPackets >= 23); // a report may announce a packet just before it comes
        assertEquals(23, s.getLrmpStats().repairPackets);
        // 223 is the 200 counters sent plus the 23 repaired ones.
        assertEquals(223, st.dataPackets());
        assertEquals(26, st.dupDataPackets());
        assertTrue(st.NACKs() > 0);
        assertEquals("alice", nameOf(r, s));
        assertEquals("bob", nameOf(s, r));
        assertEquals(2, r.getReceiverCount());
        // 32 is one of the codes that eventBitsMapToMidpCodes sees from the mapped event bits.
        assertTrue(ru.events.contains(Integer.valueOf(32)));
    }

    static RTPPacket packet(RTPSender s, int seq) {
        // A packet built by hand, with the counter equal to seq at offset 12, can be fed to
        // dataproc without any network.
        RTPPacket p = new RTPPacket();
        p.source = s;
        p.seqno = seq;
        p.data = new byte[16];
        p.offset = 12;
        p.datalen = 4;
        Utilities.intToByte(seq, p.data, 12);
        return p;
    }

    @Test
    public void nackIsHeldBackWhenAnotherMemberSentItFirst() throws Exception {
        LrmpRtp r = join(new LrmpRtp(new Up()), 42104, 64, "x");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        synchronized (r) { // our timer cannot fire before the other member's NACK is heard
            for (int id = 100; id <= 200; id += 100) {
                // The senders are registered through the session manager and started at seqno 5,
                // so seqno 7 leaves 6 missing.
                RTPSender s = r.sm.lookupSender(id, id, lo);
                s.initSender(5);
                r.dataproc(packet(s, 5));
                r.dataproc(packet(s, 7));
            }
            // another member NACKs seqno 6 of source 100 before our timer fires
            byte[] n = { (byte) 0x81, (byte) 205, 0, 2, 0, 0, 1, 44, 0, 0, 0, 100, 0, 6, 0, 0 };
            // The hand-built control datagram must be claimed by extproc.
            assertTrue(r.extproc(n, lo));
        }
        Thread.sleep(300);
        LrmpStats st = r.getLrmpStats();
        assertEquals(1, st.dupNACKs());
        assertEquals(2, st.NACKs()); // the one heard, and ours for source 200 only
    }

    @Test
    public void eventBitsMapToMidpCodes() throws Exception {
        Up u = new Up();
        LrmpRtp r = join(new LrmpRtp(u), 42106, 64, "x");
        RTPSender s = r.sm.lookupSender(100, 100, InetAddress.getByName("127.0.0.1"));
        s.initSender(5);
        r.dataproc(packet(s, 7));
        // Events from the data packet are cleared, so only the codes from the ctrlproc call
        // remain.
        u.events.removeAllElements();
        r.ctrlproc(RTPEventHandler.SEQUENCE_ERROR | RTPEventHandler.MEMBERSHIP_CHANGE
                | RTPEventHandler.MEMBER_STATUS_CHANGE, s);
        // The three combined bits yield three separate codes, in this order.
        assertEquals("[1, 32, 34]", u.events.toString());
        assertEquals(1, r.getLrmpStats().SYNCErrors());
        assertEquals(0, s.startseq()); // numbering restarts at the next packet
        // The receive cache is emptied along with the restart.
        assertEquals(0, s.rcvCache().size());
        // Byte 1 of 99 is claimed and 98 is not, the same rule Up.extproc applies.
        assertTrue(r.extproc(new byte[] { (byte) 0x80, 99, 0, 1, 0, 0, 0, 1 }, null));
        assertFalse(r.extproc(new byte[] { (byte) 0x80, 98, 0, 1, 0, 0, 0, 1 }, null));
    }

    @Test
    public void outputIsPacedToTheBandwidth() throws Exception {
        LrmpRtp s = join(new LrmpRtp(new Up()), 42110, 40, "p"); // 5000 bytes/s
        long t0 = System.currentTimeMillis();
        // Six packets with 972 data bytes each; at 5000 bytes/s the queue takes about a second or
        // more to drain.
        send(s, 6, 972);
        assertTrue(s.getOutQueueSize() > 0);
        while (s.getOutQueueSize() > 0)
            Thread.sleep(10);
        long t = System.currentTimeMillis() - t0;
        assertTrue("took " + t, t >= 900 && t < 2500);
    }
}
