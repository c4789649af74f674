/*
 * Extends a session member with reception state for a source that sends data. It keeps counters
 * for packets, bytes, frames and runts, and tracks sequence numbers through startseq, maxseq,
 * expected and cycles. It also holds the last data time and the payload type seen. RTP.parse feeds
 * these counters as packets arrive, and RTPSourceManager reads the data time to move the sender
 * between Sending, Active and Gone.
 */
package inria.net.rtp;

import java.net.InetAddress;
import java.util.Hashtable;

public
class RTPSender extends RTPSource {
    
    protected long lt_data;
    protected int cycles;
    protected int startseq, maxseq;
    protected int expected, packets, duplicated, repairs, misordered;
    protected int runts, frames;
    protected int bytes, rate;
    protected Hashtable rcvCache;
    protected long sr_ntp, sr_lt;
    protected int sr_packets, sr_bytes;

    /**
     * Stays -1 until a packet's payload type is recorded.
     */
    protected int payload = -1;
    protected boolean mute = false;

    protected int lpackets;
    protected int labs_lost;
    protected int lmax_seqno;
    
    
    /**
     * SDES must be allocated before reset, since the inherited no-argument constructor leaves it
     * unset and RTPSource.reset writes into it; rcvCache likewise must exist before reset clears
     * it.
     */
    public RTPSender(int csrc, int ssrc, InetAddress from) {
	this.csrc = csrc;
	this.ssrc = ssrc;
	addr = from;
	status = Active;
	SDES = new String[RTCP_SDES_NB + 1];
	rcvCache = new Hashtable();
	reset();
    }
    
    /**
     * Promotes an existing RTPSource, keeping its identity, status and control statistics while
     * every reception counter starts at its default and payload at -1.
     */
    protected RTPSender(RTPSource source) {
	super(source);
	rcvCache = new Hashtable();
    }
    
    protected void reset() {
	lt_data = 0;
	
	cycles = 0;
	startseq = maxseq = expected = 0;
	packets = 0;
	duplicated = repairs = misordered = runts = 0;
	frames = 0;
	bytes = 0;
	rate = 0;
	
	sr_ntp = 0;
	sr_lt = 0;
	sr_packets = sr_bytes = 0;

	lpackets = 0;
	labs_lost = 0;
	lmax_seqno = 0;

	mute = false;
	rcvCache.clear();
	super.reset();
    }
    
    public long timeForData() { return lt_data; }
    public int cycles() { return cycles; }
    public int startseq() { return startseq; }
    public int highestSeqnoGot() { return maxseq; }
    public int packets() { return packets; }
    public int duplicates() { return duplicated; }
    public int repairs() { return repairs; }
    public int runts() { return runts; }
    public int frames() { return frames; }
    public int bytes() { return bytes; }
    public int rate() { return rate; }
    public int misordered() { return misordered; }
    public int expected() { return expected; }
    public Hashtable rcvCache() { return rcvCache; }
    public boolean mute() { return mute; }
    
    public void timeForData(long val) { lt_data = val; }
    public void highestSeqnoGot(int val) { maxseq = val; }

    public void incPackets() { packets++; }
    public void incDuplicated() { duplicated++; }
    public void incRepairs() { repairs++; }
    public void incRunts() { runts++; }
    public void incFrames() { frames++; }
    public void incBytes(int n) { bytes += n; }
    public void incMisordered() { misordered++; }
    /**
     * Counts expected packets modulo 65536 and carries into cycles, e.g. 65535 plus one leaves
     * expected at 0 with cycles incremented.
     */
    public void incExpected() { 
	expected++;
	if (expected % 0x10000 == 0) {
	    cycles++;
	    expected = 0;
	}
    }
    
    public void clearCache() { rcvCache.clear(); }

    public void rate(int val) { rate = val; }

    /**
     * Masks to 16 bits and starts the start, expected and highest-seen numbers at the first
     * received sequence number.
     */
    public void initSender(int seqno) {
	seqno &= 0xffff;
	startseq = seqno;
	expected = seqno;
	maxseq = seqno;
	lmax_seqno = seqno;
	cycles = 0;
    }
    

    /**
     * The last time heard is the later of the control and data times.
     */
    public long getLastTimeHeard() {
	return (lt_ctrl > lt_data) ? lt_ctrl : lt_data;
    }

    public int getPayload() { return payload; }
}
