package inria.gib.midp;

import inria.util.Utilities;

/**
 *
 * A packet to be exchanged between two Midp machines.
 *
 * The fields of the MIDP packet header are defined as follows:
 *
 * Length (16 bits)			length of the MIDP header including sender identifier and
 * 								attributes, plus the data length.
 *
 * Flags (1 byte)			  1 bit		First packet
 *		    				1 bit 		Last packet
 *
 * Type (1 byte)			Type of MIDP packet.
 *
 *	Sender ID (4 bytes)		Identifier of the MIDP entity.
 *
 * Payload size (2 bytes)	Payload identifier.
 *
 * Reserved (2 bytes)
 *
 * Attributes 						list of attributes and values associated with a MIDP packet.
 *
 *      0							16							            32
 *      |______________|______________|______________|______________|
 *      |    length    	| flags   type |             id             |
 *      |______________|______________|______________|______________|
 *      |       id     |  payload_sz  |   reserved   |___________ |
 *      |__ _____ _____|______________|______________|______________|
 *      |              attr1          |            attr2           |
 *      |__ _____ _____|______________|__ _____ _____|______________|
 *      |        ....                 |          valn               |
 *      |__ _____ _____|______________|__ _____ _____|______________|
 */
public class MidpPacket
{

/**
 * Packet types
 */
public static final int IndexPacket = 1;
public static final int PollPacket = 2;
public static final int FetchPacket = 3;
public static final int DataPacket = 4;
public static final int AckPacket = 5;
public static final int MetaIndexPacket = 6;

/**
 * The length in bytes of the header fixed fields
 */
protected static final int FixHeaderLength = 12;

public int type;

/**
 *
 * The source entity.
 * In a sent packet it represents the local entity.
 * In a received packet it represents the originator
 * of the message.
 */
public MidpEntity source;
public MidpAttributeList options;
public boolean first;
public boolean last;

/*
 * 16-bit payload field of the header.
 */
public int payload;

/**
 *
 * The buffer where the data is stored.
 */
public byte[] data;

/**
 *
 * Offset of the data in the buffer.
 */
public int offset;

/**
 *
 * Length of the data in the buffer.
 */
public int datalen;


public int getHeaderLength()
{
	// 12 fixed bytes plus the unwrapped attributes; empty options give 12 + 2 = 14.
	return FixHeaderLength + options.encodedLength();
}

public int getTotalLength()
{
	return getHeaderLength() + getDataLength();
}

public int getDataLength()
{
	return datalen;
}

public byte[] getDataBuffer()
{
	return data;
}

public int getOffset()
{
	return offset;
}

/**
 *
 * Formats a packet buffer.
 */
public int format(byte[] buff, int offset) throws MidpException
{
	int start = offset;

	if (options == null)
		throw new MidpException("null attributes");

	/*
	 * Not necessarily an error.
	 * XXX 0xFFFF is the maximum value for payload!
	 */
	if (options.encodedLength(true) > buff.length - offset - FixHeaderLength)
		throw new MidpException("attribute length too long");

	/*
	 * Format "flags"
	 */
	buff[offset] = Midp.MidpVersion;
	// The flags byte starts as the version; first sets 0x80 and last sets 0x40.
	if (first)
		buff[offset] |= (byte) 0x80;
	if (last) 
		buff[offset] |= (byte) 0x40;

	/*
	 * Format "type"
	 */
	buff[offset+1] = (byte) type;
	// Skips the two length bytes after flags and type; they are written once the total is known.
	offset += 4;

	/*
	 * Format "source ID" 
	 */
	Utilities.intToByte(source.getID(), buff, offset);
	offset += 4;

	/*
	 * Format "payload"
	 */
	buff[offset++] = (byte) ((payload >> 8) & 0xFF);
	buff[offset++] = (byte) (payload & 0xFF);
	// The two reserved bytes keep whatever buff already held.
	offset += 2;

	/*
	 * Format "attributes"; offset becomes the total length
	 */
	offset += options.encode(true, buff, offset)-start+datalen;

	/*
	 * Format the length inside the header
	 */
	buff[start+2] = (byte) ((offset >> 8) & 0xFF);
	buff[start+3] = (byte) (offset & 0xFF);

	// Returns the total length, 12 + attribute bytes + datalen (for example 12 + 20 + 100 = 132),
	// not a buffer position. The data bytes themselves are not copied here.
	return offset;
}
}
