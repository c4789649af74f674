/*
 * Runs the control side of an RTP session: it builds periodic compound reports (a sender or
 * receiver report followed by an SDES or BYE packet), parses incoming ones, and updates the shared
 * RTPSourceManager and its handler. The constructor prepares the local source and its SDES data,
 * start() arms the shared timer, and each timer firing calls sendControl, which formats a report,
 * sends it and schedules the next one. putReports recomputes the report interval rint from
 * mean_size, and mean_size is updated by both sent and received packets. stop() cancels the
 * pending timer and sends a final BYE.
 */
package inria.net.rtp;

import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.NTP;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;

public class RTCP extends RTPCommon implements EventHandler
{
    public static final int RTCP_SR     = 200;
    public static final int RTCP_RR     = 201;
    public static final int RTCP_SDES   = 202;
    public static final int RTCP_BYE    = 203;
    public static final int RTCP_APP    = 204;


    public static final byte   RTCP_SDES_END        =  0;
    public static final byte   RTCP_SDES_CNAME      =  1;
    public static final byte   RTCP_SDES_NAME       =  2;
    public static final byte   RTCP_SDES_EMAIL      =  3;
    public static final byte   RTCP_SDES_PHONE      =  4;
    public static final byte   RTCP_SDES_LOC        =  5;
    public static final byte   RTCP_SDES_TOOL       =  6;
    public static final byte   RTCP_SDES_NOTE       =  7;
    public static final byte   RTCP_SDES_PRIV       =  8;


    public static final int RTCP_SDES_MIN       =  1;
    public static final int RTCP_SDES_MAX       =  8;


    /**
     * Share of session bandwidth given to control traffic. The factors 4 and 1.333 in putReports
     * are the reciprocals of the sender and receiver fractions below.
     */
    protected static final double    RTCP_SESSION_BW_FRACTION = 0.05;
    /**
     * Lower bound in milliseconds on the report interval while we are not sending data.
     */
    protected static final int       RTCP_MIN_RPT_TIME  = 8000;
    protected static final double RTCP_SENDER_BW_FRACTION = 0.25;
    protected static final double RTCP_RECEIVER_BW_FRACTION = 0.75;
    /**
     * Weight of each new packet size in the moving average kept in mean_size.
     */
    protected static final double    RTCP_SIZE_GAIN = 0.125;    // 1/8


    /**
     * Counts sent SDES packets; its low three bits choose which extra item goes out with the
     * CNAME.
     */
    private int        sdes_seq;
    /**
     * rint comes out in milliseconds from mean_size in bytes, so this value works as bytes per
     * millisecond; with 0.05 it gives rtcp_inv_bw = 1 / 0.4 = 2.5.
     */
    protected double   bandwidth = 8.0;
    protected double   rtcp_inv_bw;
    /**
     * Running average size of control packets in bytes, with 28 bytes added to each packet (the
     * IPv4 plus UDP header sizes).
     */
    protected double   mean_size = 128.0;
    /**
     * Current report interval in ms, recomputed by every putReports call and randomized by
     * setTimeout.
     */
    protected int      rint = 2000;

    /**
     * One timer thread serves every instance and is created by the first constructor.
     */
    private static EventManager timer = null;

    /**
     * Handle of the pending timer registration, or null when none is armed; it is needed to cancel
     * the timer.
     */
    private Object     event;



/*============================== Constructors ============================*/



    public RTCP(String dest, int port, int ttl, RTPEventHandler ceh)
	throws RTPException
    {
		this(dest, port, ceh);
		setTTL(ttl);
    }



    public RTCP(String dest, int port, RTPEventHandler ceh)
	throws RTPException
    {
		this(ceh);
		InetAddress destaddr = null;
		try
		{
			destaddr = InetAddress.getByName(dest);
		}
		catch (UnknownHostException e) {
            throw new
			RTPException(e.toString());
		}
		setup(destaddr, port);
    }



    public RTCP(InetAddress dest, int port, int ttl, RTPEventHandler ceh)
	throws RTPException
    {
		this(dest, port, ceh);
		setTTL(ttl);
    }



    public RTCP(InetAddress dest, int port, RTPEventHandler ceh)
	throws RTPException
    {
		this(ceh);
		setup(dest, port);
    }



