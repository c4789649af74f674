/*
 * Exercises Lrmp endpoints that share one multicast group inside one JVM, each test on its own
 * port. Payloads carry a sequence value in their first four bytes. Sink records those values and
 * the control events, and receivers built from Lossy or anonymous subclasses override parse to
 * drop, hold back or repeat datagrams before the endpoint sees them. packet() builds raw datagrams
 * that tests feed straight to parse, endpoints opened through open() are stopped in tearDown, and
 * the tests end by checking the counters from getStats().
 */
package inria.net.lrmp;

import static org.junit.Assert.*;

import inria.util.Utilities;
import java.net.InetAddress;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Runs inside scripts/netns (multicast on lo). */
public class LrmpTest {

    static final String GROUP = "224.5.6.8";
    Vector all = new Vector();

    /** records what the endpoint hands up */
    static class Sink implements LrmpEventHandler {
        Vector data = new Vector(), events = new Vector();
        public synchronized void dataproc(LrmpPacket p) {
            data.addElement(Integer.valueOf(Utilities.byteToInt(p.getDataBuffer(), p.getOffset())));
        }
        public synchronized void ctrlproc(int e, Object info) {
            events.addElement(e + " " + info);
        }
        /**
         * True only when data holds exactly 0, 1, ..., n-1 and nothing more.
         */
        boolean inOrder(int n) {
            for (int i = 0; i < n; i++)
                if (data.size() <= i || ((Integer) data.elementAt(i)).intValue() != i)
                    return false;
            return data.size() == n;
        }
    }

    /** an endpoint whose receive path drops what drop() selects */
    static class Lossy extends Lrmp {
        Lossy(int port, Sink s) throws LrmpException {
            super(GROUP, port, 1, s);
        }
        boolean drop(int type, int seq) {
            return false;
        }
        protected void parse(byte[] b, int len, InetAddress from) {
            // Type comes from byte 1 and sequence number from byte 8, the layout packet() writes;
            // datagrams shorter than the 12-byte header never reach the endpoint.
            if (len >= 12 && !drop(b[1], Utilities.byteToInt(b, 8)))
                super.parse(b, len, from);
        }
    }

    /**
     * Bandwidth is set before start, and the endpoint is registered for tearDown.
     */
    Lrmp open(Lrmp l, int kbps) throws LrmpException {
        l.setBandwidth(kbps);
        l.start();
        all.addElement(l);
        return l;
    }

    @After
    public void tearDown() {
        for (int i = 0; i < all.size(); i++)
            ((Lrmp) all.elementAt(i)).stop();
    }

    static void send(Lrmp l, int from, int n, int len) throws LrmpException {
        for (int i = from; i < from + n; i++) {
            LrmpPacket p = new LrmpPacket();
            // The sequence value goes in the first four data bytes, where Sink reads it back; len
            // sets the payload size, so 300 packets of 500 bytes count 150000 data bytes.
            Utilities.intToByte(i, p.getDataBuffer(), p.getOffset());
            p.setDataLength(len);
            l.send(p);
        }
    }

    static void await(Lrmp l, int members) throws Exception {
        // Waits up to two seconds for the population estimate to reach members.
        for (int i = 0; i < 100 && l.getStats().populationEstimate < members; i++)
            Thread.sleep(20);
    }

    static void await(Sink s, int n) throws Exception {
        // Waits up to eight seconds for n deliveries.
        for (int i = 0; i < 400 && s.data.size() < n; i++)
            Thread.sleep(20);
    }

    /** a crafted datagram: header, then ints */
    static byte[] packet(int type, int src, int seq, int[] body) {
        byte[] d = new byte[12 + 4 * body.length];
        d[0] = Lrmp.VERSION;
        d[1] = (byte) type;
        // Byte 3 takes the total datagram length, low byte only; a one-int body gives 16.
        d[3] = (byte) d.length;
        Utilities.intToByte(src, d, 4);
        Utilities.intToByte(seq, d, 8);
        for (int i = 0; i < body.length; i++)
            Utilities.intToByte(body[i], d, 12 + 4 * i);
        return d;
    }

    @Test
    public void streamArrivesInOrderOnceDespiteReorderAndDuplicates() throws Exception {
        Sink rs = new Sink(), ss = new Sink();
        Lrmp r = open(new Lrmp(GROUP, 41000, 1, rs) {
            byte[] held;
            int heldLen;
            protected void parse(byte[] b, int len, InetAddress from) {
                int seq = Utilities.byteToInt(b, 8);
                // Data with seqno 3, 13, 23 and so on is held only when nothing is held yet, then
                // handed in after the next datagram.
                if (b[1] == Lrmp.DATA && seq % 10 == 3 && held == null) {
                    held = b; // comes after the next one (which may be a session report)
                    heldLen = len;
                    return;
                }
                super.parse(b, len, from);
                // Multiples of 7 are parsed twice: 43 of them from 0 to 294.
                if (b[1] == Lrmp.DATA && seq % 7 == 0)
                    super.parse(b, len, from);
                if (held != null && b != held) {
                    byte[] h = held;
                    held = null;
                    super.parse(h, heldLen, from);
                }
            }
        }, 4000);
        Lrmp s = open(new Lrmp(GROUP, 41000, 1, ss), 4000);
        await(r, 1);
        send(s, 0, 300, 500);
        await(rs, 300);
        assertTrue(rs.inOrder(300));
        assertEquals(0, ss.data.size()); // own packets are not delivered
        assertEquals(300, s.getStats().dataPackets);
        assertEquals(300, r.getStats().dataPackets);
        assertEquals(150000, r.getStats().dataBytes);
        // The four held multiples of 7 are 63, 133, 203 and 273; they are replayed by a direct
        // super.parse call and so are not doubled.
        assertEquals(39, r.getStats().dupPackets); // 43 doubled, less 4 that were held
        assertEquals(0, r.getStats().repairPackets);
    }

