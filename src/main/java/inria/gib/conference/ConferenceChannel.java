/*
 * Runs a conferencing channel over two sessions that share the web pool. A radio session on the
 * medium's group and port carries web frames to everyone. A dialog session on a derived address
 * and port is joined only while sending is enabled. join checks the medium, builds both sessions,
 * joins the radio session and tags both sessions with localUserID. send uses the send history in
 * SessionStats to decide whether a frame is embedded, and it limits how often embedded non-HTML
 * objects are resent. Received frames go into the receive history before they reach the handler,
 * and fetch requests go to the dialog session. Most accessors return 0 or null when no radio
 * session exists.
 */
package inria.gib.conference;

import inria.gib.channel.ChannelException;
import inria.gib.file.FileChannel;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpRegistry;
import inria.net.lrmpRtp.LrmpStats;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPSource;
import inria.net.sap.SapMedia;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * ConferenceChannel.java
 *
 * Conferencing channel that shares web frames with the community
 * through a radio session and a dialog session.
 *
 */
public class ConferenceChannel extends FileChannel {

  RadioSession        radio;
  DialogSession       dialog;
  protected boolean   sendEnable = false;
  ConferenceChannelConfig config;
  protected SessionStats stats;


  /**
   * Constructor.
   *
   * @param  config  Conferencing session parameters.
   */
  public ConferenceChannel(ConferenceChannelConfig config) {
    super();
    this.config = config;
    stats = new SessionStats();
  }

  /**
   * Joins the conferencing session.
   *
   * @exception  ChannelException  on failure.
   */
  public void join() throws ChannelException {
    // initialize() runs before the early return, so it runs on every call to join, even when
    // already joined.
    initialize();
    if(radio != null)
      return;

    SapMedia m = getMedium();
    if(m == null || m.getAddress() == null)
      throw new ChannelException("media not initialized");

    if(m.getPort()<0 || m.getPort()>65535)
      throw new ChannelException("bad port - "+m.getPort());

    if(m.getTTL()<0 || m.getTTL()>255)
      throw new ChannelException("bad ttl - "+m.getTTL());

    try {
      radio = new RadioSession(wpool, this, config);
      dialog = new DialogSession(wpool, this, config);
      // The dialog parameters are set before any join, so a later enableSend can join with them.
      dialog.setSessionParameters(getDialogueAddress(m.getAddress()),
          getDialoguePort(m.getPort()), m.getTTL());
    } catch (MidpException ex) {
      throw new ChannelException(ex.toString());
    }

    try {
      radio.join(m.getAddress().getHostAddress(),
          m.getPort(), getTTL());
      // leave does not reset sendEnable, so after a leave and a rejoin the dialog session is
      // joined again here.
      if(sendEnable) {
        dialog.join();
      }
    } catch (RTPException ex) {
      throw new ChannelException(ex.toString());
    }
    radio.setEntityID(localUserID);
    dialog.setEntityID(localUserID);
  }

  protected String getDialogueAddress(InetAddress addr) {
    // A multicast group gets the last byte shifted by 1 (by -1 from 255), so the dialogue never
    // lands on the talk group, whose last byte is shifted by 2 on the same port. A unicast address
    // is kept.
    if(!addr.isMulticastAddress())
      return addr.getHostAddress();
    byte[] b = addr.getAddress();
    int last = b[b.length-1] & 0xff;
    b[b.length-1] = (byte)(last < 255 ? last+1 : last-1);
    try {
      return InetAddress.getByAddress(b).getHostAddress();
    } catch(UnknownHostException e) {
      return addr.getHostAddress();
    }
  }

  protected int getDialoguePort(int rtpPort) {
    // For example, port 5000 gives 5002 and port 50000 gives 49998, so the result stays within the
    // 16-bit port range.
    return rtpPort<49150 ? rtpPort+2 : rtpPort-2;
  }

  public String getSource(String url) {
    return wpool != null ? wpool.getSource(url) : null;
  }

  /**
   * Enables sending capability and joins the dialog session.
   */
  public void enableSend() {
    // Repeated calls do nothing. This needs the dialog session created by join.
    if(!sendEnable) {
      sendEnable = true;
      dialog.keepJoined(sendEnable);
      try {
        dialog.join();
      } catch (RTPException ex) {
        Logger.error(this, "failed to join dialog session", ex);
      }
    }
  }

  /**
   * Disables sending capability and leaves the dialog session.
   */
  public void disableSend() {
    // keepJoined(false) comes before leave, the same order that enableSend uses.
    if(sendEnable) {
      sendEnable = false;
      dialog.keepJoined(sendEnable);
      dialog.leave();
    }
  }

  /**
   * Leaves the conferencing session.
   */
  public void leave() {
    // Both sessions are nulled, so the accessors below fall back to 0 or null and join can rebuild
    // them.
    if(radio != null) {
      radio.leave();
      radio = null;
    }
    if(dialog != null) {
      dialog.leave();
      dialog = null;
    }
    super.leave();
  }

