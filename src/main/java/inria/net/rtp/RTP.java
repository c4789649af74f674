/*
 * Sends and receives RTP data packets on top of RTPCommon. send stamps the local participant's
 * counters and the next sequence number into a packet, then passes its bytes to the inherited
 * send. parse checks an incoming datagram's fixed header and resolves its SSRC and CSRCs to
 * RTPSender entries through the source manager. It then strips padding and gives the packet to the
 * event handler. Each public constructor first runs the protected one, which requires a handler
 * and seeds the sequence number, then resolves the destination and calls setup; the TTL variants
 * apply setTTL after setup.
 */
package inria.net.rtp;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public
class RTP extends RTPCommon {
	
     /**
      * Next outgoing sequence number; starts at a random value in 1..65535 and grows by one per
      * send without masking, so only its low 16 bits reach the wire through format.
      */
     protected int out_seq;
 
     public RTP(String dest, int port, int ttl, RTPEventHandler handler)
 	throws RTPException {
 	this(dest, port, handler);
 	setTTL(ttl);
     }
 
     public RTP(String dest, int port, RTPEventHandler handler)
 	throws RTPException {
 	this(handler);
 	InetAddress destaddr;
 	try {
 	    // A host name that cannot be resolved surfaces as an RTPException carrying the lookup
 	    // error's text.
 	    destaddr = InetAddress.getByName(dest);
 	} catch (UnknownHostException e) {
 	    throw new RTPException(e.toString());
 	}
 	setup(destaddr, port);
     }
 
     public RTP(InetAddress dest, int port, int ttl, RTPEventHandler handler)
 	throws RTPException {
 	this(dest, port, handler);
 	setTTL(ttl);
     }
 
     public RTP(InetAddress dest, int port, RTPEventHandler handler)
 	throws RTPException {
 	this(handler);
 	setup(dest, port);
     }
 	
     /**
      * Forces an even port by rounding odd ones down, e.g. 5005 becomes 5004, before initializing
      * the transport; I/O failures are rethrown as RTPException.
      */
     protected void setup(InetAddress dest, int port) throws RTPException {
 	/* RTP port *must* be even */
 
 	if ((port % 2) != 0)
 	    --port;
 	try {
 	    super.initialize(dest, port);
 	} catch (IOException e) {
 	    throw new RTPException(e.toString());
 	}
     }
 
     protected RTP(RTPEventHandler h) throws RTPException {	
 	if (h == null)
 	    throw new RTPException("null event handler");
 
 	handler = h;
 	// Repeats until the masked random value is nonzero, because & 0xffff alone can yield 0.
 	while (out_seq <= 0)
 	    out_seq = (new Random()).nextInt() & 0xffff;
     }
 
     /*
      * main interface point
      */
     public void send(RTPPacket p) {
 	// Local counters are updated before formatting; format assigns out_seq only on a packet's
 	// first send, but out_seq still advances on every call.
 	whoami.timeForData(System.currentTimeMillis());
 	whoami.incPackets();
 	whoami.incBytes(p.datalen());
 	p.source = whoami;
 	p.format(out_seq);
 	++out_seq;
 	send(p.data, p.length(), ttl);
     }
 