    @Test
    public void lossIsRepairedFromTheCache() throws Exception {
        Sink rs = new Sink();
        Lossy r = (Lossy) open(new Lossy(41002, rs) {
            boolean drop(int type, int seq) { // first copy of every 9th packet and of the last
                // Seqno 4, 13, ..., 193 gives 22 packets, plus 199 makes 23 losses; repairs pass
                // this filter, giving 177 data and 23 repair packets.
                return type == Lrmp.DATA && (seq % 9 == 4 || seq == 199);
            }
        }, 4000);
        Lrmp s = open(new Lrmp(GROUP, 41002, 1, new Sink()), 4000);
        await(r, 1);
        send(s, 0, 200, 300);
        await(rs, 200);
        assertTrue(rs.inOrder(200));
        assertEquals(23, r.getStats().repairPackets);
        assertEquals(177, r.getStats().dataPackets);
        assertTrue(r.getStats().nack > 0);
        assertEquals(23, s.getStats().repairPackets);
        // No events are raised when every loss is repaired.
        assertTrue(rs.events.isEmpty());
    }

    @Test
    public void nackIsHeldBackWhenAnotherMemberSentItFirst() throws Exception {
        Lrmp r = open(new Lrmp(GROUP, 41004, 1, new Sink()), 64);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        synchronized (r) { // our timer cannot fire before the other member's NACK is heard
            for (int src = 100; src <= 200; src += 100) {
                // Sources 100 and 200 each send seqno 5 and then 7, leaving 6 missing for both.
                byte[] d = packet(Lrmp.DATA, src, 5, new int[1]);
                r.parse(d, d.length, lo);
                d = packet(Lrmp.DATA, src, 7, new int[1]);
                r.parse(d, d.length, lo);
            }
            // another member NACKs the loss of source 100 (seqno 6) before our timer fires
            byte[] n = packet(Lrmp.NACK, 300, 0, new int[] { 100, 6, 0 });
            r.parse(n, n.length, lo);
        }
        Thread.sleep(300);
        LrmpStats st = r.getStats();
        assertEquals(1, st.dupNack);
        assertEquals(2, st.nack); // the one heard, and ours for source 200 only
        // Three members: the two sources and the NACK's sender 300.
        assertEquals(3, st.populationEstimate);
    }

    @Test
    public void dataGoneFromTheCacheRaisesTheFailureEvent() throws Exception {
        Sink rs = new Sink();
        Lossy r = (Lossy) open(new Lossy(41006, rs) {
            boolean drop(int type, int seq) {
                // Seqno 2 is lost in every form except NACK and session packets, repairs included.
                return type != Lrmp.NACK && type != Lrmp.SESSION && seq == 2;
            }
        }, 4000);
        Lrmp s = new Lrmp(GROUP, 41006, 1, new Sink());
        // With a one-packet send cache the test expects packet 2 to be beyond repair, so the
        // receiver gives up on it.
        s.setSendCacheSize(1);
        open(s, 4000);
        await(r, 1);
        send(s, 0, 10, 700);
        await(rs, 9);
        Thread.sleep(100);
        assertEquals("[0, 1, 3, 4, 5, 6, 7, 8, 9]", rs.data.toString());
        assertEquals(1, rs.events.size());
        // The info object prints as the sender's address.
        assertEquals(LrmpEventHandler.RECEPTION_FAILURE + " /127.0.0.1", rs.events.elementAt(0));
    }

    @Test
    public void outputIsPacedToTheBandwidth() throws Exception {
        Lrmp s = open(new Lrmp(GROUP, 41008, 1, new Sink()), 40); // 5000 bytes/s
        long t0 = System.currentTimeMillis();
        send(s, 0, 6, 1000);
        // A nonzero queue right after send shows that send returns before the packets leave.
        assertTrue(s.getOutQueueSize() > 0);
        while (s.getOutQueueSize() > 0)
            Thread.sleep(10);
        long t = System.currentTimeMillis() - t0;
        // 6000 bytes at 5000 bytes/s take about 1.2 s; the bounds leave room for timer slack.
        assertTrue("took " + t, t >= 900 && t < 2500);
        Thread.sleep(1100);
        int max = s.getStats().maxDataRate;
        assertTrue("rate " + max, max >= 2000 && max < 6000);
    }

    @Test
    public void headerChecksDropBadPackets() throws Exception {
        Sink rs = new Sink();
        Lrmp r = open(new Lrmp(GROUP, 41010, 1, rs), 64);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        byte[] d = packet(Lrmp.DATA, 100, 0, new int[1]);
        r.parse(d, 8, lo);                  // shorter than the header
        r.parse(d, d.length - 1, lo);       // length field disagrees
        d[0] = 2;
        r.parse(d, d.length, lo);
        d = packet(9, 100, 0, new int[1]);
        r.parse(d, d.length, lo);
        d = packet(Lrmp.NACK, 100, 0, new int[] { 1, 2 }); // no whole entry
        r.parse(d, d.length, lo);
        LrmpStats st = r.getStats();
        // Three length errors: the 8-byte datagram, the mismatched length field, and the NACK
        // whose body holds two ints instead of a whole three-int entry.
        assertEquals(3, st.badLength);
        assertEquals(1, st.badVersion);
        assertEquals(1, st.badPT);
        // No rejected datagram made source 100 a member.
        assertEquals(0, st.populationEstimate);
        d = packet(Lrmp.DATA, 100, 0, new int[1]);
        // A correct datagram from the same source is still delivered after the bad ones.
        r.parse(d, d.length, lo);
        await(rs, 1);
        assertEquals(1, rs.data.size());
    }
}
