package inria.net.lrmp;

import inria.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The reliability both transports share (Lrmp, and the LRMP-RTP conference transport): output
 * paced to the bandwidth with repairs first, a send cache answering NACKs, per-member delivery
 * in order and once, NACKs after a random delay held back when another member NACKs the same
 * loss first, loss given up after MAX_TRIES or when the source no longer holds it, session
 * reports, and the callbacks handed up outside the lock in order.
 *
 * Sequence numbers are compared with diff() and kept in range with wrap(); a NACK entry is a
 * first seqno and a mask of the maskBits following ones. Subclasses write and read the packets.
 */
public abstract class LrmpCommon {

    protected static final int NACK_DELAY = 20;       // ms, plus up to NACK_RANGE at random
    protected static final int NACK_RANGE = 100;
    protected static final int REPAIR_WAIT = 400;     // ms to wait for a repair, plus up to 200 at random
    protected static final int MAX_TRIES = 12;        // NACKs for one loss before it is given up
    protected static final int REPAIR_HOLD = 100;     // ms during which a seqno is not repaired again
    protected static final int REPORT_INTERVAL = 1000;
    protected static final int MAX_QUEUE = 32;
    protected static final int MAX_ENTRIES = 32;

    protected LrmpStats stats;
    protected int bandwidth = 64, sendCacheSize = 512;
    protected boolean running;
    protected Random rand = new Random();
    protected int maskBits = 32;

    // send side
    protected Vector dataQ = new Vector();          // items waiting for their turn
    protected Vector repairQ = new Vector();        // Integer seqnos to repair, before data
    protected Hashtable cache = new Hashtable();    // Integer seqno -> sent item
    protected Vector cacheOrder = new Vector();     // seqnos in the cache, oldest first
    protected int cacheBytes;
    protected Hashtable repairTime = new Hashtable(); // Integer seqno -> Long time repaired
    protected long nextSend;                        // pacing, in microseconds
    protected long nextReport, nextTick = Long.MAX_VALUE;

    protected Hashtable sources = new Hashtable();  // key of the subclass -> Member
    protected Vector pending = new Vector();        // packets and events for the handler, in order
    boolean delivering;

    /** receive state of one member */
    protected abstract static class Member {
        public int highest;                 // highest seqno known to exist
        public long nackTime;               // 0: no NACK pending
        public boolean nackSent;            // waiting for a repair rather than to NACK
        public int tries;

        /** next seqno to deliver */
        public abstract int expected();
        public abstract void incExpected();
        /** Integer seqno -> packet, out of order */
        public abstract Hashtable buffer();
        /** the info of a RECEPTION_FAILURE event */
        public abstract Object info();

        public Object remove(int q) {
            return buffer().remove(Integer.valueOf(q));
        }
    }

    /** bandwidth in kbits/s (default 64) */
    public void setBandwidth(int kbps) {
        bandwidth = kbps;
    }

    /** size of the send cache for repairs, in Kbytes (default 512) */
    public void setSendCacheSize(int kbytes) {
        sendCacheSize = kbytes;
    }

    /** packets queued for output */
    public synchronized int getOutQueueSize() {
        return dataQ.size() + repairQ.size();
    }

    /** send item p as data or as a repair; the bytes it takes on the wire. Caller holds the lock */
    protected abstract int transmit(Object p, boolean repair);

    /** seqno of a sent item */
    protected abstract int seqno(Object p);

    /** bytes of a cached item */
    protected abstract int size(Object p);

    protected abstract void sendNack(Member m);

    protected abstract void sendReport();

    /** hand a packet up */
    protected abstract void up(Object p);

    /** hand an event up */
    protected abstract void up(int event, Object info);

    /** once a second from nextTick on */
    protected void tick(long now) {
    }

    protected int diff(int a, int b) {
        return a - b;
    }

    protected int wrap(int q) {
        return q;
    }

    protected int nackDelay() {
        return NACK_DELAY + rand.nextInt(NACK_RANGE);
    }

    protected void startSender(String name) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                timerLoop();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Queue p for paced output, waiting while the queue is full: null, or why it was not queued
     * (idle when not running).
     */
    protected synchronized String queue(Object p, String idle) {
        try {
            while (running && dataQ.size() >= MAX_QUEUE)
                wait();
        } catch (InterruptedException e) {
            return "interrupted";
        }
        if (!running)
            return idle;
        dataQ.addElement(p);
        notifyAll();
        return null;
    }

