package inria.gib.conference;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPSource;
import inria.www.WebPool;

import java.util.Enumeration;

/**
 * RadioSession
 *
 * The conference session on the web group: sends the pages of the senders, receives the
 * others' into the cache, and keeps the list of attendees (the RTP members).
 */
public class RadioSession extends ConferenceSession {

  public RadioSession(WebPool wp, MidpEventHandler h, ConferenceChannelConfig c) throws MidpException {
    super(wp, h, c);
  }

  /**
   * Joins the web group; RTCP gives our tool name with the other SDES items.
   */
  public void join(String addr, int port, int ttl) throws RTPException {
    if(config != null && config.toolName != null)
      System.setProperty("user.tool", config.toolName);
    super.join(addr, port, ttl);
  }

  /**
   * Refreshes the RTCP SDES items (name, e-mail...) from the system properties.
   */
  public void initUserInfo() {
    if(lrmp != null)
      lrmp.initUserInfo();
  }

  /**
   * Number of members, counting ourselves.
   */
  public int getReceiverCount() {
    return lrmp == null ? 0 : lrmp.getReceiverCount();
  }

  public RTPSource getAttendee(int ssrc) {
    return lrmp == null ? null : lrmp.getAttendee(ssrc);
  }

  /**
   * @return the RTPSources of the session
   */
  public Enumeration getAttendees() {
    return lrmp == null ? null : lrmp.getAttendees();
  }

  /**
   * Membership events go up with the failures.
   */
  public void ctrlproc(int event, Object info) {
    if(event == MidpEventHandler.MembershipChange
        || event == MidpEventHandler.MemberAttributeChange
        || event == MidpEventHandler.MemberStatusChange) {
      if(handler != null)
        handler.processMidpEvent(event, info);
    } else
      super.ctrlproc(event, info);
  }

  protected void processIndex(MidpAttributeList al, MidpEntity src) {
  }

  protected void processFetch(MidpAttributeList al, MidpEntity src) {
  }

  protected void processPolling(MidpAttributeList al, MidpEntity src) {
  }
}