  protected String getIndexFileName() {
    return null;
  }

  public void initUserInfo() {
    // Needs a joined channel, because radio is null otherwise.
    radio.initUserInfo();
  }

  public void showStatus(String s) {
    if(handler != null)
      handler.showStatus(this,s);
  }

  public void processMidpEvent(int code, Object arg) {
    if(handler == null)
      return;
    // Same mapping as the chat channel: unknown codes are ignored, and a ReceptionFailure becomes
    // status text.
    switch(code) {
    case MembershipChange:
      handler.processChannelEvent(this, MembershipChange);
      break;
    case MemberAttributeChange:
      handler.processChannelEvent(this, MemberAttributeChange);
      break;
    case MemberStatusChange:
      handler.processChannelEvent(this, MemberStatusChange);
      break;
    case ReceptionFailure:
      handler.showStatus(this, "failed to receive "+arg);
      break;
    }
  }

  public void setFetchDelay(int msec) {
    dialog.setFetchDelay(msec);
  }

  public void send(WebFrame frame) {
    if(!sendEnable)
      return;

    // parentSentFrame scans the send history from newest to oldest. It stops at the first HTML
    // frame with a different URL that nests this URL, or that is itself not embedded. If a.html
    // was sent and nests img.gif, then img.gif is marked embedded with NoAction.
    if(stats.parentSentFrame(frame.getURL()) != null) {
      frame.embedded = true;
      frame.action = MidpRegistry.NoAction;
    } else {
      frame.embedded = false;
      frame.action = MidpRegistry.PlayAction;
    }

    // HTML frames and non-embedded frames are always recorded and sent. Embedded non-HTML objects
    // are sent only if the config allows it, and they are not added to the send history.
    if(!frame.embedded || frame.getContentType().startsWith("text/html")) {
      stats.addToSendHistory(frame);
      radio.send(frame);
    } else if(config.sendEmbeddedObjects) {
      // embedded objects are resent only after the update interval
      long lastSent;
      // If lastSendTime is 1000, lastReceiveTime is 5000 and embeddedUpdateTime is 300000, then
      // lastSent is 5000 and the object goes out again only once the clock reaches 305000.
      if(frame.getSource() == null)
        lastSent = frame.lastSendTime();
      else
        lastSent = frame.lastSendTime() > frame.lastReceiveTime() ?
            frame.lastSendTime() : frame.lastReceiveTime();
      // A time of 0 means the object has never been sent or received, so it goes out at once.
      if(lastSent == 0) {
        radio.send(frame);
      } else if(System.currentTimeMillis()-lastSent >= config.embeddedUpdateTime) {
        radio.send(frame);
      }
    }
  }

  public void processResource(Object res, MidpEntity from) {
    WebFrame frame = (WebFrame)res;
    // The frame is recorded before checkToLeave runs, and the handler is given no sender entity.
    stats.addToRcvHistory(frame);
    dialog.checkToLeave();
    if(handler != null)
      handler.processResource(this, frame, null);
  }

  public void processIndex(MidpAttributeList index, MidpEntity from) {
    //not implemented
  }

  public void fetchResources(MidpAttributeList resources, MidpEntity from) {
    if(Logger.debug)
      Logger.debug(this, "start fetch: "+from);
    // The dialog session serves the resources requested by the given entity.
    dialog.fetch(resources, from);
  }

  /**
   * Clears cache.
   */
  public void clearCache() {
    wpool.clearCache();
  }

  /**
   * Removes the cache entry for the given URL.
   *
   * @param  url  URL to remove.
   */
  public void removeFromCache(String url) {
    wpool.removeEntry(url);
  }

  /**
   * Returns session related data and statistics.
   *
   * @return  Conférence session statistics.
   */
  public SessionStats getStats() {
    return stats;
  }

  /**
   * Returns size of the outgoing packet queue.
   */
  public int getOutQueueSize() {
    // Before join or after leave, these accessors report empty values instead of failing.
    if(radio == null)
      return 0;
    return radio.getOutQueueSize();
  }

  /**
   * Returns number of receivers of our packets.
   */
  public int getReceiverCount() {
    if(radio == null)
      return 0;
    return radio.getReceiverCount();
  }

  public MidpEntity whoami() {
    if(radio == null)
      return null;
    return radio.whoami();
  }

  public LrmpStats getLrmpStats() {
    if(radio == null)
      return null;
    return radio.getLrmpStats();
  }

  public RTPSource getAttendee(int SSRC) {
    if(radio == null)
      return null;
    return radio.getAttendee(SSRC);
  }

  public Enumeration getAttendees() {
    if(radio == null)
      return null;
    return radio.getAttendees();
  }

  public WebPool getCacheManager() {
    return wpool;
  }

  protected String relativeCachePath() {
    return "cache";
  }

}