    protected void
	setup(InetAddress dest, int port)
	throws RTPException
    {
		// RTCP takes the odd port next to the data port: 5004 becomes 5005, while an odd 5005 is
		// kept.
		int rtcpPort = port;
		if(rtcpPort % 2 == 0)
			rtcpPort++;
		try
		{
			initialize(dest, rtcpPort);
		}
		catch (IOException e) {
			throw new RTPException(e.toString());
		}
    }


	

    /**
     * Every other public constructor passes through here, so no instance ends up without a
     * handler; the source manager gets the same handler for its own events.
     */
    protected RTCP(RTPEventHandler ceh)
	throws RTPException
    {
		this();
		if(ceh == null)
		{
		    throw new  RTPException("null event handler");
		}
		else
		{
		    handler = ceh;
		    sm.setEventHandler(handler);
		    return;
		}
    }


    protected RTCP()
	throws RTPException
    {
		// initTimer is synchronized, but this null test is not, so the shared manager may be
		// fetched more than once; isAlive keeps it from being started twice.
		if(timer == null)
		{
			initTimer();
		}
		sm = new RTPSourceManager();
		whoami = sm.whoami();
		initUserInfo();
		// With the defaults this is 1 / (8.0 * 0.05) = 2.5.
		rtcp_inv_bw = 1.0D / (bandwidth * RTCP_SESSION_BW_FRACTION);
		sdes_seq = 0;
    }



    private static synchronized void
	initTimer()
    {
		timer = EventManager.shared();
		if(!timer.isAlive())
		{
			// Marked as a daemon before starting, so the timer thread alone does not keep the JVM
			// running.
			timer.setDaemon(true);
			timer.start();
		}
    }



/*=================================== Misc ===============================*/



    public void
	initUserInfo()
    {
		InetAddress localHost = Utilities.getLocalHost();
		String host = localHost.getHostName();
		// A host name without a dot is replaced by the numeric address so the CNAME stays usable
		// outside the local domain.
		if(host.indexOf('.') < 0)
			host = localHost.getHostAddress();
		String user = System.getProperty("user.name");
		String cname = user + "@" + host;
		whoami.sdes(RTCP_SDES_CNAME, cname);
		// Properties that are unset give null items, which putSDESItem leaves out of the packet.
		String name = System.getProperty("user.rtpname");
		whoami.sdes(RTCP_SDES_NAME, name);
		String email = System.getProperty("user.email");
		if(email != null)
		{
			whoami.sdes(RTCP_SDES_EMAIL, email);
		} else {
			whoami.sdes(RTCP_SDES_EMAIL, cname);
		}
		String phone = System.getProperty("user.phone");
		whoami.sdes(RTCP_SDES_PHONE, phone);
		String tool = System.getProperty("user.tool");
		whoami.sdes(RTCP_SDES_TOOL, tool);
		sm.changed(RTPEventHandler.MEMBER_ATTRIBUTE_CHANGE);
    }



/*=================================== Startup ===============================*/



    public void
	start()
    {
		super.start();
		// setTimeout does nothing while thread is null, so it has to come after super.start().
		setTimeout(rint);
    }



    public void
	stop()
    {
		// Cancelling first keeps a timer firing from sending another report after the BYE.
		if(event != null)
		{
			timer.recallTimer(event);
			event = null;
		}
		// sendControl sends nothing once thread is null, so the BYE goes out before the base class
		// stops.
		sendControl(true);
		super.stop();
    }



/*============================== RTCP Output =============================*/


    private int
	SdesPacket(byte buf[], int i)
    {
		int start = i;
		// -127 is 0x81 (version 2, one chunk); bytes 2 and 3 are filled in at the end.
		buf[i++] = -127;
		buf[i++] = (byte)RTCP_SDES;
		i += 2;
		Utilities.intToByte(whoami.ssrc, buf, i);
		i += 4;
		i += putSDESItem(buf, i, RTCP_SDES_CNAME, whoami.sdes(RTCP_SDES_CNAME));
		// The counter is incremented before the switch. Over eight packets the NAME item goes out
		// four times (odd values), EMAIL twice (0 and 4), TOOL once (2) and NOTE once (6).
		sdes_seq++;
		// rotate the secondary item sent along with the CNAME
		switch(sdes_seq & 7)
		{
		case 0:
		case 4:
			i += putSDESItem(buf, i, RTCP_SDES_EMAIL, whoami.sdes(RTCP_SDES_EMAIL));
			break;

		case 6:
			i += putSDESItem(buf, i, RTCP_SDES_NOTE, whoami.sdes(RTCP_SDES_NOTE));
			break;

		case 2:
			i += putSDESItem(buf, i, RTCP_SDES_TOOL, whoami.sdes(RTCP_SDES_TOOL));
			break;

		default:
			i += putSDESItem(buf, i, RTCP_SDES_NAME, whoami.sdes(RTCP_SDES_NAME));
			break;
		}
		// The END item, followed by zero padding up to the next 32-bit boundary; i % 4 of 1 adds
		// three bytes and 0 adds none.
		buf[i++] = 0;
		for(int k = i % 4; k > 0 && k < 4; k++)
			buf[i++] = 0;

		// The length field counts 32-bit words minus one. For example, 8 header bytes, a 12-byte
		// CNAME item, a 7-byte NAME item and END give 28 bytes, which is 6.
		int length = (i - start >> 2) - 1;
		buf[start + 2] = (byte)(length >> 8 & 0xff);
		buf[start + 3] = (byte)(length & 0xff);
		return i - start;
    }