     public int nextSendSeqno() {
 	return out_seq;
     }
 
 
     protected void parse(byte[] buf, int len, InetAddress from) {
 	RTPPacket p = null;
 	/* parse header */
 	int offset = 0;
 	// Version is the top two bits of the first byte; only version 2 is accepted, and this check
 	// runs before the 12-byte minimum check.
 	int bytevalue = (buf[offset] & 0xff);
 	int version = bytevalue >> 6;
 	if (version != 2) {
 	    ++badversion;
 	    if (Logger.debug)
 		Logger.debug(this ,"bad version ("+version+") "+from.getHostName());
 	    return;
 	}
 	if (len < 12) {
 	    ++runts;
 	    if (Logger.debug)
 		Logger.debug(this,"packet too short ("+len+")");
 	    return;
 	}
 	++offset;
 	// The second byte holds the marker in its top bit and the payload type in the low seven; the
 	// 16-bit sequence number and 32-bit timestamp that follow are skipped here and decoded later,
 	// so the SSRC is read at offset 8 and offset ends at 12.
 	bytevalue = buf[offset] & 0xff;
 	int payload = (bytevalue & 0x7f);
 	offset += 3;
 	/* skip sequence number and timestamp */
 	offset += 4;
 	int ssrc = Utilities.byteToInt(buf, offset);
 	offset += 4;
 
 	// Drops our own looped-back packets, matched by both SSRC and address, unless loopback is
 	// enabled.
 	if (!loopback && whoami.ssrc == ssrc && whoami.addr.equals(from))
 	    return; /* loopback, not another application of this type */
 
 	if (!handler.acceptPayload(payload)) {
 	    if (Logger.debug)
 		Logger.debug(this ,"bad payload type ("+payload+")");
 	    bad_pt++;
 	    // A rejected payload is still recorded against a sender entry for the source address, with
 	    // its time and type, but nothing is delivered.
 	    RTPSender sender_bad_pt = sm.lookupBadSender(ssrc, ssrc, from);
 	    sender_bad_pt.lt_data = System.currentTimeMillis();
 	    sender_bad_pt.payload = payload;
 	    return;
 	}
 
 	RTPSender sender = sm.lookupSender(ssrc, ssrc, from);
 	
 	if (sender == null) {
 	    Logger.error(this, "data from unknown source");
 	    return;
 	}
 	
 	// A startseq of zero is taken below to mean nothing was received yet, so the first packet's
 	// sequence number initializes the sender.
 	p = new RTPPacket();
 	p.payload = payload;
 	p.ext = ((buf[0] & 0x10) > 0);
 	p.marker = ((buf[1] & 0x80) > 0);
 	p.seqno = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
 	p.timestamp = Utilities.byteToInt(buf, 4);
 	p.source = sender;
 	
 	//check padding
 	boolean padding = ((buf[0] & 0x20) > 0);
 	
 	/* Was this a sender's first packet ?
 	   if so, initialize */
 	if (sender.startseq() == 0)
 	    sender.initSender(p.seqno);
 	
 	/* look for CSRCs */
 	int n_csrcs = (buf[0] & 0xf);
 	// The CSRC count is the low four bits of the first byte and each CSRC takes four bytes after
 	// the fixed header, e.g. two CSRCs need len of at least 20.
 	if (offset + (n_csrcs << 2) > len) {
 	    sender.incRunts();
 	    return;
 	}
 	if (n_csrcs > 0) {
 	    while (--n_csrcs >= 0) {
 		int ssrc_csrc = Utilities.byteToInt(buf, offset);
 		offset += 4;
 		// Each contributing source is looked up with the packet's SSRC as its ssrc and only has
 		// its data time refreshed.
 		RTPSender csrc_sender = sm.lookupSender(ssrc_csrc, ssrc, from);
 		if (csrc_sender != null)
 		    csrc_sender.lt_data = System.currentTimeMillis();
 	    }
 	}
	
 	sender.lt_data = System.currentTimeMillis();
 	int data_length = len - offset;
 	if (data_length < 0) {
 	    sender.incRunts();
 	    return;
 	}
 	
 	// The packet shares the receive buffer rather than copying it; offset points past the header
 	// and CSRCs.
 	p.data = buf;
 	p.offset = offset;
 	p.datalen = data_length;
 	if (padding) {
 	    // With the padding bit set, the last byte gives the pad count, e.g. len 100, offset 12 and
 	    // last byte 4 give datalen 84; a count larger than the data counts as a runt.
 	    int padlen = (p.data[len - 1] & 0xff);
 	    if (padlen > data_length) {
 		sender.incRunts();
 		return;
 	    }
 	    p.datalen -= padlen;
 	}
 	if (p.marker)
 	    sender.incFrames();
 	sender.incPackets();
 	sender.incBytes(p.datalen);
 	sender.payload = payload;
 	p.source = sender;
 	if (Logger.debug)
 	    Logger.debug(this, "received cur/exp="+p.seqno+"/"+sender.expected()+" len="+len);
 	
  	// A jump of more than 3000 either way from the highest number seen raises SEQUENCE_ERROR and
  	// drops the packet, after the sender's counters were already updated.
  	int diff = diff16(p.seqno, (sender.highestSeqnoGot()));
  	if (diff > 3000 || diff < -3000) {
  	    Logger.error(this, "out of range, received=" + p.seqno + " last=" + sender.highestSeqnoGot() + " diff=" + diff);
  	    handler.ctrlproc(RTPEventHandler.SEQUENCE_ERROR, sender);
  	    return;
  	}
 	
 	// Muted senders are still counted but their data is not delivered.
 	if (!sender.mute()) {
 	    handler.dataproc(p);
 	}
	
 	// The highest sequence number only advances for newer packets, so late ones never move it
 	// back.
 	if (diff > 0)
  	    sender.highestSeqnoGot(p.seqno);
     }
 }
