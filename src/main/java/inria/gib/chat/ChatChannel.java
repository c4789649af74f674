/*
 * Connects a chat session to a channel event handler. join checks that the medium has an address,
 * a port from 0 to 65535 and a TTL from 0 to 255, then builds a ChatSession and joins it on the
 * medium's host address and port. Session callbacks reach the handler through processMidpEvent and
 * processResource, and only when a handler is set. send passes text to the session and echoes it
 * to the handler as if it came from the local entity. leave drops the session, so join can build a
 * new one.
 */
package inria.gib.chat;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpSessionConfig;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapMedia;

/**
 * ChatChannel
 *
 * Text chat channel implementation.
 */
public class ChatChannel extends Channel implements MidpEventHandler {
  ChatSession       session;
  MidpSessionConfig config;
  ChannelEventHandler handler;

  /**
   * Creates a chat channel with a default MIDP/LRMP media description.
   */
  public ChatChannel() {
    medium();
  }

  /**
   * Creates a new chat channel with the given session parameters.
   */
  public ChatChannel(MidpSessionConfig config) {
    this.config = config;
  }

  public void setEventHandler(ChannelEventHandler eventHandler) {
    this.handler = eventHandler;
  }

  public void join() throws ChannelException {
    // While a session exists, join does nothing, so a second call skips the medium checks.
    if(session != null)
      return;

    SapMedia m = getMedium();
    if(m == null || m.getAddress() == null)
      throw new ChannelException("media not initialized");

    if(m.getPort()<0 || m.getPort()>65535)
      throw new ChannelException("bad port - "+m.getPort());

    if(m.getTTL()<0 || m.getTTL()>255)
      throw new ChannelException("bad ttl - "+m.getTTL());

    try {
      session = new ChatSession(this,config);
    } catch (MidpException ex) {
      throw new ChannelException(ex.toString());
    }

    try {
      // The group is joined with the channel's own getTTL(); the medium's TTL is only
      // range-checked above.
      session.join(m.getAddress().getHostAddress(),
          m.getPort(), getTTL());
    } catch (LrmpException ex) {
      throw new ChannelException(ex.toString());
    }
  }

  public void leave() {
    if(session != null) {
      session.leave();
      // Clearing the session makes send a no-op and lets a later join create a new session.
      session = null;
    }
    super.leave();
  }

  public void showStatus(String s) {
    if(handler != null)
      handler.showStatus(this,s);
  }

  public void showBusy(int i) {
    //not implemented
  }

  public void processMidpEvent(int code, Object arg) {
    if(handler == null)
      return;
    // Codes not listed are ignored. A ReceptionFailure becomes a status line built from arg's
    // string form.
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


  /**
   * Sends a text message to the community.
   *
   * @param  msg  Text message.
   */
  public synchronized void send(String msg) {
    // Text sent before join or after leave is dropped without notice.
    if(session != null) {
      session.send(msg);
      // The handler sees the sender's own message, tagged with the local entity from
      // session.whoami().
      if(handler != null)
        handler.processResource(this,msg,session.whoami());
    }
  }

  public void processResource(Object res, MidpEntity from) {
    if(handler != null)
      handler.processResource(this, res, from);
  }

  public void processIndex(MidpAttributeList index, MidpEntity from) {
    //not implemented
  }

  public void fetchResources(MidpAttributeList resources, MidpEntity from) {
    //not implemented
  }

  public MidpEntity whoami() {
    // Must be called only between join and leave, because session is null outside that span.
    return session.whoami();
  }

  public LrmpStats getLrmpStats() {
    // Like whoami, this needs a joined session.
    return session.getLrmpStats();
  }

}