    private int
	putSDESItem(byte buf[], int i, byte type, String s)
    {
		// A missing value writes nothing and returns 0, so the caller's offset stays where it is.
		if(s == null)
			return 0;
		byte b[] = s.getBytes();
		int len = b.length;
		// The item length must fit in its one unsigned byte. The bytes come from the platform
		// default charset, so the limit applies to the encoded length.
		if(len == 0 || len > 255)
		{
			Logger.error(this, "send sdes item bad length (" + len + ")");
			return 0;
		}
		buf[i] = type;
		buf[i + 1] = (byte)len;
		System.arraycopy(b, 0, buf, i + 2, len);
		return len + 2;
    }



    private int
	ByePacket(byte buf[], int i)
    {
		// Version 2 with one SSRC, and a length of 1, i.e. two 32-bit words.
		buf[i++] = -127;
		buf[i++] = (byte)RTCP_BYE;
		buf[i++] = 0;
		buf[i++] = 1;
		Utilities.intToByte(whoami.ssrc, buf, i);
		return 8;
    }



    private void
	sendControl(boolean bye)
    {
		byte buf[] = null;
		int len = 0;
		// Nothing is sent or scheduled while the session thread is not running.
		if(thread == null)
			return;
		buf = new byte[1024];
		len = format(buf, bye);
		send(buf, len, ttl);
		whoami.lt_ctrl = System.currentTimeMillis();
		// Sources are checked against the interval that putReports just computed inside format.
		if(rint > 0)
			sm.checkSources(rint);
		if(sm.changed() != 0)
		{
			// Changes are reported once and then cleared, so the next report or parse starts with
			// no flags set.
			handler.ctrlproc(sm.changed(), null);
			sm.resetChangeFlag();
		}
		if(bye)
		{
			return;
		} else {
			// Example: with mean_size 128 and a 172-byte packet, 128 + 0.125 * (200 - 128) = 137.
			mean_size += RTCP_SIZE_GAIN * ((double)(len + 28) - mean_size);
			// The BYE branch returns above, so only regular reports schedule a successor.
			setTimeout(rint);
			return;
		}
    }



    protected int
	format(byte buf[], boolean bye)
    {
		int i = 0;
		int j = 0;
		i += j;
		// The report always comes first in the compound packet, followed by SDES or BYE.
		j = putReports(buf, i);
		i += j;
		if(bye)
			j = ByePacket(buf, i);
		else
			j = SdesPacket(buf, i);
		i += j;
		return i;
    }



