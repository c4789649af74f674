/*
 * Holds one media block of a session description and converts it both ways: parseMedia reads the
 * "m=" line, parseLine each line after it, and encode writes the block back as SDP text with CRLF
 * line ends. On output, unset optional fields are left out, but the name, port and protocol are
 * always written.
 */
package inria.net.sap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One media of a session description (an SDP "m=" block).
 * A value of -1 means that the field is not set.
 */
public class SapMedia {

	private String name;
	private Vector formats = new Vector();
	private InetAddress address;
	private int port = -1;
	/**
	 * Set only from a "port/n" value; encode writes it only when above 1, so "5004/1" comes back
	 * as "5004".
	 */
	private int numPorts = -1;
	private int ttl = -1;
	private int numAddresses = -1;
	private String protocol;
	private int bandwidth = -1;
	/**
	 * Each entry is the text after "a=", kept and written back in the order read.
	 */
	private Vector attributes = new Vector();

	public SapMedia() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addFormat(String format) {
		formats.addElement(format);
	}

	public void setAddress(String addr) throws UnknownHostException {
		address = InetAddress.getByName(addr);
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public int getNumberOfPorts() {
		return numPorts;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	public int getTTL() {
		return ttl;
	}

	public void setNumberOfAddresses(int n) {
		numAddresses = n;
	}

	public int getNumberOfAddresses() {
		return numAddresses;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	/** @param bandwidth in kbits/s */
	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public void addAttribute(String attr) {
		attributes.addElement(attr);
	}

	/**
	 * Parses the value of a "m=" line: name port[/n] protocol formats...
	 */
	void parseMedia(String value) throws SapException {
		StringTokenizer st = new StringTokenizer(value, " ");
		try {
			name = st.nextToken();
			String p = st.nextToken();
			// A slash at index 0 is not split off, so that value fails in parseInt. Example:
			// "audio 5004/2 RTP/AVP 0" gives port 5004, numPorts 2, protocol "RTP/AVP" and formats
			// ["0"].
			int i = p.indexOf('/');
			if (i > 0) {
				numPorts = Integer.parseInt(p.substring(i + 1));
				p = p.substring(0, i);
			}
			port = Integer.parseInt(p);
			protocol = st.nextToken();
		} catch (Exception e) {
			// A missing token or a bad number lands here; fields set before the failure keep their
			// new values.
			throw new SapException("bad media - " + value);
		}
		// "-" means no protocol; it is stored as null, and encode writes "-" back.
		if (protocol.equals("-")) {
			protocol = null;
		}
		while (st.hasMoreTokens()) {
			formats.addElement(st.nextToken());
		}
	}

	/**
	 * Parses a line that follows "m=" in the block of this media.
	 */
	void parseLine(char type, String value) throws SapException {
		switch (type) {
		case 'c':
			// parseConnection fills this array; index 0 is read as the TTL and index 1 as the
			// number of addresses.
			int[] ttln = new int[2];
			address = SapSession.parseConnection(value, ttln);
			ttl = ttln[0];
			numAddresses = ttln[1];
			break;
		case 'b':
			// Only the "AS:" modifier is kept, in kbits/s, so "AS:64" gives 64; other b= lines are
			// ignored.
			if (value.startsWith("AS:")) {
				try {
					bandwidth = Integer.parseInt(value.substring(3).trim());
				} catch (NumberFormatException e) {
					throw new SapException("bad bandwidth - " + value);
				}
			}
			break;
		case 'a':
			attributes.addElement(value);
			break;
		default:
			break; // i= and k= of a media are not kept
		}
	}

	void encode(StringBuffer sb) {
		sb.append("m=").append(name).append(' ').append(port);
		if (numPorts > 1) {
			sb.append('/').append(numPorts);
		}
		sb.append(' ').append(protocol == null ? "-" : protocol);
		for (int i = 0; i < formats.size(); i++) {
			sb.append(' ').append(formats.elementAt(i));
		}
		sb.append("\r\n");
		if (address != null) {
			SapSession.encodeConnection(sb, address, ttl, numAddresses);
		}
		// The -1 default means unset, so no b= line is written.
		if (bandwidth >= 0) {
			sb.append("b=AS:").append(bandwidth).append("\r\n");
		}
		for (int i = 0; i < attributes.size(); i++) {
			sb.append("a=").append(attributes.elementAt(i)).append("\r\n");
		}
	}
}
