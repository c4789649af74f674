/*
 * Listens on a multicast group for session announcement datagrams, parses each into a SapSession
 * and keeps a list of known sessions sorted by lower-case name, while periodically re-sending the
 * sessions whose announce() is true. start() opens the receiving socket and launches a thread
 * whose run loop passes each datagram to handlePacket, which decodes the header and adds or
 * removes sessions, and then to checkSessions, which expires stale ones. A shared EventManager
 * timer calls handleTimerEvent, which sends due announcements, and startTimer then reschedules it
 * for the earliest due session. The sessions Vector is shared by the receiver thread, the timer
 * and callers, so most loops over it work on a clone. An optional file keeps sessions: it is read
 * at construction and written by stop().
 */
package inria.net.sap;

import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

/**
 * SapManager establishes a Sap multicast socket and sends/receives
 * Sap packets on it.  It keeps a list of announced sessions.
 *
 */
public class SapManager implements EventHandler, Runnable {

	/** Define numerical priority levels for media streams generators. */
	public static final int LOWEST_PRIORITY = 1;
	public static final int LOW_PRIORITY = 2;
	public static final int MEDIUM_PRIORITY = 3;
	public static final int HIGH_PRIORITY = 4;

	private static final String sap_addr = "224.2.127.254";
	private static final int sap_port = 9875;
	private static final int SapVersion = 1;
	private static final int AnnouncePacket = 0;
	private static final int DeletionPacket = 1;
	private static final int TestPacket = 2;
	/**
	 * First two octets of addresses made by generateGroupAddress, which appends two random octets.
	 */
	protected static String groupPrefix = "224.3.";
	protected static InetAddress localHost;

	/**
	 * Kept in milliseconds; checkSessions and startTimer derive their delays from it.
	 */
	private int interval = 180000; // Select 3 minutes as default interval
	/**
	 * Group address set by whichever socket is opened first, and used as the destination in
	 * sendPacket.
	 */
	private InetAddress inetAddr;
	private MulticastSocket sock_in = null;
	private MulticastSocket sock_out = null;
	protected String sessLogFile;
	private Thread thread;
	/**
	 * Shared by all instances; the first constructor starts it as a daemon so it does not keep the
	 * JVM alive.
	 */
	private static EventManager timer = null;
	/**
	 * Handle of the pending timer registration; non-null means an announcement round is already
	 * scheduled. Read and written under this object's lock.
	 */
	private Object event;
	protected Vector sessions;
	/**
	 * Media name required by drop; null keeps every session.
	 */
	protected String filter;
	public boolean print = false;
	private SapEventHandler eh;
	/**
	 * checkSessions expires nothing until the manager has run for 32 intervals.
	 */
	protected long timeStarted;


	static {
		localHost = Utilities.getLocalHost();
	}

	public SapManager() {
		if (timer == null) {
			timer = EventManager.shared();
			if (!timer.isAlive()) {
				timer.setDaemon(true);
				timer.start();
			}
		}
		sessions = new Vector();
		timeStarted = System.currentTimeMillis();
	}

	/**
	 * @param filename a pathname to save sessions permanently
	 */
	public SapManager(String filename) throws SapException {
		this();
		if (filename != null) {
			// Sessions are loaded before any filter or handler can be set, so addSession keeps all
			// of them and notifies no one.
			this.sessLogFile = Utilities.convertPathname(filename);
			loadSessions();
		}
	}

	/**
	 * @param interval the interval between announcements in seconds,
	 *                  at least 60.
	 */
	public SapManager(String fullPath, int interval) throws SapException {
		this(fullPath);
		setAnnounceInterval(interval);
    }

	public void setAnnounceInterval(int interval) {
		// Converts seconds to milliseconds with a floor of one minute: 30 gives 60000, 120 gives
		// 120000.
		if (interval < 60)
			this.interval = 1000 * 60;//Lowest value is 1 minute
		else
			this.interval = interval * 1000;
	}

	public void setEventHandler(SapEventHandler eh) {
		this.eh = eh;
	}

	public Vector getSessions() {
		// Returns the live Vector that the receiver thread keeps changing.
		return sessions;
	}

	/**
	 * Only sessions having a media with this name are kept.
	 */
	public void setMediaFilter(String mediaName) {
		this.filter = mediaName;
	}