    /** stop the sender thread; false when not running */
    protected synchronized boolean halt() {
        if (!running)
            return false;
        running = false;
        notifyAll();
        return true;
    }

    /*
     * Implementation (callers hold the lock)
     */

    protected void event(int code, Object info) {
        pending.addElement(new Object[] { Integer.valueOf(code), info });
    }

    protected boolean missing(Member m) {
        return diff(m.highest, m.expected()) >= 0;
    }

    /** false, counted as a duplicate, when seq was delivered or is buffered already */
    protected boolean fresh(Member m, int seq, int len) {
        if (diff(seq, m.expected()) >= 0 && m.buffer().get(Integer.valueOf(seq)) == null)
            return true;
        stats.dupPackets++;
        stats.dupBytes += len;
        return false;
    }

    /** a NACK timer for a new loss */
    protected void schedule(Member m, long now) {
        if (missing(m) && m.nackTime == 0) {
            m.nackTime = now + nackDelay();
            m.nackSent = false;
        }
    }

    /** deliver what follows in order */
    protected void flush(Member m) {
        Object p;
        boolean moved = false;
        while ((p = m.remove(m.expected())) != null) {
            pending.addElement(p);
            m.incExpected();
            moved = true;
        }
        if (moved)
            m.tries = 0;
        if (!missing(m))
            m.nackTime = 0;
    }

    /** seqno of the first buffered packet after a loss, or the one after the highest */
    protected int firstBuffered(Member m) {
        int best = wrap(m.highest + 1);
        for (Enumeration e = m.buffer().keys(); e.hasMoreElements();) {
            int q = ((Integer) e.nextElement()).intValue();
            if (diff(q, best) < 0)
                best = q;
        }
        return best;
    }

    /** give up the data before upto: report the failure and deliver what was buffered */
    protected void lose(Member m, int upto) {
        event(LrmpEventHandler.RECEPTION_FAILURE, m.info());
        while (diff(upto, m.expected()) > 0) {
            Object p = m.remove(m.expected());
            if (p != null)
                pending.addElement(p);
            m.incExpected();
        }
        if (diff(upto, m.highest) > 0)
            m.highest = wrap(upto - 1);
        m.tries = 0;
        flush(m);
    }

    /** a session report of m: next seqno it sends, oldest one it still holds */
    protected void report(Member m, int next, int first, long now) {
        if (diff(wrap(next - 1), m.highest) > 0)
            m.highest = wrap(next - 1);
        if (missing(m) && diff(first, m.expected()) > 0)
            lose(m, first);
        schedule(m, now);
    }

    /** oldest seqno in the send cache, else next */
    protected int oldest(int next) {
        return cacheOrder.isEmpty() ? next : ((Integer) cacheOrder.elementAt(0)).intValue();
    }

    /** a NACK to this member: entries e of first seqno and mask; queue the repairs */
    protected void repair(int[] e, long now) {
        boolean fresh = false, gone = false;
        for (int j = 0; j < e.length; j += 2) {
            for (int i = 0; i <= maskBits; i++) {
                if (i > 0 && (e[j + 1] & (1 << (i - 1))) == 0)
                    continue;
                Integer key = Integer.valueOf(wrap(e[j] + i));
                Long t = (Long) repairTime.get(key);
                if (cache.get(key) == null) {
                    gone = true;
                    continue;
                }
                if (repairQ.contains(key) || (t != null && now - t.longValue() < REPAIR_HOLD))
                    continue;
                repairQ.addElement(key);
                fresh = true;
            }
        }
        if (!fresh)
            stats.dupNack++;
        if (gone)
            nextReport = now;
    }

    /** another member's NACK for a loss of m we are about to NACK: hold ours back */
    protected void holdBack(Member m, int[] e, long now) {
        if (m == null || m.nackTime == 0 || m.nackSent || !missing(m))
            return;
        for (int j = 0; j < e.length; j += 2) {
            int i = diff(m.expected(), e[j]);
            if (i == 0 || (i > 0 && i <= maskBits && (e[j + 1] & (1 << (i - 1))) != 0)) {
                stats.dupNack++;
                m.nackSent = true;
                m.tries++;
                m.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                return;
            }
        }
    }