    private int
	putReports(byte buf[], int i)
    {
		int start = i;
		// 0x80 is version 2 with a report count of 0; the count and the type are filled in below.
		buf[i++] = -128;
		i += 3;
		Utilities.intToByte(whoami.ssrc, buf, i);
		i += 4;
		long now = System.currentTimeMillis();
		// A sender report is chosen only when we sent data packets since the previous report;
		// lpackets is moved forward so the next report compares against now.
		if(whoami.packets != whoami.lpackets)
		{
			buf[start + 1] = (byte)RTCP_SR;
			i += putSenderInfo(buf, i);
			whoami.lpackets = whoami.packets;
		} else {
			buf[start + 1] = (byte)RTCP_RR;
		}
		int count = 0;
		int nactive = 0;
		// A sender with no new packets still counts as active if it sent control traffic within 32
		// report intervals, with at least 2000 ms allowed.
		int activeTime = rint * 32;
		if(activeTime < 2000)
			activeTime = 2000;
		for(Enumeration e = sm.sources(); e.hasMoreElements();)
		{
			RTPSource rtpsource = (RTPSource)e.nextElement();
			if(whoami.ssrc != rtpsource.ssrc && (rtpsource instanceof RTPSender))
			{
				RTPSender rtpsender = (RTPSender)rtpsource;
				int newPackets = rtpsender.packets() - rtpsender.lpackets;
				if(newPackets == 0)
				{
					if(now - rtpsender.lt_ctrl <= activeTime)
						nactive++;
				} else {
					nactive++;
					int received = rtpsender.packets() - rtpsender.duplicated;
					rtpsender.lpackets = rtpsender.packets();
					Utilities.intToByte(rtpsender.ssrc, buf, i);
					i += 4;
					// Cumulative loss is the expected count from the start sequence to the
					// extended highest sequence minus packets received without duplicates.
					// Example: start 1000, highest 1100 and 95 received give 101 - 95 = 6.
					int lost = rtpsender.highestSeqnoGot() + (rtpsender.cycles() << 16) - rtpsender.startseq() + 1 - received;
					int newLost = lost - rtpsender.labs_lost;
					rtpsender.labs_lost = lost;
					// Packets expected since the previous report, which is the base for the loss
					// fraction below.
					int expected = RTPCommon.diff16(rtpsender.highestSeqnoGot(), rtpsender.lmax_seqno);
					rtpsender.lmax_seqno = rtpsender.highestSeqnoGot();
					if(newLost > 0)
					{
						// The fraction is newLost * 256 / expected. Example: 5 lost of 50 gives
						// 25. When the loss is at least the expected count, 0xFF is written.
						if(expected > newLost)
							buf[i++] = (byte)((newLost << 8) / expected);
						else
							buf[i++] = -1;
					} else {
						buf[i++] = 0;
					}
					if(lost > 0)
					{
						buf[i++] = (byte)(lost >> 16 & 0xff);
						buf[i++] = (byte)(lost >> 8 & 0xff);
						buf[i++] = (byte)(lost & 0xff);
					} else {
						buf[i++] = 0;
						buf[i++] = 0;
						buf[i++] = 0;
					}
					Utilities.intToByte(rtpsender.highestSeqnoGot() + (rtpsender.cycles() << 16), buf, i);
					i += 4;
					// The jitter field is always written as zero.
					Utilities.intToByte( 0, buf, i);
					i += 4;
					if(rtpsender.sr_ntp != 0L)
					{
						// DLSR is the time since that source's last SR arrived, in units of
						// 1/65536 second. After more than 30 s, both DLSR and LSR are sent as
						// zero.
						int dlsr = (int)(now - rtpsender.sr_lt);
						int lsr = 0;
						if(dlsr > 30000)
						{
						    dlsr =  0;
						    lsr =  0;
						}
						else
						{
						    dlsr = NTP.millisToFixedPoint32(dlsr);
						    // LSR is the middle 32 bits of the NTP time taken from the last SR.
						    lsr = (int)(rtpsender.sr_ntp >> 16);
						}
						Utilities.intToByte(lsr, buf, i);
						i += 4;
						Utilities.intToByte(dlsr, buf, i);
						i += 4;
					} else {
						Utilities.intToByte( 0, buf, i);
						i += 4;
						Utilities.intToByte( 0, buf, i);
						i += 4;
					}
					count++;
					// The report count field has five bits, so at most 31 blocks are written.
					if(count >= 31)
						break;
				}
			}
		}

		buf[start] |= (byte)(count & 0x1f);
		// i counts from the start of the buffer; format passes 0, so this equals the packet size
		// in words minus one.
		int length = (i >> 2) - 1;
		buf[start + 2] = (byte)(length >> 8 & 0xff);
		buf[start + 3] = (byte)(length & 0xff);
		// We count as a sender if our last data went out less than 32 s ago.
		boolean weSent = now - whoami.timeForData() < 32000L;
		double d = rtcp_inv_bw;
		if(count > 0)
			if(weSent)
			{
				d *= 4D;
				nactive = count;
			} else {
				d *= 1.3333333333333333D;
				nactive -= count;
			}
		// Example: we are sending with 2 report blocks and mean_size 128, so 128 * 2 * (2.5 * 4) =
		// 2560, which the floor below raises to 4000 ms. A receiver with nothing to report gets 0,
		// raised to 8000.
		rint = (int)(mean_size * (double)nactive * d);
		if(weSent)
		{
			if(rint < 4000)
				rint = 4000;
		} else {
			if(rint < RTCP_MIN_RPT_TIME)
				rint = RTCP_MIN_RPT_TIME;
		}
		return i - start;
    }