	public void createSession(SapSession se) {
		// The local flag makes handlePacket ignore remote packets equal to this session. An
		// immediate send also stamps timeHeard, so startTimer next schedules it one interval
		// later.
		se.setLocalFlag(true);
		se.setOriginAddress(localHost.getHostAddress());
		if (se.announce()) {
			sendPacket(se, AnnouncePacket);
		}
		addSession(se);
		startTimer();
	}

	public void removeSession(SapSession se) {
		boolean removed = false;
		SapSession s;
		// The handler is told only when an equal entry was found and removed.
		for (int i = sessions.size() - 1; i >= 0; i--) {
			s = (SapSession) sessions.elementAt(i);
			if (s.equals(se)) {
				sessions.removeElement(se);
				removed = true;
				break;
			}
		}
		if (removed && eh != null) {
			eh.handleDeletion(se);
		}
	}

	protected void saveSessions() throws SapException, IOException {
		// With no file or no sessions nothing is written, so an older file keeps its contents;
		// otherwise the file is overwritten.
		if (sessLogFile == null || sessions.size() <= 0) {
			return;
		}
		FileOutputStream fos = new FileOutputStream(sessLogFile);
		SapSession sap;
		for (int index = 0; index < sessions.size(); index++) {
			sap = (SapSession) sessions.elementAt(index);
			sap.saveToFile(fos);
		}
		fos.close();
	}

