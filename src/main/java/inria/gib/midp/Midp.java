package inria.gib.midp;

import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Random;

/**
 * Mobile Information Distribution Protocol (MIDP).
 * Abstract base class implementing MIDP packet handling.
 *
 */
public abstract class Midp {

    public final String Version = "MIDP-1.0";

	protected static final int MidpVersion = 1;
	protected int MTU = 768;

    protected int payload;

    /**
     * MIDP entity information (i.e. "me")
     */
    protected MidpEntity whoami;

    /**
     * Entity manager
     */
	protected MidpEntityManager em;

    /**
     * Construct a MIDP session
     */
	public Midp(int p) {
		payload = p;
        em = new MidpEntityManager();
        whoami = new MidpEntity();
        // The entity ID is random until setEntityID() sets it.
        whoami.ID = new Random().nextInt();
    }
 
    /**
     * Set entity ID
     * 
     * @param	id entity ID
     */
    public void setEntityID (int id) {
        whoami.ID = id;
    }

    /**
     * Get entity ID
     * 
     * @return	entity ID
     */
    public int getEntityID () {
        return whoami.ID;
    }

    /**
     * Get session contact
     * 
     * @return	entity descriptor
     */
    public MidpEntity whoami () {
		return whoami;
	}

	/**
	 * Data received handler (does nothing by default).
	 *
	 */
	protected void processData(byte b[], int offset, int len, InetAddress sender)
	{
	}

	/*
	 *             MIDP 
	 *             Implementation Details
	 */

    /**
     * Parse MIDP data
     * 
     * @param	b data buffer
     * @param	offs data buffer offset
     * @param	len data length
     * @param	sender data sender
     * 
	 * @exception	MidpException parse error
	 */
	public MidpPacket parse(byte b[], int offs, int len, InetAddress sender) throws MidpException {
		
		MidpPacket p = null;
		// The fixed 12-byte header is: byte 0 holds the first flag (0x80), the last flag (0x40)
		// and the version in the low 6 bits. Byte 1 is the type, bytes 2-3 the total length, bytes
		// 4-7 the entity ID, bytes 8-9 the payload, and bytes 10-11 are skipped.
		int offset = offs;

		// validate pkt

		if (len < MidpPacket.FixHeaderLength || offs < 0 || b.length - offs < len)
			throw new MidpException("bad packet length " + len);

		int ver = b[offs] & 0x3F;
		if (ver != MidpVersion)
			throw new MidpException("incorrect version " + ver);

		// parse header

		p = new MidpPacket();

		// flags & type
		p.first = (b[offs] & 0x80) > 0 ? true : false;
		// Both flags come from byte 0, so the offset advances only after the second one is read.
		p.last = (b[offs++] & 0x40) > 0 ? true : false;
		p.type = b[offs++] & 0x00FF;
		// header & data length
		int maxlen = ((b[offs++] & 0x00FF) << 8) | (b[offs++] & 0x00FF);
		// The encoded length covers header, attributes and data. It must fit in the received bytes
		// and cover at least the header.
		if (maxlen > len || maxlen < MidpPacket.FixHeaderLength)
			throw new MidpException("bad packet length " + maxlen + "/" + len);
		// entity ID
		int id = Utilities.byteToInt(b, offs);
		offs += 4;
		// lookup entity
		p.source = em.lookup(id, sender);
		// Packets whose ID and sender the entity manager does not resolve are rejected.
		if (p.source == null)
			throw new MidpException("bad id " + id + "/" + sender.getHostName());
		p.source.lastTimeHeard = System.currentTimeMillis();
		// payload
		p.payload = (b[offs++] & 0xFF) << 8;
		p.payload |= (b[offs++] & 0x00FF);
		// Skips header bytes 10-11.
		offs += 2;
		// Each subclass decides which payload values it accepts.
		if (acceptPayload(p.payload) == false)
			throw new MidpException("bad payload " + p.payload);
		// parse attributes, within the encoded length past the header
		p.options = MidpAttributeList.parseBuffer(b, offs, maxlen - (offs - offset));
		// setup data
		offs += p.options.encodedLength(true);
		p.data = b;
		p.offset = offs;
		// Data is whatever follows the attributes within the encoded length. For example, length
		// 100 with a 12-byte header and 20 bytes of attributes gives 68 data bytes.
		p.datalen = maxlen - (offs - offset);
		// A packet must carry at least one attribute or some data.
		if (p.options == null || p.options.size() == 0)
			if (p.datalen <= 0)
				throw new MidpException("bad attributes for type " + p.type);
		return p;
	}

	/**
	 * Abstract: MIDP filter for incoming messages.
	 *
	 */
	protected abstract boolean acceptPayload(int p);

	/**
	 * MIDP packet processing.
	 *
	 */
	protected void processPacket(MidpPacket p) {
	  	// Types 1 to 4 are dispatched. Any other type is ignored.
	  	switch (p.type) {
			case MidpPacket.IndexPacket:
				processIndex(p.options, p.source);
				return;
			case MidpPacket.PollPacket:
				processPolling(p.options, p.source);
				return;
			case MidpPacket.FetchPacket:
				processFetch(p.options, p.source);
				return;
			case MidpPacket.DataPacket:
				processDataPacket(p, p.source);
				return;
			default:
				return;
		}
	}

	/**
	 * Abstract: process Index.
	 *
	 */
	protected abstract void processIndex(MidpAttributeList al, MidpEntity src);

	/**
	 * Abstract: process Fetch.
	 *
	 */
	protected abstract void processFetch(MidpAttributeList al, MidpEntity src);

	/**
	 * Abstract: process Polling.
	 *
	 */
	protected abstract void processPolling(MidpAttributeList al, MidpEntity src);

	/**
	 * Abstract: process Data.
	 *
	 */
	protected abstract void processDataPacket(MidpPacket p, MidpEntity src);

	/**
	 * Abstract: send a MIDP packet.
	 *
	 */
	protected abstract void sendPacket(MidpPacket p) throws MidpException;

}