    private int
	putSenderInfo(byte buf[], int i)
    {
		int start = i;
		long ntp = NTP.ntp64(System.currentTimeMillis());
		int fraction = (int)ntp;
		int seconds = (int)(ntp >> 32);
		Utilities.intToByte(seconds, buf, i);
		i += 4;
		Utilities.intToByte(fraction, buf, i);
		i += 4;
		// The RTP timestamp field holds the middle 32 bits of the same NTP value.
		Utilities.intToByte((int)(ntp >> 16), buf, i);
		i += 4;
		Utilities.intToByte(whoami.packets(), buf, i);
		i += 4;
		Utilities.intToByte(whoami.bytes(), buf, i);
		i += 4;
		return i - start;
    }






/*================================== Parsing ===============================*/



    protected void
	parse(byte buf[], int len, InetAddress from)
    {
		int version = 0;
		int length = -1;
		int type = -1;
		int offset = -1;
		byte payload[];
		// The version is the top two bits of the first byte; only 2 is accepted.
		version = (buf[0] & 0xff) >> 6;
		if(version != 2)
		{
			badversion++;
			if(Logger.debug)
				Logger.debug(this, "bad version (" + version + ") from " + from.getHostName());
			return;
		}
		if(len < 8)
		{
			runts++;
			if(Logger.debug)
				Logger.debug(this, "packet too short (" + len + ")");
			return;
		}
		type = buf[1] & 0xff;
		switch(type)
		{
		case RTCP_SR:
		case RTCP_RR:
		case RTCP_SDES:
		case RTCP_BYE:
			// Incoming packets feed the same average as our own, so the interval follows
			// everyone's packet sizes.
			mean_size += RTCP_SIZE_GAIN * ((double)(len + 28) - mean_size);
			int ssrc = Utilities.byteToInt(buf, 4);
			// Our own packets are dropped unless loopback is set, matched by both SSRC and source
			// address.
			if(!loopback && whoami.ssrc == ssrc && whoami.addr.equals(from))
				return;
			RTPSource rtpsource = sm.lookup(ssrc, ssrc, from);
			if(rtpsource == null)
				return;
			for(offset = 0; offset < len;)
			{
				if(offset + 4 > len)
				{
					runts++;
					break;
				}
				// The length field holds 32-bit words minus one, so 6 means a 28-byte subpacket.
				length = ((buf[offset + 2] & 0xff) << 8 | buf[offset + 3] & 0xff) + 1 << 2;
				if(length <= 0)
					break;
				if(length > len - offset)
				{
					runts++;
					break;
				}
				if((buf[offset] & 0xff) >> 6 != 2)
				{
					rtpsource.badsessver++;
					break;
				}
				type = buf[offset + 1] & 0xff;
				switch(type)
				{
				case RTCP_SR:
					parseSR(buf, offset, length, rtpsource, from);
					break;

				case RTCP_RR:
					parseRR(buf, offset, length, rtpsource, from);
					break;

				case RTCP_SDES:
					parseSDES(buf, offset, length, rtpsource, from);
					break;

				case RTCP_BYE:
					parseBYE(buf, offset, length, rtpsource, from);
					break;

				default:
					// Subpacket types not handled here are copied out and offered to the handler;
					// a refusal counts as a bad payload type.
					payload = new byte[length];
					System.arraycopy(buf, offset, payload, 0, length);
					if(!handler.extproc(payload, from))
					{
						if(Logger.debug)
							Logger.debug(this, "bad payload type (" + type + ")");
						bad_pt++;
					}
					break;
				}
				offset += length;
			}

			// putReports uses this time to decide whether a silent sender is still active.
			rtpsource.lt_ctrl = System.currentTimeMillis();
			if(sm.changed() != 0)
			{
				handler.ctrlproc(sm.changed(), null);
				sm.resetChangeFlag();
			}
			return;
		}
		// A packet whose first subpacket is not SR, RR, SDES or BYE goes to the handler whole.
		payload = new byte[len];
		System.arraycopy(buf, 0, payload, 0, len);
		if(!handler.extproc(payload, from))
		{
			if(Logger.debug)
				Logger.debug(this, "bad payload type (" + type + ")");
			bad_pt++;
		}
    }



/*================================= ParserSDES=============================*/


