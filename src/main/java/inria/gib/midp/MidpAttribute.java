/*
 * Holds one MIDP attribute whose 16-bit ID also fixes the value size. IDs below 0x8000 take 1 <<
 * (id >> 13) bytes, and higher IDs carry a one-byte length prefix. Values are big-endian.
 * parseBuffer and the stream constructor decode attributes, while encode and save write the ID,
 * the optional length byte and then the value.
 */
package inria.gib.midp;

import inria.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MIDP attribute
 * 
 */
public class MidpAttribute implements Cloneable {

	/**
	 * attribute of no length.
	 *
	 */
	public static final int EmptyAttribute = 0x000;

	/**
	 * list attribute.
	 *
	 */
	public static final int ListAttribute = 0xFFFF;

	/**
	 * one byte attribute length.
	 *
	 */
	public static final int OneByteAttribute = 0x0001;

	/**
	 * two bytes attribute length.
	 *
	 */
	public static final int TwoByteAttribute = 0x2000;

	/**
	 * four bytes attribute length.
	 *
	 */
	public static final int FourByteAttribute = 0x4000;

	/**
	 * eight bytes attribute length.
	 *
	 */
	public static final int EightByteAttribute = 0x6000;

	/**
	 * variable length attribute.
	 *
	 */
	public static final int VarLengthAttribute = 0x8000;

	/**
	 * Worked sizes: 0x0001 >> 13 = 0 gives 1 byte, 0x2000 gives 2, 0x4000 gives 4 and 0x6000 gives
	 * 8. Any ID from 0x8000 up, 0xFFFF included, starts with length 0 and no value array.
	 */
	public MidpAttribute(int i) {
		id = i &= 0x0000FFFF;
		if (id >= MidpAttribute.VarLengthAttribute)
			value_length = 0;
		else {
			value_length = 1 << (id >> 13);
			value = new byte[value_length];
		}
	}

    /**
     * Writes v big-endian, truncated to the fixed length. For example, length 2 with v = 0x1234
     * gives {0x12, 0x34}. At 8 bytes the top four are zeroed, so a negative int is not
     * sign-extended. A variable-length attribute with length 0 is left unchanged.
     */
    public void setValue(int v) {
		if (value_length == 1)
			value[0] = (byte) (v & 0x00FF);
		else if (value_length == 2) {
			value[0] = (byte) ((v >> 8) & 0x00FF);
			value[1] = (byte) (v & 0x00FF);
		} else if (value_length == 4) {
			value[0] = (byte) ((v >> 24) & 0x00FF);
			value[1] = (byte) ((v >> 16) & 0x00FF);
			value[2] = (byte) ((v >> 8) & 0x00FF);
			value[3] = (byte) (v & 0x00FF);
		} else if (value_length == 8) {
			value[0] = value[1] = value[2] = value[3] = 0x00;
			value[4] = (byte) ((v >> 24) & 0x00FF);
			value[5] = (byte) ((v >> 16) & 0x00FF);
			value[6] = (byte) ((v >> 8) & 0x00FF);
			value[7] = (byte) (v & 0x00FF);
		}
    }

    public void setValue(long v) {
		if (value_length == 1)
			value[0] = (byte) (v & 0x00FF);
		else if (value_length == 2) {
			value[0] = (byte) ((v >> 8) & 0x00FF);
			value[1] = (byte) (v & 0x00FF);
		} else if (value_length == 4) {
			value[0] = (byte) ((v >> 24) & 0x00FF);
			value[1] = (byte) ((v >> 16) & 0x00FF);
			value[2] = (byte) ((v >> 8) & 0x00FF);
			value[3] = (byte) (v & 0x00FF);
		} else if (value_length == 8) {
			value[0] = (byte) ((v >> 56) & 0x00FF);
			value[1] = (byte) ((v >> 48) & 0x00FF);
			value[2] = (byte) ((v >> 40) & 0x00FF);
			value[3] = (byte) ((v >> 32) & 0x00FF);
			value[4] = (byte) ((v >> 24) & 0x00FF);
			value[5] = (byte) ((v >> 16) & 0x00FF);
			value[6] = (byte) ((v >> 8) & 0x00FF);
			value[7] = (byte) (v & 0x00FF);
		}
    }

    /**
     * Replaces both the array and the length with a copy of len bytes. When len <= 0 nothing
     * changes.
     */
    public void setValue(byte a[], int offs, int len) {
		if (len > 0) {
			value_length = len;
			value = new byte[len];
			System.arraycopy(a, offs, value, 0, len);
		}
    }

    public int getID() {
        return id;
    }

    public byte[] getValue() {
        return value;
    }

    public int getValueLength() {
        return value_length;
    }

    /**
     * One- and two-byte values read as unsigned, so 0xFF gives 255. An 8-byte value, or any
     * variable length other than 1, 2 or 4, yields 0.
     */
    public int intValue() {
        if (value == null)
            return 0;
		if (value_length == 1)
			return value[0] & 0x000000FF;
		else if (value_length == 2)
			return ((value[0] & 0x000000FF) << 8) | (value[1] & 0x000000FF);
		else if (value_length == 4)
			return Utilities.byteToInt(value, 0);
		else
			return 0;
	}

