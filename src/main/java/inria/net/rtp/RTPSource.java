/*
 * Represents one session member known from control or data traffic: its identifiers, address,
 * status, SDES items and reception-quality figures. Status is one of Active, BeingLost, Gone or
 * Sending and is set by RTPSourceManager. SDES items are stored by item number in a nine-slot
 * array. Slot 1 is the CNAME, which reset defaults to unknown@ followed by the host name.
 */
package inria.net.rtp;

import java.net.InetAddress;

public
class RTPSource {

    public static final int Active = 1;
    public static final int BeingLost = 2;
    public static final int Gone = 3;
    public static final int Sending = 4;
    public static final int RTCP_SDES_NB = 8;

    protected int csrc;
    protected int ssrc;
    protected InetAddress addr;

    protected int badsessver;
    protected int badsdes;
    protected int badbye;

    protected long lt_ctrl;
    protected int status = Active;
    /**
     * Indexed by SDES item number 1..RTCP_SDES_NB; slot 0 is not read by any getter.
     */
    protected String SDES[];
    
    protected int roundtrip;
    protected int NACKs;
    protected int absLost;
    protected double fracLost;
    protected int ehsr;
    protected int jitter;

    /**
     * Copies identity, status and statistics; SDES is assigned by reference, so both objects share
     * one item array.
     */
    protected RTPSource(RTPSource source) {
	csrc = source.csrc;
	ssrc = source.ssrc;
	addr = source.addr;
	
	badsessver = source.badsessver;
	badsdes = source.badsdes;
	badbye = source.badbye;
	
	lt_ctrl = source.lt_ctrl;
	status = source.status;

	roundtrip = source.roundtrip;
	NACKs = source.NACKs;
	absLost = source.absLost;
	fracLost = source.fracLost;
	ehsr = source.ehsr;
	jitter = source.jitter;

	SDES = source.SDES;
    }

    /**
     * Allocates SDES before reset, which fills it, and marks the source as heard from now.
     */
    RTPSource(int csrc, int ssrc, InetAddress addr) {
	this.csrc = csrc;
	this.ssrc = ssrc;
	this.addr = addr;
	SDES = new String[RTCP_SDES_NB + 1];
	reset();
	lt_ctrl = System.currentTimeMillis();
    }

    /**
     * Leaves every field at its default, so a subclass using it must allocate SDES before calling
     * reset.
     */
    RTPSource() {
    }

    public int getID() { return csrc; }
    public InetAddress getAddress() { return addr; }
    public String getCName() { return SDES[1]; }
    public String getName() { return SDES[2]; }
    public String getEmail() { return SDES[3]; }
    public String getTool() { return SDES[6]; }
    public String getLocation() { return SDES[5]; }
    public String getNote() { return SDES[7]; }

    /**
     * Formats as the identifier in hex, a slash and the host name.
     */
    public String toString() {
	return Integer.toHexString(csrc) + "/" + addr.getHostName();
    }

    public int getRoundTrip() { return roundtrip; }

    public double getLossRate() { return fracLost; }
    public int getTotalLost() { return absLost; }
    public int getEHSR() { return ehsr; }
    public int getJitter() { return jitter; }
    
    public long getLastTimeHeard() { return lt_ctrl; }
    public int getStatus() { return status; }

    public int getNACKs() { return NACKs; }
    public void incNACKs() { ++NACKs; }

    /**
     * Non-positive values are ignored, keeping the previous round trip.
     */
    public void setRoundTrip(int val) { 
	if (val > 0)
	    roundtrip = val; 
    }

    public void setTool(String s) { SDES[6] = s; }
    
    protected void reset() {
	badsessver = 0;
	badsdes = 0;
	badbye = 0;
	roundtrip = 0;
	NACKs = 0;
	absLost = 0;
	fracLost = 0;
	ehsr = 0;
	jitter = 0;
	for (int i = 0; i <= RTCP_SDES_NB; i++)
	    SDES[i] = null;
	SDES[1] = "unknown@" + addr.getHostName();
    }

    /**
     * Returns true only when the value is non-null and differs from the stored one, so callers can
     * report just new or changed items; null leaves the slot untouched.
     */
    protected boolean sdes(int itemid, String val) {
	if (val == null)
	    return false;
	if (SDES[itemid] != null && SDES[itemid].equals(val))
	    return false; // don't report back SDES items we already got
	SDES[itemid] = new String(val);
	return true;
    }

    protected String sdes(int itemid) {
	return SDES[itemid];
    }

}
