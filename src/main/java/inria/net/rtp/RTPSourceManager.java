/*
 * Keeps the session membership table, keyed by CSRC, and decides how an incoming identifier and
 * address map to an entry. lookup resolves or creates plain sources, lookupSender promotes them to
 * RTPSender, lookupBadSender tracks senders of rejected payloads, and demux only matches existing
 * entries. Each call to checkSources ages members through BeingLost and Gone using timeouts
 * derived from the report delay. Membership and status changes OR an RTPEventHandler flag into the
 * changed mask, which accumulates until resetChangeFlag clears it.
 */
package inria.net.rtp;

import inria.util.Logger;
import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public
class RTPSourceManager {
     
    /**
     * Maps an Integer CSRC to its RTPSource or RTPSender.
     */
    private Hashtable sources;
    private boolean keep_sites = true;
    private int changed;
    private RTPSender whoami;
     
    /**
     * Defaults of 30000 ms and four times that; checkSources replaces both from its delaySR
     * argument.
     */
    int lostTime = 30000,
	goneTime = (lostTime << 2);
    private long lastCheckTime;
     
    RTPEventHandler handler;
    
    RTPSourceManager() {
	sources = new Hashtable();
	int ssrc = allocateSSRC();
 	// The local participant gets one random value as both csrc and ssrc and is in the table from
 	// the start.
 	whoami = new RTPSender(ssrc, ssrc, Utilities.getLocalHost());
 	add(whoami);
    }
     
    public void setEventHandler(RTPEventHandler handler) {
	this.handler = handler;
    }

    private int allocateSSRC() {
 	return (new Random()).nextInt();
    }
     
    /**
     * Counts every entry not marked Gone, the local participant included.
     */
    public int getNumberOfAttendees() {
	RTPSource source;
	int n = 0;
	for (Enumeration e = sources.elements(); e.hasMoreElements();) {
	    source = (RTPSource) e.nextElement();
	    if (source.status != RTPSource.Gone)
		n++;
	}
	return n;
    }
     
    public RTPSource get(int csrc) {
 	return (RTPSource) sources.get(new Integer(csrc));
    }

    public Enumeration sources() {
	return sources.elements();
    }

    /**
     * Reuses the first RTPSender found for the address whatever its identifier; otherwise creates
     * one, rerolling csrc at random until it is not already a key, so the new entry never replaces
     * an existing member.
     */
    public RTPSender lookupBadSender(int csrc, int ssrc, InetAddress from) {
 	RTPSender sender = null;
 	boolean found = false;
 	RTPSource s;
 	Enumeration e = sources.elements();

 	while (e.hasMoreElements()) {
 	    s = (RTPSource) e.nextElement();
 	    if (s instanceof RTPSender && s.addr.equals(from)) {
		found = true;
		sender = (RTPSender) s;
		break;
 	    }
 	}

 	if (!found) {
 	    while (get(csrc) != null)
 		csrc = allocateSSRC();
 	    sender = new RTPSender(csrc, ssrc, from);
 	    add(sender);
 	}

	return sender;
    }



     /**
      * An existing plain RTPSource is replaced by an RTPSender copy under the same key, removed
      * and re-added so the changed mask records it; otherwise a new sender is created and added.
      */
     public RTPSender lookupSender(int csrc, int ssrc, InetAddress from) {
  	RTPSender sender;
  	RTPSource s = lookup(csrc, ssrc, from);

  	if (s != null) {
  	    if (s instanceof RTPSender)
		return (RTPSender) s;
  	    else {
		sender = new RTPSender(s);
		remove(s);
	    }
  	} else {
  	    sender = new RTPSender(csrc, ssrc, from);
 	}
  	add(sender);

  	return sender;
     }
    
    public RTPSource lookup(int csrc, int ssrc, InetAddress from) {
  	RTPSource s = (RTPSource) sources.get(new Integer(csrc));
  	if (s != null) {
  	    // The same identifier from another address is refused while its holder is still live,
  	    // meaning not Gone and heard within lostTime; otherwise the entry moves to the new
  	    // address.
  	    if (!s.addr.equals(from)) {
  		if ((s.status != RTPSource.Gone) && (System.currentTimeMillis() - s.getLastTimeHeard() < lostTime))
  		    return null;
		s.addr = from;
  		s.status = RTPSource.Active;
		changed |= RTPEventHandler.MEMBERSHIP_CHANGE;
  	    }
  	    else if (s.status == RTPSource.Gone) {
  		// A Gone member heard again from its own address restarts with cleared statistics.
  		s.reset();
		s.status = RTPSource.Active;
		changed |= RTPEventHandler.MEMBER_STATUS_CHANGE;
	    }
  	    return s;
  	} else {
  	    s = null;
  	    // For an entry keyed by its own SSRC, a stale entry from the same address is reused before
  	    // a new one is created.
  	    if (csrc == ssrc) {
		s = lookup_duplicate(csrc, from);
  	    }
  	    if (s == null) {
		s = new RTPSource(csrc, ssrc, from);
		Logger.trace(this, "new " + s);
 		add(s);
 	    }
 	    else
		Logger.trace(this, "duplicate " + s);
	}
  	return s;
    }