    private void
	parseSDES(byte buf[], int i, int length, RTPSource rtpsource, InetAddress from)
    {
		int ssrc = 0;
		RTPSource chunkSource = null;
		int end = i + length;
		if(length < 8)
		{
			rtpsource.badsdes++;
			return;
		}
		// The low five bits give the number of chunks.
		int chunks = buf[i] & 0x1f;
		i += 4;
		// Each chunk is an SSRC, its items up to END, then zero padding to a 32-bit boundary.
		for(; chunks > 0; chunks--)
		{
			if(i + 4 > end)
				break;
			ssrc = Utilities.byteToInt(buf, i);
			i += 4;
			// Chunks for other SSRCs are looked up with the sending source's SSRC as the second
			// argument.
			if(rtpsource.ssrc != ssrc)
			{
				chunkSource = sm.lookup(ssrc, rtpsource.ssrc, from);
			} else {
				chunkSource = rtpsource;
			}
			if(chunkSource == null)
				return;
			do
			{
				if(i >= end)
					break;
				int itemType = buf[i++] & 0xff;
				if(itemType == RTCP_SDES_END)
					break;
				// A truncated item ends parsing at once, without counting badsdes.
				if(i >= end)
					return;
				int itemLength = buf[i++] & 0xff;
				if(itemLength + i > end)
					return;
				// Only types 1 to 8 are stored; sdes returns true when the value changed, which
				// raises the attribute-change flag.
				if(itemType >= RTCP_SDES_MIN && itemType <= RTCP_SDES_MAX && chunkSource.sdes(itemType, new String(buf, i, itemLength)))
				{
					sm.changed(RTPEventHandler.MEMBER_ATTRIBUTE_CHANGE);
				}
				i += itemLength;
			} while(true);
			// Skips padding so that the next chunk starts on a 32-bit boundary counted back from
			// the packet end.
			while((end - i) % 4 != 0)
				i++;
		}

		// Chunks left over mean the packet ran out before its declared count.
		if(chunks > 0)
			rtpsource.badsdes++;
    }



/*================================= Parser BYE =============================*/



    private void
	parseBYE(byte buf[], int i, int length, RTPSource rtpsource, InetAddress from)
    {
		int count = 0;
		RTPSource leaving = null;
		int end = i + length;
		count = buf[i] & 0x1f;
		i += 4;
		for(; count > 0; count--)
		{
			if(i + 4 > end)
			{
				rtpsource.badbye++;
				return;
			}
			int ssrc = Utilities.byteToInt(buf, i);
			i += 4;
			if(rtpsource.ssrc != ssrc)
			{
				// SSRCs are resolved through get here, and unresolved ones are passed over.
				leaving = sm.get(ssrc);
			} else {
				leaving = rtpsource;
			}
			if(leaving != null)
				sm.gone(leaving);
		}
    }



/*============================= Parser SR =================================*/



    private void
	parseSR(byte buf[], int i, int length, RTPSource rtpsource, InetAddress from)
    {
		RTPSender rtpsender = null;
		// 8 header bytes plus 20 bytes of sender info is the smallest valid SR.
		if(length < 28)
			return;
		int count = buf[i] & 0x1f;
		i += 4;
		int ssrc = Utilities.byteToInt(buf, i);
		i += 4;
		if(rtpsource.ssrc != ssrc)
		{
			rtpsender = sm.lookupSender(ssrc, ssrc, from);
		} else {
			rtpsender = sm.lookupSender(rtpsource.csrc, rtpsource.ssrc, from);
		}
		if(rtpsender == null)
			return;
		int seconds = Utilities.byteToInt(buf, i);
		i += 4;
		int fraction = Utilities.byteToInt(buf, i);
		i += 4;
		// The fraction is masked so its sign bit does not spread into the seconds.
		long ntp = (long)seconds << 32 | fraction &0xffffffffL;
		// Skips the RTP timestamp.
		i += 4;
		int packetCount = Utilities.byteToInt(buf, i);
		i += 4;
		rtpsender.sr_packets = packetCount;
		int octetCount = Utilities.byteToInt(buf, i);
		i += 4;
		if(rtpsender.sr_ntp != 0L)
		{
			long elapsed = ntp - rtpsender.sr_ntp;
			// Converts the NTP gap to ms. Example: 2 s and a fraction of 0x80000000 give 2500 ms;
			// 10000 more octets over that time give a rate of 4000 bytes per second.
			int ms = (int)((elapsed & 0xffffffffL) * 1000L >> 32) + (int)(elapsed >> 32) * 1000;
			if(ms > 0)
				rtpsender.rate = (int)((octetCount - rtpsender.sr_bytes) * 1000L / ms);
			else
				rtpsender.rate =  0;
		}
		rtpsender.sr_bytes = octetCount;
		rtpsender.sr_ntp = ntp;
		// sr_ntp and sr_lt are what putReports later uses for LSR and DLSR.
		rtpsender.sr_lt = System.currentTimeMillis();
		parse_rr_records(rtpsender, buf, i, count, length - 28, from);
    }



/*============================= Parser RR =================================*/



