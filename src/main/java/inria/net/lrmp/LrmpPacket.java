package inria.net.lrmp;

import java.net.InetAddress;

/**
 * The buffer of one reliable data packet. The data starts at getOffset(), after room for the
 * LRMP header.
 */
public class LrmpPacket {

    /** header room at the start of the buffer */
    static final int HEADER = 12;

    /** data capacity, at least the MIDP MTU of 768 */
    static final int MAX_DATA = 1024;

    byte[] buf;
    int len;
    InetAddress sender;

    public LrmpPacket() {
        buf = new byte[HEADER + MAX_DATA];
    }

    /** a received packet: the data is b[HEADER..HEADER+len) */
    LrmpPacket(byte[] b, int len, InetAddress from) {
        buf = b;
        this.len = len;
        sender = from;
    }

    public byte[] getDataBuffer() {
        return buf;
    }

    public int getOffset() {
        return HEADER;
    }

    public int getMaxDataLength() {
        return MAX_DATA;
    }

    public void setDataLength(int l) {
        len = l;
    }

    public int getDataLength() {
        return len;
    }

    /** the source of a received packet (null on a packet to send) */
    public InetAddress getSender() {
        return sender;
    }
}
