package inria.net.sap;

import inria.util.NTP;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An SDP session description, as announced by SAP.
 * A value of -1 means that the field is not set.
 */
public class SapSession {

	private static Random random = new Random();

	// o= line
	private String owner;
	private String sessionId;
	private String sessionVersion;
	private String originAddress;

	private String name;
	private String info;
	private String url;
	private Vector email = new Vector();
	private Vector phone = new Vector();
	private InetAddress sessionAddress;
	private int ttl = -1;
	private int numAddresses = -1;
	private long startTime;
	private long endTime;
	private String key;
	private Vector attributes = new Vector();
	private Vector media = new Vector();

	private boolean local = false;
	private String senderAddress;
	private long timeHeard;
	private int announceCount;

	/**
	 * An empty description, with a new origin (user, session id, version).
	 */
	public SapSession() {
		owner = System.getProperty("user.name");
		if (owner == null || owner.length() == 0 || owner.indexOf(' ') >= 0) {
			owner = "-";
		}
		long ntp = NTP.ntp64(System.currentTimeMillis()) >>> 32;
		sessionId = String.valueOf(ntp * 65536 + (random.nextInt() & 0xffff));
		sessionVersion = String.valueOf(ntp);
	}

	/**
	 * Parses the SDP text of a SAP payload.
	 */
	public SapSession(byte[] data, int offset, int len)
		throws IOException, SapException {
		parse(new BufferedReader(new StringReader(new String(data, offset, len))));
	}

	/**
	 * Reads the next description of a sessions file (see saveToFile).
	 * Throws an EOFException when no description is left.
	 */
	public SapSession(BufferedReader in) throws IOException, SapException {
		parse(in);
		timeHeard = System.currentTimeMillis();
	}

