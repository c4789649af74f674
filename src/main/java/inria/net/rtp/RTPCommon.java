package inria.net.rtp;

import inria.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * The socket, the receive thread and the counters shared by RTP and RTCP.
 */
public abstract class RTPCommon implements Runnable {

    protected RTPSourceManager sm;
    protected RTPSender whoami;
    protected RTPEventHandler handler;
    protected int ttl;
    protected boolean loopback = false;
    protected Thread thread;

    /* error counters */
    protected int badversion, runts, bad_pt;
    /* datagrams and bytes received */
    protected int packets, bytes;

    private MulticastSocket sock;
    private InetAddress dest;
    private int port;

    public void setTTL(int ttl) {
	this.ttl = ttl;
    }

    /**
     * Shares the member table and the local source of another
     * instance, e.g. the RTCP of the same session.
     */
    public void setSourceManager(RTPSourceManager sm) {
	this.sm = sm;
	whoami = sm.whoami();
    }

    public RTPSourceManager getSourceManager() {
	return sm;
    }

    public int getPackets() { return packets; }
    public int getBytes() { return bytes; }
    public int getRunts() { return runts; }
    public int getBadVersion() { return badversion; }
    public int getBadPayload() { return bad_pt; }

    /**
     * Opens the socket on the port, joins dest if it is a multicast group.
     */
    protected void initialize(InetAddress dest, int port) throws IOException {
	this.dest = dest;
	this.port = port;
	sock = new MulticastSocket(port);
	if (dest.isMulticastAddress())
	    sock.joinGroup(dest);
	ttl = sock.getTimeToLive();
    }

    /**
     * Sends one datagram to the session address.
     */
    public synchronized void send(byte[] buf, int len, int ttl) {
	try {
	    sock.setTimeToLive(ttl);
	    sock.send(new DatagramPacket(buf, len, dest, port));
	} catch (IOException e) {
	    Logger.error(this, "send failed", e);
	}
    }

    public synchronized void start() {
	if (thread == null) {
	    thread = new Thread(this);
	    thread.setName(getClass().getName());
	    thread.start();
	}
    }

    public synchronized void stop() {
	thread = null;
	if (sock != null)
	    sock.close();
    }

    public void run() {
	MulticastSocket s = sock;
	while (thread != null) {
	    /* a new buffer each time: the parsed packet keeps it */
	    byte[] buf = new byte[8192];
	    DatagramPacket dp = new DatagramPacket(buf, buf.length);
	    try {
		s.receive(dp);
	    } catch (IOException e) {
		if (thread != null)
		    Logger.error(this, "receive failed", e);
		if (s.isClosed())
		    break;
		continue;
	    }
	    packets++;
	    bytes += dp.getLength();
	    parse(buf, dp.getLength(), dp.getAddress());
	}
    }

    /**
     * @return a - b as a signed 16-bit difference of sequence numbers
     */
    public static int diff16(int a, int b) {
	return (short) (a - b);
    }

    protected abstract void parse(byte[] buf, int len, InetAddress from);
}
