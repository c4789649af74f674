package inria.gib.conference;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpPacket;
import inria.net.rtp.RTPException;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.util.Random;
import java.util.Vector;

/**
 * DialogSession
 *
 * The conference session on the dialogue group, where receivers ask for the objects they
 * miss (fetch packets) and the senders, who stay joined, send them from their cache. A
 * receiver joins for its requests and leaves once they are answered.
 */
public class DialogSession extends ConferenceSession {

  /*
   * A request unanswered after this time (ms) is given up.
   */
  static final int FETCH_TIMEOUT = 30000;

  String address;
  int port, ttl;
  boolean keepJoined = false;
  int fetchDelay = 500;
  Vector pending = new Vector();  // URLs asked for and not received yet
  long lastFetch;
  Random rand = new Random();

  public DialogSession(WebPool wp, MidpEventHandler h, ConferenceChannelConfig c) throws MidpException {
    super(wp, h, c);
  }

  public void setSessionParameters(String addr, int port, int ttl) {
    this.address = addr;
    this.port = port;
    this.ttl = ttl;
  }

  public void join() throws RTPException {
    join(address, port, ttl);
  }

  /**
   * Senders stay joined to answer the requests.
   */
  public void keepJoined(boolean keep) {
    keepJoined = keep;
  }

  /**
   * Maximum random delay (ms) before a request is sent.
   */
  public void setFetchDelay(int msec) {
    fetchDelay = msec;
  }

  /**
   * Leaves the group when no request waits and we are not a sender.
   */
  public void checkToLeave() {
    synchronized(pending) {
      for(int i = pending.size()-1; i >= 0; i--)
        if(wpool.isCached((String)pending.elementAt(i)))
          pending.removeElementAt(i);
      if(System.currentTimeMillis()-lastFetch > FETCH_TIMEOUT)
        pending.removeAllElements();
      if(!pending.isEmpty() || keepJoined)
        return;
    }
    leave();
  }

  /**
   * Asks the group for the listed objects, after a random delay, joining it if needed.
   * Those received meanwhile are not asked for.
   */
  public void fetch(final MidpAttributeList resources, MidpEntity from) {
    Vector urls = getURLs(resources);
    if(urls.isEmpty())
      return;
    synchronized(pending) {
      for(int i = 0; i < urls.size(); i++)
        if(!pending.contains(urls.elementAt(i)))
          pending.addElement(urls.elementAt(i));
      lastFetch = System.currentTimeMillis();
    }
    try {
      join();
    } catch(RTPException ex) {
      Logger.error(this, "failed to join dialog session", ex);
      return;
    }
    final int delay = fetchDelay > 0 ? rand.nextInt(fetchDelay) : 0;
    Thread t = new Thread(getClass().getName()) {
      public void run() {
        try {
          Thread.sleep(delay);
        } catch(InterruptedException e) {
        }
        removeCached(resources);
        sendRequest(resources, MidpPacket.FetchPacket);
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /**
   * A request: a sender sends what it has in its cache.
   */
  protected void processFetch(MidpAttributeList al, MidpEntity src) {
    if(!keepJoined)
      return;
    Vector urls = getURLs(al);
    for(int i = 0; i < urls.size(); i++) {
      WebFrame f = wpool.lookupCached((String)urls.elementAt(i));
      if(f != null)
        send(f);
    }
  }

  protected void processIndex(MidpAttributeList al, MidpEntity src) {
  }

  protected void processPolling(MidpAttributeList al, MidpEntity src) {
  }
}