	/**
	 * Reads lines up to a blank line or the end of input.
	 */
	private void parse(BufferedReader in) throws IOException, SapException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new EOFException("no session description");
			}
			line = line.trim();
		} while (line.length() == 0);

		SapMedia m = null;
		for (; line != null && (line = line.trim()).length() > 0; line = in.readLine()) {
			if (line.length() < 2 || line.charAt(1) != '=') {
				throw new SapException("bad line - " + line);
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'm') {
				m = new SapMedia();
				m.parseMedia(value);
				media.addElement(m);
			} else if (m != null) {
				m.parseLine(type, value);
			} else {
				parseLine(type, value);
			}
		}
		if (name == null) {
			throw new SapException("no session name");
		}
	}

	private void parseLine(char type, String value) throws SapException {
		switch (type) {
		case 'o':
			StringTokenizer st = new StringTokenizer(value, " ");
			if (st.countTokens() < 6) {
				throw new SapException("bad origin - " + value);
			}
			owner = st.nextToken();
			sessionId = st.nextToken();
			sessionVersion = st.nextToken();
			st.nextToken(); // IN
			st.nextToken(); // IP4
			originAddress = st.nextToken();
			break;
		case 's':
			name = value;
			break;
		case 'i':
			info = value;
			break;
		case 'u':
			url = value;
			break;
		case 'e':
			email.addElement(value);
			break;
		case 'p':
			phone.addElement(value);
			break;
		case 'c':
			int[] ttln = new int[2];
			sessionAddress = parseConnection(value, ttln);
			ttl = ttln[0];
			numAddresses = ttln[1];
			break;
		case 't':
			st = new StringTokenizer(value, " ");
			try {
				startTime = Long.parseLong(st.nextToken());
				endTime = Long.parseLong(st.nextToken());
			} catch (Exception e) {
				throw new SapException("bad time - " + value);
			}
			break;
		case 'k':
			key = value;
			break;
		case 'a':
			attributes.addElement(value);
			break;
		default:
			break; // v=, b=, r=, z= are not kept
		}
	}

	/**
	 * Parses "IN IP4 address[/ttl[/n]]", returns the address and puts
	 * the TTL and the number of addresses (-1 when absent) in ttln.
	 */
	static InetAddress parseConnection(String value, int[] ttln)
		throws SapException {
		StringTokenizer st = new StringTokenizer(value, " ");
		ttln[0] = -1;
		ttln[1] = -1;
		try {
			st.nextToken(); // IN
			st.nextToken(); // IP4
			st = new StringTokenizer(st.nextToken(), "/");
			InetAddress addr = InetAddress.getByName(st.nextToken());
			if (st.hasMoreTokens()) {
				ttln[0] = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				ttln[1] = Integer.parseInt(st.nextToken());
			}
			return addr;
		} catch (Exception e) {
			throw new SapException("bad connection - " + value);
		}
	}

	static void encodeConnection(StringBuffer sb, InetAddress addr,
								 int ttl, int n) {
		sb.append("c=IN IP4 ").append(addr.getHostAddress());
		if (ttl >= 0) {
			sb.append('/').append(ttl);
			if (n > 1) {
				sb.append('/').append(n);
			}
		}
		sb.append("\r\n");
	}

	/**
	 * @return the SDP text of this description
	 */
	public String encode() throws SapException {
		if (name == null) {
			throw new SapException("no session name");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("v=0\r\n");
		sb.append("o=").append(owner).append(' ').append(sessionId)
			.append(' ').append(sessionVersion).append(" IN IP4 ")
			.append(originAddress == null ? "0.0.0.0" : originAddress)
			.append("\r\n");
		sb.append("s=").append(name).append("\r\n");
		if (info != null) {
			sb.append("i=").append(info).append("\r\n");
		}
		if (url != null) {
			sb.append("u=").append(url).append("\r\n");
		}
		for (int i = 0; i < email.size(); i++) {
			sb.append("e=").append(email.elementAt(i)).append("\r\n");
		}
		for (int i = 0; i < phone.size(); i++) {
			sb.append("p=").append(phone.elementAt(i)).append("\r\n");
		}
		if (sessionAddress != null) {
			encodeConnection(sb, sessionAddress, ttl, numAddresses);
		}
		sb.append("t=").append(startTime).append(' ').append(endTime).append("\r\n");
		if (key != null) {
			sb.append("k=").append(key).append("\r\n");
		}
		for (int i = 0; i < attributes.size(); i++) {
			sb.append("a=").append(attributes.elementAt(i)).append("\r\n");
		}
		for (int i = 0; i < media.size(); i++) {
			((SapMedia) media.elementAt(i)).encode(sb);
		}
		return sb.toString();
	}

	/**
	 * Writes the description followed by a blank line, which
	 * SapSession(BufferedReader) reads back.
	 */
	public void saveToFile(OutputStream os) throws IOException, SapException {
		os.write((encode() + "\r\n").getBytes());
	}

	/**
	 * Copies the description of a newer announcement of this session.
	 */
	public void initialize(SapSession s) {
		owner = s.owner;
		sessionId = s.sessionId;
		sessionVersion = s.sessionVersion;
		originAddress = s.originAddress;
		senderAddress = s.senderAddress;
		name = s.name;
		info = s.info;
		url = s.url;
		email = s.email;
		phone = s.phone;
		sessionAddress = s.sessionAddress;
		ttl = s.ttl;
		numAddresses = s.numAddresses;
		startTime = s.startTime;
		endTime = s.endTime;
		key = s.key;
		attributes = s.attributes;
		media = s.media;
		local = s.local;
	}

	/**
	 * Same session: same owner, session id and origin address.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SapSession)) {
			return false;
		}
		SapSession s = (SapSession) o;
		return same(owner, s.owner) && same(sessionId, s.sessionId)
			&& same(originAddress, s.originAddress);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return sessionId == null ? 0 : sessionId.hashCode();
	}

	public void setLocalFlag(boolean local) {
		this.local = local;
	}

	public boolean getLocalFlag() {
		return local;
	}

	/** Whether this session is announced from here. */
	public boolean announce() {
		return local;
	}

	/** A session heard from others goes when it is no longer heard. */
	public boolean getAutoRemove() {
		return !local;
	}

	public void setOriginAddress(String addr) {
		originAddress = addr;
	}

	public void setSenderAddress(String addr) {
		senderAddress = addr;
	}

	public void setTimeHeard(long time) {
		timeHeard = time;
	}

	public long getTimeHeard() {
		return timeHeard;
	}

	public void incAnnounceCount() {
		announceCount++;
	}

	public int getAnnounceCount() {
		return announceCount;
	}

	public String getOwner() {
		return owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void addEmail(String addr) {
		email.addElement(addr);
	}

	public Vector getEmail() {
		return email;
	}

	public void addPhone(String number) {
		phone.addElement(number);
	}

	public Vector getPhone() {
		return phone;
	}

	/** @param time in NTP seconds */
	public void setStartTime(long time) {
		startTime = time;
	}

	/** @param time in NTP seconds */
	public void setEndTime(long time) {
		endTime = time;
	}

	/** @param key the k= value, null for none */
	public void setEncryptionKey(String key) {
		this.key = key;
	}

	public String getEncryptionKey() {
		return key;
	}

	/** Session attribute ("name:value" or "name"), an a= line. */
	public void addAttribute(String attr) {
		attributes.addElement(attr);
	}

	public Vector getAttributes() {
		return attributes;
	}

	public void addMedia(SapMedia m) {
		media.addElement(m);
	}

	public Vector getMedia() {
		return media;
	}

	/** Session TTL, written with the session address (c=). */
	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	/** @return the session TTL, -1 when not set */
	public int getTTL() {
		return ttl;
	}

	public InetAddress getSessionAddress() {
		return sessionAddress;
	}

	public int getNumberOfAddresses() {
		return numAddresses;
	}
}