	protected void loadSessions() throws SapException {
		if (sessLogFile == null) {
			return;
		}
		FileInputStream fis;
		try {
			// A missing or unreadable file is not an error; there is simply nothing to load.
			fis = new FileInputStream(sessLogFile);
		} catch (IOException e) {
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		SapSession se;
		while (true) {
			// parse returns null both at end of file and on the first bad entry, so loading stops
			// there.
			se = parse(in);
			if (se == null) {
				break;
			}
			addSession(se);
		}
		try {
			fis.close();
		} catch (IOException e) {
		}
	}

	protected void handlePacket(DatagramPacket data) {
		if (data == null || data.getLength() == 0) {
			return;
		}
		int port = data.getPort();
		byte[] ba = data.getData();
		int totalLen = data.getLength();
		int index = 0;
		InetAddress ia = data.getAddress();

		// Byte 0 holds version (top 3 bits), type (next 3) and the encryption bit. For example
		// 0x24 gives version 1, type 1 (deletion), not encrypted. Byte 1 is the count of 4-byte
		// authentication words and bytes 2-3 a hash.
		int version = (ba[index] & 0xff) >> 5;    // 3 Bits
		int type = (ba[index] & 0x1c) >> 2;         // 3 Bits
		boolean encrypted = (ba[index] & 0x02) > 0; // 1 Bit
		index++;
		int authLen = ba[index++] & 0xff;
		int msgIDhash = (ba[index++] & 0xff) << 8 | (ba[index++] & 0xff);

		if (version > SapVersion) {
			Logger.error(this, "bad version " + version + ", " + ia.getHostAddress());
			return;
		}
		if (type > TestPacket) {
			Logger.error(this, "bad packet type " + type + ", " + ia.getHostAddress());
			return;
		}
		if (encrypted) {
			Logger.error(this, "encryption not supported, " + ia.getHostAddress());
			return;
		}

		// Bytes 4-7 are the originating IPv4 address, each masked to 0-255 for dotted form.
		String origin = String.valueOf(ba[index] & 0xff)
			+ "." + (ba[index + 1] & 0xff)
			+ "." + (ba[index + 2] & 0xff)
			+ "." + (ba[index + 3] & 0xff);
		index += 4;

		// Advances past authLen words of four bytes each.
		for (int i = 0; i < authLen; i++) {
			index += 4; //skip authentication for now
		}

		// The session body is whatever follows the header and authentication data.
		SapSession sap = parse(ba, index, totalLen - index);
		if (sap == null) {
			Logger.error(this, "drop SAP packet, " + ia.getHostAddress());
			return;
		}
		sap.setSenderAddress(origin);
		sap.setTimeHeard(System.currentTimeMillis());

		if (matchesLocalSession(sap)) {
			return; // sessions created here are only changed locally
		}

		// Test packets pass the checks above but change nothing.
		switch (type) {
		case AnnouncePacket:
			addSession(sap);
			break;
		case DeletionPacket:
			removeSession(sap);
			break;
		default:
			break; // all other modes are unsupported for now
		}
	}

	protected SapSession parse(byte[] data, int offset, int len) {
		SapSession sap = null;
		try {
			sap = new SapSession(data, offset, len);
		} catch (IOException e) {
			Logger.error(this, "failed to parse", e);
			return null;
		} catch (SapException e) {
			Logger.error(this, "failed to parse", e);
			return null;
		}
		return sap;
	}

	protected SapSession parse(BufferedReader in) {
		SapSession sap = null;
		try {
			sap = new SapSession(in);
		} catch (EOFException e) {
			return null; // end of the sessions file
		} catch (IOException e) {
			Logger.error(this, "failed to parse", e);
			return null;
		} catch (SapException e) {
			Logger.error(this, "failed to parse", e);
			return null;
		}
		return sap;
	}

	private void checkSessions() {
		// Expiry after 32 intervals: with the default 180000 ms that is 5760000 ms, 96 minutes.
		// Only sessions marked auto-remove expire, and only once both the manager and the
		// session's last hearing are that old.
		int exceed = interval * 32;
		long current = System.currentTimeMillis();
		SapSession session;
		// A clone, because removeSession shrinks the list during the loop.
		Vector v = (Vector) sessions.clone();
		for (int i = 0; i < v.size(); i++) {
			session = (SapSession) v.elementAt(i);
			if (session.getAutoRemove() &&
				(current - timeStarted) >= exceed && (current - session.getTimeHeard()) > exceed) {
				removeSession(session);
			}
		}
	}

	/**
	 * True means discard. With a filter set, a session without media is dropped, and one is kept
	 * if any media name matches ignoring case.
	 */
	protected boolean drop(SapSession session) {
		if (filter == null) {
			return false;
		}
		Vector media = session.getMedia();
		SapMedia sesMedia;
		if (media == null || media.size() <= 0) {
			return true;
		}
		for (int index = 0; index < media.size(); index++) {
			sesMedia = (SapMedia) media.elementAt(index);
			if (sesMedia.getName().equalsIgnoreCase(filter)) {
				return false;
			}
		}
		return true;
	}

	protected void addSession(SapSession se) {
		if (se == null) {
			return;
		}
		if (drop(se)) {
			return;
		}

		// A session equal to a stored one refreshes it: the stored object is taken out, updated
		// from the new data, stamped and counted, then reinserted, so references handlers already
		// hold stay valid.
		boolean repeated = false;
		SapSession tmp = null;
		for (int i = sessions.size() - 1; i >= 0; i--) {
			tmp = (SapSession) sessions.elementAt(i);
			if (tmp.equals(se)) {
				repeated = true;
				sessions.removeElementAt(i);
				break;
			}
		}
		if (repeated) {
			tmp.initialize(se);
			tmp.setTimeHeard(se.getTimeHeard());
			tmp.incAnnounceCount();
			se = tmp;
		}

		// Insert sorted by lower-case name (binary search)
		String name = se.getName().toLowerCase();
		// Binary search for the insert point. With names a, c, e and new name d: index 1 (c) moves
		// low to 2, index 2 (e) moves high to 2, so d goes before e. An equal name inserts at the
		// matching index.
		int low = 0;
		int high = sessions.size();
		int index = 0;
		int comp;
		while ((high - low) > 0) {
			index = (high + low) >> 1;
			comp = name.compareTo(
				((SapSession) sessions.elementAt(index)).getName().toLowerCase());
			if (comp > 0) {
				low = index + 1;
			} else if (comp < 0) {
				high = index;
			} else {
				low = index;
				break;
			}
		}
		sessions.insertElementAt(se, low);
		// Refreshes of known sessions are not reported as new.
		if (!repeated && eh != null) {
			eh.handleNewSession(se);
		}
		if (print) {
			if (repeated) {
				System.out.println("total=" + sessions.size()
					+ " repeated: " + se.getName());
			} else {
				try {
					Logger.trace(this,
						"new session\n" + se.encode());
				} catch (SapException e) {
					Logger.error(this,
						"bad session " + e);
				}
			}
		}
	}

	private void initReadSocket() {
		if (sock_in != null) {
			return;
		}
		try {
			// On failure sock_in stays null, so run returns at once and nothing is received.
			sock_in = new MulticastSocket(sap_port);
			inetAddr = InetAddress.getByName(sap_addr);
			sock_in.joinGroup(inetAddr);
		} catch (IOException e) {
			Logger.fatal(this, "can't create MulticastSocket " + e);
		}
	}

	private void initWriteSocket() {
		if (sock_out != null) {
			return;
		}
		try {
			// A second socket on the same port, used only for sending.
			sock_out = new MulticastSocket(sap_port);
			inetAddr = InetAddress.getByName(sap_addr);
			sock_out.joinGroup(inetAddr);
		} catch (IOException e) {
			Logger.fatal(this, "can't create MulticastSocket " + e);
		}
	}

	/**
	 * Binds to the Sap multicast group and starts announcing.
	 */
	public synchronized void start() {
		// Repeated calls do nothing while the receiver thread exists.
		if (thread == null) {  // Start sap
			initReadSocket();
			thread = new Thread(this);
			thread.setName(this.getClass().getName());
			thread.setPriority(LOWEST_PRIORITY);
			thread.start();
			startTimer();
		}
	}

	/**
	 * Stops announcing and frees the port.
	 */
	public void stop() {
		// The thread is stopped, the pending timer cancelled and both sockets closed before
		// sessions are saved, so the file reflects the list at shutdown.
		if (thread != null) {
			thread.stop();
			thread = null;
			synchronized (this) {
				if (event != null) {
					timer.recallTimer(event);
					event = null;
				}
			}
			if (sock_in != null) {
				sock_in.close();
				sock_in = null;
			}
			if (sock_out != null) {
				sock_out.close();
				sock_out = null;
			}
			try {
				saveSessions();
			} catch (Exception e) {
				Logger.error(this, "failed to save sessions", e);
			}
		}
    }

	private boolean isLocalOwned(SapSession se) {
		if (!se.getLocalFlag())
			return false;

		return true;
    }

	private boolean matchesLocalSession(SapSession se) {
		// Ownership is taken from the stored entry equal to se, not from the incoming copy's flag.
		for (int i = sessions.size() - 1; i >= 0; i--) {
			SapSession s = (SapSession) sessions.elementAt(i);
			if (s.equals(se)) {
				return isLocalOwned(s);
			}
		}
		return false;
	}

	private void sendAnnounces() {
		SapSession session;
		long current = System.currentTimeMillis();
		// a copy: the receiver thread adds and removes sessions meanwhile
		Vector v = (Vector) sessions.clone();
		// Sessions with timeHeard 0 are always sent. Otherwise a 500 ms slack lets a timer firing
		// slightly early still send: with interval 180000 and a session sent 179600 ms ago, 179600
		// + 500 is not below 180000, so it goes.
		for (int index = 0; index < v.size(); index++) {
			session = (SapSession) v.elementAt(index);

			if (!session.announce()) {
				continue;
			}
			if (session.getTimeHeard() > 0 &&
			(current - session.getTimeHeard() + 500 < interval)) {
				continue; // only send due sessions
			}
			sendPacket(session, AnnouncePacket);
		}
    }

	private void sendPacket(SapSession session, int type) {
		// The sending socket is opened lazily on the first announcement.
		if (sock_out == null) {
			initWriteSocket();
		}
		if (sock_out == null) {
			return;
		}
		try {
			byte data[] = format(session, type);
			DatagramPacket packet = new DatagramPacket(
				data, data.length, inetAddr, sap_port);
			int ttl = session.getTTL();
			// A negative session TTL falls back to the TTL of the first media entry.
			if (ttl < 0) { // ttl is not set for the session...
				ttl = ((SapMedia) session.getMedia().firstElement()).getTTL();
			}
			// The TTL passed here applies to this packet only.
			sock_out.send(packet, (byte) ttl);
			Logger.trace(this, "Announcing (" + data.length + ") ttl="
				+ Byte.toString((byte) ttl));
		} catch (Exception e) {
			Logger.error(this, "send sap packet " + e);
		}
		// Stamped even when sending failed, so startTimer schedules the next attempt one interval
		// later.
		session.setTimeHeard(System.currentTimeMillis());
	}

	/**
	 * Builds the mirror of what handlePacket reads: byte 0 holds version 1 and the type (0x20 for
	 * an announcement, 0x24 for a deletion), byte 1 an authentication count of zero, bytes 2 and 3
	 * zero, bytes 4-7 the local address, then the encoded session in the platform's default
	 * charset. Returns null when the session cannot be encoded.
	 */
	private byte[] format(SapSession session, int type) {
		String content;
		try {
			content = session.encode();
		} catch (SapException e) {
			return null;
		}

		int authLen = 0;
		int compressed = 0;
		byte[] temp;
		byte[] data = new byte[8 + content.getBytes().length];

		byte[] myIP = localHost.getAddress();

		int index = 0;

		// Create header
		data[index] = (byte) (SapVersion << 5);
		data[index] |= (byte) (type << 2);
		index++;
		data[index++] = (byte) authLen;
		data[index++] = (byte) compressed;
		data[index++] = (byte) 0; // message id hash is left at zero

		System.arraycopy(myIP, 0, data, index, myIP.length);
		index += 4;

		temp = content.getBytes();
		System.arraycopy(temp, 0, data, index, temp.length);
		return data;
	}

	public void handleTimerEvent(Object caller, long clock) {
		synchronized (this) {
			// Cleared first so the startTimer call below can register the next round.
			event = null;
		}
		sendAnnounces();
		startTimer();
	}

	protected synchronized void startTimer() {
		if (event != null) {
			return;
		}
		long currTime = System.currentTimeMillis();
		// Starts from a sentinel larger than any delay found below; if no session announces, no
		// timer is registered and announcing stops until createSession or start schedules again.
		int timeout = 0x01FFFFFF; // marks that no session announces
		SapSession session;
		long lng;
		Vector v = (Vector) sessions.clone();
		for (int i = 0; i < v.size(); i++) {
			session = (SapSession) v.elementAt(i);
			if (!session.announce()) {
				continue;
			}
			// Time until this session is due. With interval 180000 and a send 60000 ms ago this is
			// 120000; an overdue session gets 10000 instead.
			lng = session.getTimeHeard() + interval - currTime;
			if (lng < 0) {
				lng = 10000;
			}
			if (lng < timeout) {
				timeout = (int) lng;
			}
		}
		if (timeout != 0x01FFFFFF) { // at least one session announces
			if (timeout < 0) {
				timeout = 0;
			}
			event = timer.registerTimer(timeout, this, null);
		}
    }


	/**
	 * This thread blocks on a read call on the multicast socket.
	 */
	public void run() {
		// Each received datagram is handled and then the expiry check runs, so expiry happens only
		// when packets arrive. Receive errors are logged and the loop retries; it ends once stop
		// clears sock_in.
		if (sock_in == null) {
			initReadSocket();
		}
		if (sock_in == null) {
			return;
		}
		byte[] ba = new byte[2048];
		DatagramPacket data;

		while (sock_in != null) {
			// A fresh packet each time resets the length to the full 2048-byte buffer, which is
			// reused across reads.
			data = new DatagramPacket(ba, ba.length);
			try {
				sock_in.receive(data);
			} catch (IOException e) {
				Logger.error(this, "failed to receive", e);
				continue;
			}
			handlePacket(data);
			checkSessions();
		}
		thread = null;
	}

	/**
	 * Select an available multicast address.
	 */
	public String generateGroupAddress() {
		Random rand = new Random();
		int i, j;
		String address;
		boolean used;

		do {
			for (i = rand.nextInt() & 0xFF;
				i == 0 || i == 255;
				i = rand.nextInt() & 0xFF);
			for (j = rand.nextInt() & 0xFF;
				j == 0 || j == 255;
				j = rand.nextInt() & 0xFF);
			address = groupPrefix + i + "." + j;
			used = false;
			SapSession session;
			SapMedia media; Vector v;
			Vector all = (Vector) sessions.clone(); // the receiver thread changes the list meanwhile
			for (int x = 0; x < all.size(); x++) {
				session = (SapSession) all.elementAt(x);
				try {
					if (isAddressIncluded(session.getSessionAddress(),
										  session.getNumberOfAddresses(),
										  address)) {
						used = true;
						break;
					}
				} catch (UnknownHostException e) {
					return null;
				}
				v = session.getMedia();
				for (int y = 0; y < v.size(); y++) {
					media = (SapMedia) v.elementAt(y);
					try {
						if (isAddressIncluded(media.getAddress(),
											  media.getNumberOfAddresses(),
											  address))
							used = true;
					} catch (UnknownHostException e) {
						return null;
					}
					if (used)
						break;
				}
				if (used)
					break;
			}
		} while (used);
		return address;
    }

	/**
	 * Selects a port not used by any known session, in a range
	 * that depends on the priority.
	 *
	 * @return Sap multi-cast port number.
	 */
	public int generatePort(int priority) {
		// Unknown priorities use the LOW offset. The mask 16382 has its lowest bit clear, so the
		// random part is even and at most 16382: MEDIUM gives even ports from 32768 to 49150.
		int offset;
		switch (priority) {
		case LOWEST_PRIORITY:
			offset = 0;
			break;
		case LOW_PRIORITY:
			offset = 49152;
			break;
		case MEDIUM_PRIORITY:
			offset = 32768;
			break;
		case HIGH_PRIORITY:
			offset = 16384;
			break;
		default:
			offset = 49152;
		}
		Random r = new Random();
		int range = 16382; // mask for the random part of the port
		int port = offset + (r.nextInt() & range);

		// Only LOWEST can fall below 1024, and such ports are redrawn.
		while (port < 1024) {
			port = offset + (r.nextInt() & range);
		}
		boolean used = false;
		SapMedia media;
		Vector v;

		Vector all = (Vector) sessions.clone(); // the receiver thread changes the list meanwhile
		for (int x = 0; x < all.size(); x++) {
			v = ((SapSession) all.elementAt(x)).getMedia();
			for (int y = 0; y < v.size(); y++) {
				media = (SapMedia) v.elementAt(y);
				if (isPortIncluded(media.getPort(),
								   media.getNumberOfPorts(),
								   port)) {
					used = true;
					break;
				}
			}
			if (used) {
				break;
			}
		}
		if (used) {
			// A port already used by some media range is replaced by a fresh draw.
			return generatePort(priority);
		}
		return port;
	}

	private boolean isAddressIncluded(InetAddress myAddr,
									  int nbrOfAddr,
									  String otherAddr)
		throws UnknownHostException {
		if (myAddr == null) {
			return false;
		}
		InetAddress other = InetAddress.getByName(otherAddr);
		byte[] myBa = myAddr.getAddress();
		byte[] otherBa = other.getAddress();
		int i;
		for (i = 0; i < otherBa.length - 1; i++) {
			if (myBa[i] != otherBa[i]) {
				return false;
			}
		}
		int last = myBa[myBa.length - 1] & 0xff;
		int otherLast = otherBa[otherBa.length - 1] & 0xff;

		if (nbrOfAddr < 0) {
			nbrOfAddr = 1;
		}
		for (i = 0; i < nbrOfAddr; i++) {
			if (last == otherLast) {
				return true;
			}
			last++;
		}
		return false;
	}

	private boolean isPortIncluded(int port,
								   int nbrOfPorts,
								   int otherPort) {
		// Same range test for ports: 5004 with count 2 covers 5004 and 5005; a negative count
		// means one, and zero covers nothing.
		if (port <= 0) {
			return false;
		}
		if (nbrOfPorts < 0) {
			nbrOfPorts = 1;
		}
		for (int i = 0; i < nbrOfPorts; i++) {
			if (port == otherPort) {
				return true;
			}
			port++;
		}
		return false;
	}


	/** For testing only. */
	public static void main(String args[]) {
		// Starts listening with sessions kept in a fixed file, builds one audio session with a
		// generated address and port, and announces it; the non-daemon receiver thread keeps the
		// program running after main returns.
		Logger.trace = true;
		Logger.debug = true;
		SapManager sap = null;
		try {
			sap = new SapManager("/tmp/sessions");
		} catch (Exception e) {
			System.out.println("failed to create SapManager - " + e);
			return;
		}
		System.out.println("listening to the SAP group...");
		sap.print = true;
		sap.start();

		// Create a session announcement
		SapSession ses = new SapSession();

		// Fill in the Session info.
		ses.setName("Local Audio Test");
		ses.setInfo("multicast test");
		ses.setURL("http://www.abc.nowhere");
		ses.addEmail("nobody@localhost");
		ses.addPhone("1234567890");
		ses.setStartTime(3066307200L);
		ses.setEndTime(3068755200L);
		ses.setEncryptionKey(null);

		// Now for a bit of audio
		SapMedia media = new SapMedia();
		media.setName("audio");
		media.addFormat("PCM");
		try {
			media.setAddress(sap.generateGroupAddress());
		} catch (UnknownHostException e) {
			Logger.fatal(ses, "bad address");
		}
		media.setPort(sap.generatePort(SapManager.MEDIUM_PRIORITY));
		media.setTTL(15);
		media.setProtocol("RTP/AVP");
		media.setBandwidth(64);
		media.addAttribute("ptime:40");
		ses.addMedia(media);

		// Make it local and start announcing it to the world
		sap.createSession(ses);
	}
}