    /** the losses of m as entries of a first seqno and a mask */
    protected Vector losses(Member m) {
        Vector entries = new Vector();
        int first = 0, mask = 0;
        boolean open = false;
        for (int q = m.expected(), n = 0; diff(q, m.highest) <= 0 && entries.size() < MAX_ENTRIES
                && n < 0x8000; q = wrap(q + 1), n++) {
            if (m.buffer().get(Integer.valueOf(q)) != null)
                continue;
            if (open && diff(q, first) <= maskBits) {
                mask |= 1 << (diff(q, first) - 1);
                continue;
            }
            if (open)
                entries.addElement(new int[] { first, mask });
            first = q;
            mask = 0;
            open = true;
        }
        if (open && entries.size() < MAX_ENTRIES)
            entries.addElement(new int[] { first, mask });
        return entries;
    }

    /** send the next paced packet, repairs first */
    void sendNext() {
        long now = System.currentTimeMillis();
        Object p;
        int len;
        if (!repairQ.isEmpty()) {
            Integer key = (Integer) repairQ.elementAt(0);
            repairQ.removeElementAt(0);
            if ((p = cache.get(key)) == null)
                return;
            len = transmit(p, true);
            repairTime.put(key, Long.valueOf(now));
        } else {
            p = dataQ.elementAt(0);
            dataQ.removeElementAt(0);
            len = transmit(p, false);
            Integer key = Integer.valueOf(seqno(p));
            cache.put(key, p);
            cacheOrder.addElement(key);
            cacheBytes += size(p);
            while (cacheBytes > sendCacheSize * 1024 && cacheOrder.size() > 1) {
                key = (Integer) cacheOrder.elementAt(0);
                cacheOrder.removeElementAt(0);
                cacheBytes -= size(cache.remove(key));
                repairQ.removeElement(key);
                repairTime.remove(key);
            }
            if (dataQ.isEmpty()) // tell the end of a burst soon, for a loss at its tail
                nextReport = Math.min(nextReport, now + 50);
            notifyAll();
        }
        nextSend = Math.max(nextSend, now * 1000) + len * 8000L / Math.max(bandwidth, 1);
    }

    /**
     * Sender thread: pacing, NACK timers, session reports and the tick.
     */
    void timerLoop() {
        while (true) {
            synchronized (this) {
                if (!running)
                    return;
                long now = System.currentTimeMillis();
                long next = Math.min(nextReport, nextTick);
                if (!repairQ.isEmpty() || !dataQ.isEmpty()) {
                    if (nextSend <= now * 1000) {
                        sendNext();
                        continue;
                    }
                    next = Math.min(next, nextSend / 1000 + 1);
                }
                for (Enumeration e = sources.elements(); e.hasMoreElements();) {
                    Member m = (Member) e.nextElement();
                    if (m.nackTime == 0)
                        continue;
                    if (m.nackTime <= now) {
                        if (m.tries >= MAX_TRIES)
                            lose(m, firstBuffered(m));
                        if (missing(m)) {
                            sendNack(m);
                            m.tries++;
                            m.nackSent = true;
                            m.nackTime = now + REPAIR_WAIT + rand.nextInt(200);
                        }
                    }
                    if (m.nackTime != 0)
                        next = Math.min(next, m.nackTime);
                }
                if (nextReport <= now) {
                    sendReport();
                    nextReport = now + REPORT_INTERVAL / 2 + rand.nextInt(REPORT_INTERVAL);
                    next = Math.min(next, nextReport);
                }
                if (nextTick <= now) {
                    tick(now);
                    next = Math.min(next, nextTick);
                }
                if (pending.isEmpty()) {
                    try {
                        wait(Math.max(1, next - now));
                    } catch (InterruptedException e) {
                    }
                }
            }
            deliver();
        }
    }

    /**
     * Callbacks, outside the lock. One thread at a time hands the pending items over, so they
     * keep their order; another thread finding it busy leaves its items to it.
     */
    protected void deliver() {
        synchronized (this) {
            if (delivering)
                return;
            delivering = true;
        }
        while (true) {
            Object o;
            synchronized (this) {
                if (pending.isEmpty()) {
                    delivering = false;
                    return;
                }
                o = pending.elementAt(0);
                pending.removeElementAt(0);
            }
            try {
                if (o instanceof Object[]) {
                    Object[] ev = (Object[]) o;
                    up(((Integer) ev[0]).intValue(), ev[1]);
                } else {
                    up(o);
                }
            } catch (RuntimeException e) {
                Logger.error(this, "handler", e);
            }
        }
    }
}
