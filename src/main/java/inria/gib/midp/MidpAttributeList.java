package inria.gib.midp;

import inria.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *
 * Lists MIDP attributes.
 *
 *
 * Format of an encoded list
 *
 * Same format of an encoded attribute:
 *
 *			[type]		[ID]				[payload length						  ]
 *
 *    	|___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|.......|___|___|
 *      |___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|___|.......|___|___|
 *
 * Two bytes indicate the whole payload length, that is len(MIDP atts)
 */
public class MidpAttributeList implements Cloneable
{

/**
 * The byte-length of the attribute ID field
 */
public static final int IDLength = 2;

/**
 *
 * Entries can be either MidpAttribute or MidpAttributeList.
 */
private Vector list = new Vector();

/**
 * Starts empty; an empty list encodes as the two bytes 00 00.
 */
public MidpAttributeList()
{
}

/**
 *
 * Appends a new MIDP attribute in the list
 */
public void addAttribute(MidpAttribute a)
{
	list.addElement(a);
}

/**
 *
 * Appends a list of MIDP attributes in the list
 */
public void addAttributes(MidpAttributeList a)
{
	list.addElement(a);
}

/**
 *
 * Inserts a new MIDP attribute in the list
 */
public void insertAttributeAt(MidpAttribute a, int index)
{
	insert(a, index);
}

/**
 *
 * Inserts a list of MIDP attributes in the list
 */
public void insertAttributesAt(MidpAttributeList a, int index)
{
	insert(a, index);
}

/**
 *
 * Inserts an object in the attribute list
 */
private void insert(Object o, int index)
{
	// Out-of-range indexes are clamped instead of throwing: -3 inserts at the head, and 99 on a
	// two-element list appends.
	if (index<0)
		index = 0;

	if (index>list.size())
		index = list.size();

	list.insertElementAt(o, index);
}

/**
 *
 * Looks for an attribute by ID.
 * Top level only, doesn't look recursively for inner lists.
 */
public MidpAttribute getAttribute(int id)
{
	for (int i=0; i<list.size(); i++)
	{
		Object o = list.elementAt(i);
		if (o instanceof MidpAttribute)
		{
			MidpAttribute a = (MidpAttribute) o;
			if (a.getID() == id)
				return a;
		}
	}

	return null;
}

/**
 *
 * Removes attribute by ID.
 * Top level only, doesn't look recursively for inner lists.
 */
public void removeAttribute(int id)
{
	for (int i=0; i<list.size(); i++)
	{
		Object o = list.elementAt(i);
		if (o instanceof MidpAttribute)
		{
			MidpAttribute a = (MidpAttribute) o;
			if (a.getID() == id)
			{
				// Only the first top-level attribute with this ID is removed; later duplicates
				// stay.
				list.removeElement(a);
				return;
			}
		}
	}
}

/**
 *
 * Removes a list of MIDP attributes in the list
 */
public void removeAttributes(MidpAttributeList a)
{
	if (list.contains(a))
		list.removeElement(a);
}

/**
 *
 * Removes an object anywere in the attribute list
 */
public void remove(Object o)
{
	if (list.contains(o))
		list.removeElement(o);
}

/**
 *
 * Clears the list.
 */
public void clear()
{
	list.removeAllElements();
}

/**
 *
 * Exposes the internal vector that contains the list.
 * Use with caution!
 */
public Vector getAttributes()
{
	// The live vector is returned, so changes made through it alter this list, and it may hold
	// both attributes and lists.
	return list;
}

/**
 *
 * Returns the size of the list.
 */
public int size()
{
	return list.size();
}

/**
 *
 * Computes the byte length of the list when encoded
 * in a buffer.
 */
public int encodedLength()
{
	return encodedLength(true);
}

/**
 *
 * Computes the byte length of the list when encoded
 * in a buffer. Attention to the unwrap parameter,
 * which allows for list collapsing into uniq
 * attributes. If unwrap is true then a list
 * with only one attribute virtually contains
 * that attributes and should be encoded as it was.
 */
public int encodedLength(boolean unwrap)
{
	int len;

	// An empty list is only the 2-byte ID 00 00, with no length field, matching what encode
	// writes.
	if (list.size() == 0)
		return IDLength; // 00 00 for long IDs

	/*
	 * case: a list with one single uniq element,
	 * attribute or list, virtually contains that
	 * element and has to be encoded that way.
	 */
	if (unwrap && list.size() == 1)
	{
		// A lone element is measured as itself, with no FFFF header or length field counted.
		Object o = list.elementAt(0);
		if (o instanceof MidpAttribute)
			return ((MidpAttribute)o).encodedLength();
		else if (o instanceof MidpAttributeList)
			return ((MidpAttributeList) o).encodedLength(unwrap);
	}

	// Example: elements of encoded length 6 and 10 give 6+10+4 = 20.
	len = 0;
	for (int i=0; i<list.size(); i++)
	{
		Object o = list.elementAt(i);

		if (o instanceof MidpAttribute)
			len += ((MidpAttribute)o).encodedLength();
		else if (o instanceof MidpAttributeList)
		{
			/*
			 * inner lists can be collapsed
			 */
			len += ((MidpAttributeList)o).encodedLength(false);
		}
	}

	/*
	 * for each attribute list, 2 bytes
	 * for the ID and 2 bytes for the payload length
	 */
	return (len+2+2);
}

/**
 *
 * Encodes the attribute list into a buffer.
 */
public int encode(boolean unwrap, byte[] buff, int offset)
{
	int len, total;

	if (list.size() == 0)
	{
		buff[offset++] = (byte) 0x00;
		buff[offset++] = (byte) 0x00;

		return IDLength;  // 00 00 for long IDs
	}

	/*
	 * case: a list with one single uniq element,
	 * attribute or list, virtually contains that
	 * element and has to be encoded that way.
	 */
	if (unwrap && list.size() == 1)
	{
		Object o = list.elementAt(0);
		if (o instanceof MidpAttribute)
			return ((MidpAttribute)o).encode(buff, offset);
		else if (o instanceof MidpAttributeList)
			return ((MidpAttributeList) o).encode(unwrap, buff, offset);
	}

	// Remembers where the header starts so the length bytes can be patched once the body size is
	// known.
	total = offset;

	/*
	 * sets the list ID
	 */
	buff[offset++] = (byte) 0xFF;
	buff[offset++] = (byte) 0xFF;
	// Leaves room for the 2-byte payload length, which is filled in after the body.
	offset += 2;

	len = offset;

	for (int i=0; i<list.size(); i++)
	{
		Object o = list.elementAt(i);

		if (o instanceof MidpAttribute)
			offset += ((MidpAttribute)o).encode(buff, offset);
		else if (o instanceof MidpAttributeList)
			offset += ((MidpAttributeList)o).encode(false, buff, offset);
	}

	// len is the body size only; the 4 header bytes are added back on return, so a 16-byte body
	// returns 20.
	len = offset - len;

	/*
	 * sets the list payload length
	 */
	buff[total+IDLength] = (byte) ((len >> 8) & 0xFF);
	buff[total+IDLength+1] = (byte) (len & 0xFF);

	/*
	 * +2 for the ID, +2 for the payload length
	 */
	return (len+2+2);
}

/**
 *
 * Returns a new instance of a MIDP attribute list created
 * from a buffer containing raw encoded data.
 */
public static MidpAttributeList parseBuffer(byte[] b, int offset, int len) throws MidpException
{
int	id;
MidpAttributeList atl;

	/*
	 * not very useful, but I'd like to keep
	 * this interface coherent with the rest.
	 */
	if (len <= 0)
		throw new MidpException("bad length");

	// Writing the bound as b.length - len keeps offset + len inside the array without adding the
	// two.
	if ((b == null) || (offset < 0) || (len < IDLength) || (offset > b.length - len))
		throw new MidpException("bad length");

	atl = new MidpAttributeList();

	/*
	 * 00 00 means empty list.
	 */
	id = ((b[offset] & 0xFF) << 8) | (b[offset+1] & 0xFF);

	// An empty list consumes only its 2 ID bytes.
	if (id == MidpAttribute.EmptyAttribute)
		return atl;

	/*
	 * if a list contains only one attribute,
	 * the attribute is directly in the body.
	 * Example:
	 *				[id]  	[len]   [body]
	 *			10 10 00 49 big chunk of data ....
	 *
	 * Where 10 10 is the attribute ID,
	 * 73 is the resulting payload length,
	 * other bytes for the actual data chunk.
	 */
	if (id != MidpAttribute.ListAttribute)
	{
		// Any other ID is a single attribute spanning the whole range, wrapped in a one-element
		// list that encodes back the same way when unwrapped.
		atl.addAttribute(MidpAttribute.parseBuffer(b, offset, len));
		return atl;
	}

	// FFFF needs 4 bytes: the ID plus the payload length.
	if (len < IDLength+2)
		throw new MidpException("bad length "+id);

	offset += IDLength;

	/*
	 * ok, that's a list! List ID = FFFF
	 */
	int payloadLength = ((b[offset++] & 0xFF) << 8) | (b[offset++] & 0xFF);

	/*
	 * the available length must also cover
	 * the list ID and the payload length field.
	 */
	if (len < payloadLength+IDLength+2)
		throw new MidpException("bad length "+id);

	/*
	 * work variable to keep track of the
	 * number of bytes left for parsing.
	 */

	int left = payloadLength;

	// offset now points at the body; each element advances i by its own encoded length.
	for (int i=offset; i<offset+payloadLength; )
	{
		// Each element must have both ID bytes inside the body.
		if (i+IDLength > offset+payloadLength)
			throw new MidpException("bad length "+payloadLength);

		/*
		 * Extracts the attribute ID and insert it
		 * into the designated field.
		 */
		id = ((b[i] & 0xFF) << 8) | (b[i+1] & 0xFF);

		/*
		 * update at the end
		 */
		int delta = 0;

		if (id == MidpAttribute.EmptyAttribute)
			delta += IDLength;
		else
		if (id == MidpAttribute.ListAttribute)
		{
		MidpAttributeList o;

			/*
			 * inner list, access sublist
			 * Delta is the encoded byte length
			 * of the sublist.
			 */
			o = parseBuffer(b, i, left);
			atl.addAttributes(o);
			// The step is the parsed sublist's length re-encoded with its header (unwrap false),
			// not a count of bytes read.
			delta += o.encodedLength(false);
		}
		else
		{
			/*
			 * plain attribute
			 */
			MidpAttribute o = MidpAttribute.parseBuffer(b, i, left);
			atl.addAttribute(o);
			delta += o.encodedLength();
		}

		i += delta;
		left -= delta;
	}

	return atl;
}

/**
 *
 * Creates a new MidpAttributeList reading stream data.
 */
public MidpAttributeList(InputStream s) throws MidpException, IOException
{
	this();

	int id;

	// A stream with nothing available is rejected before any byte is read.
	if ((s == null) || (s.available() <=0))
		throw new MidpException("null input stream");

	// Two bytes form the big-endian ID that selects empty list, single attribute or FFFF list.
	id = ((s.read() << 8)) | s.read();

	parse(id, s);
}

/**
 *
 * Creates a new MidpAttributeList reading stream data.
 */
public MidpAttributeList(int id, InputStream s) throws MidpException, IOException
{
	this();

	if ((s == null) || (s.available() <=0))
		throw new MidpException("null input stream");

	parse(id, s);
}

/**
 *
 * Parses raw data from a stream and adds the generated attributes to the list.
 */
private void parse(int id, InputStream s) throws MidpException, IOException
{
	/*
	 * 00 00 means empty list.
	 */
	if (id == MidpAttribute.EmptyAttribute)
		return;

	// Any ID other than 0000 and FFFF is one attribute whose ID has already been read.
	if (id != MidpAttribute.ListAttribute)
	{
		/*
		 * if a list contains only one attribute,
		 * the attribute is directly in the body.
		 * Example:
		 *				[id]  	[len]   [body]
		 *			10 10 00 49 big chunk of data ....
		 *
		 * Where 10 10 is the attribute ID,
		 * 73 is the resulting payload length,
		 * other bytes for the actual data chunk.
		 */
		addAttribute(new MidpAttribute(id, s));
		return;
	}
 
	/*
	 * ok, that's a list! List ID = FFFF
	 */
	int payloadLength = (s.read() << 8) | s.read();

	// The whole payload must already be available in the stream.
	if (s.available() < payloadLength)
		throw new MidpException("bad length "+payloadLength+" for id "+id);

	/*
	 * work variable to keep track of the
	 * number of bytes left for parsing.
	 */
	int left = payloadLength;

	while (left > 0)
	{
		/*
		 * Extracts the attribute ID and insert it
		 * into the designated field.
		 */
		id = (s.read() << 8) | s.read();

		/*
		 * update at the end
		 */
		int delta = 0;

		if (id == MidpAttribute.EmptyAttribute)
			delta += IDLength;
		else
		if (id == MidpAttribute.ListAttribute)
		{
			MidpAttributeList o;

			/*
			 * inner list, access sublist
			 */
			o = new MidpAttributeList(id, s);
			addAttributes(o);
			// encodedLength(false) includes the 4 header bytes, covering the ID read here and the
			// length read inside.
			delta += o.encodedLength(false);
		}
		else
		{
			/*
			 * plain attribute
			 */
			MidpAttribute o;

			o = new MidpAttribute(id, s);
			addAttribute(o);
			delta += o.encodedLength();
		}

		left -= delta;
	}
}

/**
 *
 * Saves the list as an attribute buffer into an output stream.
 */
public void save(boolean unwrap, OutputStream o) throws IOException
{
	int len;

	if (list.size() == 0) // 00 00
	{
		o.write(0x00);
		o.write(0x00);
		return;
	}

	/*
	 * case: a list with one single uniq element,
	 * attribute or list, virtually contains that
	 * element and has to be encoded that way.
	 */
	if (unwrap && list.size() == 1)
	{
		Object a = list.elementAt(0);
		if (a instanceof MidpAttribute)
			((MidpAttribute)a).save(o);
		else if (a instanceof MidpAttributeList)
			((MidpAttributeList) a).save(unwrap, o);

		return;
	}

	/*
	 * Sets the list ID
	 */
	o.write(0xFF);
	o.write(0xFF);

	// Body size is encodedLength minus the ID and length fields: 20 - 2 - 2 = 16.
	len = encodedLength(unwrap) - IDLength-2;

	/*
	 * Sets the list payload length
	 */
	o.write((len >> 8) & 0xFF);
	o.write(len & 0xFF);

	for (int i=0; i<list.size(); i++)
	{
		Object a = list.elementAt(i);

		if (a instanceof MidpAttribute)
			((MidpAttribute)a).save(o);
		else if (a instanceof MidpAttributeList)
		{
			/*
			 * inner lists can be collapsed
			 */
			((MidpAttributeList)a).save(false, o);
		}
	}
}

public void dump()
{
	if (!Logger.debug) return;

	System.out.print(toString());
}

public String toString()
{
StringBuffer sb = new StringBuffer();

	toString(0, sb);

	return sb.toString();
}

private void indent(int indent, StringBuffer sb)
{
// Two levels make a tab; an odd level adds four spaces, so 3 gives one tab plus four spaces.
int times = indent / 2;

	for (int i=0; i<times; i++)
		sb.append("\t");
	
	if ((indent & 1)>0)
		sb.append("    ");
}

protected void toString(int indent, StringBuffer buf)
{
	indent(indent, buf);

	buf.append("list {\n");

	for (int i=0; i<list.size(); i++)
	{
		Object o = list.elementAt(i);

		if (o instanceof MidpAttribute)
		{
			MidpAttribute a = (MidpAttribute) o;
			indent(indent+1, buf);
			// Unregistered IDs print in hex.
			buf.append(MidpRegistry.getName(a.getID()));

			/*
			 * the empty-list and list IDs carry no value
			 */
			if ((a.getID() == MidpAttribute.EmptyAttribute) || (a.getID() == MidpAttribute.ListAttribute))
				buf.append("\n");
			else		
			if (a.getID() < MidpRegistry.UrlAttribute)
				buf.append("="+a.longValue()+"\n");
			else
				buf.append("="+a.stringValue()+"\n");
		}
		else
		if (o instanceof MidpAttributeList)
		{
			MidpAttributeList n = (MidpAttributeList) o;
			n.toString(indent+1, buf);
		}
	}

	indent(indent, buf);
	buf.append("}\n");
}

/**
 *
 * Creates a new attribute list from the text representation.
 */
public static MidpAttributeList stringToList(BufferedReader r) throws java.io.IOException
{
	String s;
	MidpAttributeList l;

	l = new MidpAttributeList();

	while ((s = r.readLine()) != null)
	{
		if (s.length() > 0)
		{
			s = s.trim();
			// Only "list" may open a top-level entry; any other non-blank line makes the whole
			// result null. Several top-level lists merge into l.
			if (s.startsWith("list"))
				parseString(l, r);
			else
				return null;
		}
	}

	return l;
}

/**
 *
 * Parses attribute data from string.
 */
private static void parseString(MidpAttributeList l, BufferedReader r) throws java.io.IOException
{
	String s;

	while ((s = r.readLine()) != null)
	{
		if (s.length() > 0)
		{
			s = s.trim();
			if (s.startsWith("list"))
			{
				MidpAttributeList m = new MidpAttributeList();
				parseString(m, r);
				l.addAttributes(m);				
			}
			else
			if (s.equals("}"))
				break;
			else
			{
			int i = s.indexOf("=");

				// Lines without "=", or with nothing before it, are skipped.
				if (i > 0)
				{
				int id = MidpRegistry.getID(s.substring(0, i));

					/*
					 * only names known to the registry are kept;
					 * the value itself is not parsed.
					 */
					if (id > 0)
						l.addAttribute(new MidpAttribute(id));
				}
			}
		}
	}
}

/**
 *
 * Creates and allocates a clone instance of this attribute list.
 * Danger! Deep cloning.
 */
public Object clone()
{
	try
	{
		MidpAttributeList lst = (MidpAttributeList) super.clone();
		// A fresh vector must replace the one super.clone() copied by reference, or the clone
		// would share its entries with the original.
		lst.list = new Vector();

		/*
		 *  deep cloning
		 */
		for (int i=0; i<list.size(); i++)
		{
			Object o = list.elementAt(i);
			if (o instanceof MidpAttribute)
				lst.addAttribute((MidpAttribute) ((MidpAttribute)o).clone());
			else
			if (o instanceof MidpAttributeList)
				lst.addAttributes((MidpAttributeList) ((MidpAttributeList)o).clone());
		}

		return lst;
	}
	catch(CloneNotSupportedException exc)
	{
		// Cannot be reached while this class implements Cloneable.
		throw new InternalError();
	}
}
}