    /**
     * A 4-byte value is masked to its low 32 bits, so bytes FF FF FF FF give 4294967295 rather
     * than a negative number.
     */
    public long longValue() {
        if (value == null)
            return 0;
		if (value_length == 1)
			return value[0] & 0x000000FF;
		else if (value_length == 2)
			return ((value[0] & 0x000000FF) << 8) | (value[1] & 0x000000FF);
		else if (value_length == 4)
			return Utilities.byteToInt(value, 0) & 0xFFFFFFFFL;
		else if (value_length == 8)
			return Utilities.byteToLong(value, 0);
		else
			return 0;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public String stringValue() {
        if (value == null || value_length <= 0)
            return "";
        return new String(value, 0, value_length);
    }

    /**
     * Adds 2 ID bytes, plus 1 length byte for variable attributes. A variable attribute holding 10
     * bytes encodes as 13 bytes, and a 4-byte fixed attribute as 6.
     */
    public int encodedLength() {
		if (id >= MidpAttribute.VarLengthAttribute)
			return 2 + 1 + value_length;
		else
			return 2 + value_length;
    }

    /**
	 * Parse MIDP attributes
	 * 
	 * @param b reassembled attribute buffer
	 * @param offset offset
	 * @param buflen buffer length
     * 
	 * @return	attribute (excluding attribute data if variable length)
     * 
     * @see MidpPacket
	 * @exception MidpException Parse error
	 */
	public static MidpAttribute parseBuffer(byte b[], int offset,
			int buflen) throws MidpException {
		// buflen is the caller's budget for this attribute. Every read is checked against both
		// that budget and the end of the array.
		if (buflen < 2 || offset < 0 || b.length - offset < 2)
			throw new MidpException("bad length " + buflen);
		int id = ((b[offset++] & 0xFF) << 8) | (b[offset++] & 0x00FF);
		buflen -= 2;
		MidpAttribute mda = new MidpAttribute(id);
		int ul = mda.getValueLength();
		// A variable-length attribute takes its length, 0 to 255, from the next byte.
		if (ul == 0) {
			if (buflen < 1 || b.length - offset < 1)
				throw new MidpException("bad length " + buflen + " for id " + id);
			ul = b[offset++] & 0xFF;
			buflen--;
		}
		if (buflen < ul || b.length - offset < ul)
			throw new MidpException("bad length " + buflen + " for id " + id);
		// With ul = 0, setValue does nothing, so a variable attribute keeps a null value.
		mda.setValue(b, offset, ul);
		return mda;
	}

    /**
	 * Read a MIDP attribute value from a stream
	 * 
	 * @param e attribute ID
	 * @param is input stream positioned after the attribute ID
     * 
	 * @exception MidpException bad attribute length
	 */
	public MidpAttribute(int e, InputStream is) throws MidpException, IOException {
		// For a variable ID, is.read() returns -1 at end of stream, and the length check rejects
		// that value.
		this(e);
		// variable length attribute
		if (e >= VarLengthAttribute)
			value_length = is.read();
		// check length
		if (value_length < 0 || is.available() < value_length)
			throw new MidpException("bad length " + value_length + " for id " + e);
		if (value_length > 0) {
			if (e >= VarLengthAttribute)
				value = new byte[value_length];
			is.read(value, 0, value_length);
		}
	}

    /**
     * Returns the number of bytes written, which equals encodedLength(). When the length is
     * outside 1..255 it writes nothing and returns 0. The caller must leave room in a.
     */
    public int encode(byte a[], int offs) {
		if (value_length <= 0 || value_length > 255)
			return 0;
		int obeg = offs;
		a[offs++] = (byte) ((id >> 8) & 0x00FF);
		a[offs++] = (byte) (id & 0x00FF);
		if (id >= MidpAttribute.VarLengthAttribute)
			a[offs++] = (byte) (value_length & 0x00FF);
		System.arraycopy(value, 0, a, offs, value_length);
		offs += value_length;
		return offs - obeg;
    }

	public void save(OutputStream out) throws IOException {
		// Unlike encode, a zero length is still written here, as the ID alone or as the ID plus a
		// zero length byte for a variable attribute.
		if (value_length < 0 || value_length > 255)
			return;
		out.write((id >> 8) & 0x00FF);
		out.write(id & 0x00FF);
		if (id >= MidpAttribute.VarLengthAttribute)
			out.write(value_length & 0x00FF);
		if (value_length > 0)
			out.write(value, 0, value_length);
	}

  	/**
  	 * Gives the clone its own array. A zero-length value leaves the clone with an empty array
  	 * instead of null.
  	 */
  	public Object clone() {
		try {
			MidpAttribute c = (MidpAttribute) super.clone();
			c.value = new byte[value_length];
			c.setValue(value, 0, value_length);
			return c;
	   	} catch(CloneNotSupportedException e) { throw new InternalError(); }
	}

    // attribute ID
	private int id;

    // attribute value
	private byte value[];

	// attribute value length
	private int value_length;

}