    private void
	parseRR(byte buf[], int i, int length, RTPSource rtpsource, InetAddress from)
    {
		RTPSource reporter = null;
		int count = buf[i] & 0x1f;
		// Without report blocks there is nothing to read.
		if(count ==  0)
			return;
		if(length < 8)
			return;
		i += 4;
		int ssrc = Utilities.byteToInt(buf, i);
		i += 4;
		if(rtpsource.ssrc != ssrc)
		{
			reporter = sm.lookup(ssrc, ssrc, from);
		} else {
			reporter = rtpsource;
		}
		if(reporter == null)
			return;
		length -= 8;
		parse_rr_records(reporter, buf, i, count, length, from);
    }



    private void
	parse_rr_records(RTPSource rtpsource, byte buf[], int i, int count, int left,
					 InetAddress from)
    {
		final int recordsz = 24;
		// Blocks are read while at least 24 bytes remain; only blocks about our own SSRC are read.
		for(; left >= recordsz; left -= recordsz)
		{
			int l = Utilities.byteToInt(buf, i);
			if(l != whoami.ssrc)
			{
				i += recordsz;
			} else {
				i += 4;
				// Example: a byte of 25 gives 25 / 256, about 0.098.
				rtpsource.fracLost = (buf[i++] & 0xff) / 256D;
				rtpsource.absLost = (buf[i++] & 0xff) << 16 | (buf[i++] & 0xff) << 8 | buf[i++] & 0xff;
				rtpsource.ehsr = Utilities.byteToInt(buf, i);
				i += 4;
				rtpsource.jitter = Utilities.byteToInt(buf, i);
				i += 4;
				int lsr = Utilities.byteToInt(buf, i);
				i += 4;
				int dlsr = Utilities.byteToInt(buf, i);
				i += 4;
				if(lsr != 0)
				{
					l = NTP.ntp32(System.currentTimeMillis());
					// Round trip is now minus LSR minus DLSR, in 1/65536 s. Example: 0.3 s since
					// the SR, less a 0.2 s delay, gives 100 ms.
					int rtt = l - lsr - dlsr;
					rtt = NTP.fixedPoint32ToMillis(rtt);
					if(rtt >= 0)
						rtpsource.roundtrip = rtt;
					else
						Logger.error(this, "bad rtt " + rtt + " " + rtpsource + " " + l + "/" + dlsr + "/" + lsr);
				}
				if(Logger.debug)
					Logger.debug(this, "RR=" + rtpsource.sdes(RTCP_SDES_CNAME) + " frac=" + rtpsource.fracLost + " sum=" + rtpsource.absLost + " expected=" + rtpsource.ehsr);
			}
		}

    }






/*============================ EventHandler ================================*/


    public void
	handleTimerEvent(Object arg, long time)
    {
		// The registration has already fired, so clearing it keeps setTimeout from recalling a
		// spent handle.
		event = null;
		sendControl(false);
    }




/*=============================== Misc ==============================*/


    protected void
	setTimeout(int interval)
    {
		if(timer == null || thread == null)
			return;
		// Only one timer is kept pending at a time.
		if(event != null)
			timer.recallTimer(event);
		Random random = new Random();
		// The delay is spread between 0.5 and 1.5 times the interval; 4000 gives 2000 to 6000 ms.
		int delay = (int)((random.nextDouble() + 0.5D) * interval);
		event = timer.registerTimer(delay, this, null);
    }



}