    /**
     * Takes the first entry other than whoami from the address that is Gone or silent for at least
     * lostTime; among several candidates, Hashtable enumeration order decides.
     */
    private RTPSource lookup_duplicate(int ssrc, InetAddress from) {
 	Enumeration e = sources.elements();
	RTPSource s = null, res = null;
 	while(e.hasMoreElements()) {
	    s = (RTPSource) e.nextElement(); 
	    if ((s != whoami) && s.addr.equals(from) && 
		((s.status == RTPSource.Gone) || 
		 ((System.currentTimeMillis() - s.getLastTimeHeard()) >= lostTime))) {
		res = s;
		break;
	    }
 	}
 	if (res != null) {
 	    // Removed before its csrc changes, since remove finds it by csrc, then re-added under the
 	    // new key and reset.
 	    remove(res);
 	    res.ssrc = ssrc;
 	    res.csrc = ssrc;
 	    add(res);
 	    res.reset();
	    res.status = RTPSource.Active;
 	}
	return res;
    }
     
    /**
     * Returns the entry only if both identifier and address match, never creating or updating one.
     */
    public RTPSource demux(int csrc, InetAddress from) {
 	RTPSource s = (RTPSource) sources.get(new Integer(csrc));

 	if (s == null)
 	    return null;

 	if (!s.addr.equals(from))
 	    return null;

 	return s;
    }
     
    protected void add(RTPSource s) {
 	sources.put(new Integer(s.csrc), s);
 	changed |= RTPEventHandler.MEMBERSHIP_CHANGE;
    }

    
     
    /**
     * Removing whoami does nothing, so the local entry stays in the table.
     */
    protected void remove(RTPSource s) {
	if (s != whoami) {
	    sources.remove(new Integer(s.csrc));
 	    changed |= RTPEventHandler.MEMBERSHIP_CHANGE;
 	}
    }
     
     
     public void checkSources(int delaySR) {
	long ms = System.currentTimeMillis();
	// Timeouts scale with the report delay, e.g. delaySR 5000 gives lostTime 40000 and goneTime
	// 160000 ms.
	lostTime = delaySR << 3;
	goneTime = (lostTime << 2);
 	RTPSource s;
 	Enumeration e = sources.elements();
 	while(e.hasMoreElements()) {
 	    s = (RTPSource) e.nextElement();
 	    if (s.status == RTPSource.Gone)
 		continue;
 	    // Silence past goneTime ends membership and past lostTime marks BeingLost; otherwise a
 	    // sender is Sending if it sent data within 4000 ms, else Active with rate 0, and other
 	    // sources are Active.
 	    long delay = ms - s.getLastTimeHeard();
 	    if (delay >= goneTime) {
		gone(s);
	    } 
 	    else if (delay >= lostTime) {
 		if (s.status != RTPSource.BeingLost) {
 		    s.status = RTPSource.BeingLost;
 		    changed |= RTPEventHandler.MEMBER_STATUS_CHANGE;
 		}
 	    }
 	    else {
 		if (s instanceof RTPSender) {
 		    RTPSender sender = (RTPSender) s;
 		    if (ms - sender.timeForData() > 4000L) { // 4 seconds
			if (sender.status != RTPSource.Active) {
 			    sender.status = RTPSource.Active;
 			    changed |= RTPEventHandler.MEMBER_STATUS_CHANGE;
 			}
			sender.rate(0);
 		    }
 		    else {
 			if (sender.status != RTPSource.Sending) {
 			    sender.status = RTPSource.Sending;
 			    changed |= RTPEventHandler.MEMBER_STATUS_CHANGE;
 			}
 		    }
 		}
 		else if (s.status != RTPSource.Active) {
 		    s.status = RTPSource.Active;
 		    changed |= RTPEventHandler.MEMBER_STATUS_CHANGE;
 		}
 	    }
 	}
	lastCheckTime = ms;
    }

    /**
     * With keep_sites set, the entry stays in the table marked Gone so lookup can revive it later;
     * senders also lose their rate and cache, and SENDER_LOST goes to the handler when one is set.
     */
    public void gone(RTPSource s) {
	if (!keep_sites)
	    remove(s);
	else {
	    s.status = RTPSource.Gone;
	    if (s instanceof RTPSender) {
		RTPSender sender = (RTPSender) s;
		sender.rate(0);
		sender.clearCache();
		if (handler != null)
		    handler.ctrlproc(RTPEventHandler.SENDER_LOST, s);
	    }
	    changed |= RTPEventHandler.MEMBERSHIP_CHANGE;
	}
    }
     
     
     /**
      * Empties the table, whoami included.
      */
     public void clear() {
 	sources.clear();
     }
     
    public void dump() {
	RTPSource it;
	for (Enumeration e = sources.elements();
		e.hasMoreElements();) {
	    it = (RTPSource) e.nextElement();
	    System.out.println(it.toString());
	}
    }

    public int changed() { return changed; }
     
    /**
     * ORs flags into the mask; only resetChangeFlag clears it.
     */
    public void changed(int mask) { changed |= mask; }
    
    public void resetChangeFlag() {
	changed = 0;
    }

    public RTPSender whoami() { return whoami; }
    
}
