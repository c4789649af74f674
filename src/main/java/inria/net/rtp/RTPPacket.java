/*
 * Holds one RTP data packet whose data array carries the 12-byte header followed by the payload;
 * format writes that header in place.
 */
package inria.net.rtp;

import inria.util.Utilities;

public
class RTPPacket {
    public RTPSender	source;
    public boolean 	ext = false;
    public boolean 	marker = false;
    public int		timestamp;
    
    public int		payload;
    /* data array actually contains RTP header + data */
    public byte		data[];  
    public int		offset;
    public int		datalen;
    public int		seqno;
    private boolean	formatted;
    public long 	timeSent;
    public int		numSent;


    /**
     * Writes the header only once per packet, guarded by formatted, so a resend keeps its first
     * sequence number; source must be set and the payload must start at index 12.
     */
    public void format(int seqno) {
	if (formatted)
	    return;
	formatted = true;
	this.seqno = seqno;

	if (ext)
	    data[0] = (byte) 0x90;
	else
	    data[0] = (byte) 0x80;
	if (marker)
	    data[1] = (byte) (payload | 0x80);
	else
	    data[1] = (byte) payload;
	data[2] = (byte) ((seqno >> 8) & 0xff);
	data[3] = (byte) (seqno & 0xff);

	Utilities.intToByte(timestamp, data, 4);
	/* skip CC fields */
	Utilities.intToByte(source.ssrc, data, 8);

	/* profile defined extension field skipped */

	/* padding */
	int padding = (4 - (datalen % 4));
	// Pads the payload to a multiple of four, with the last pad byte holding the count, e.g.
	// datalen 10 gives padding 2, datalen 12 and data[23] = 2; datalen grows, so length() includes
	// the padding.
	if (padding != 4) {
	    for (int i = datalen + 12; i < (datalen + 12 + padding - 1); i++)
		data[i] = 0x0;
	    data[0] |= (byte) 0x20;
	    datalen += padding;
	    data[datalen + 11] = (byte) padding;
	}
    }

    public int datalen() {
	return datalen;
    }

    public int length() {
	return (datalen + 12); /* 12 for header */
    }

    public int numSent() {
	return numSent;
    }

}
