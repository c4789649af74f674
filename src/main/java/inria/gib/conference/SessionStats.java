package inria.gib.conference;

import inria.www.WebFrame;

import java.util.Vector;

/**
 * SessionStats.java
 *
 * Conference session statistics and data
 * Web frame history.
 */
public class SessionStats {

  /**
   * History of frames sent to the community.
   */
  Vector sendHist;
  /**
   * History of frames received from the community.
   */
  Vector rcvHist;
  /**
   * Each history holds at most 32 frames, and the oldest is dropped first.
   */
  private int historySize = 32;


  public SessionStats() {
    sendHist = new Vector();
    rcvHist = new Vector();
  }

  /**
   * Adds a frame to the send history. If history
   * is full oldest entry is removed.
   *
   * @param  frame  Web frame.
   */
  public void addToSendHistory(WebFrame frame) {
    // The check runs before adding: at 32 entries, index 0 is removed and then the new frame is
    // appended.
    if(sendHist.size() >= historySize)
      sendHist.removeElementAt(0);
    sendHist.addElement(frame);
  }

  /**
   * Adds a frame to the receive history. If history
   * is full oldest entry is removed.
   *
   * @param  frame  Web frame.
   */
  public void addToRcvHistory(WebFrame frame) {
    if(rcvHist.size() >= historySize)
      rcvHist.removeElementAt(0);
    rcvHist.addElement(frame);
  }

  /**
   * Returns last page sent to the community.
   *
   * @param type  Web frame type.
   *
   * @return  Context of the web frame.
   */
  public WebFrame lastSentFrame(String type) {
    // The scan runs from newest to oldest. The type is a prefix match, so "text" also matches
    // "text/html".
    for(int i=sendHist.size()-1; i>=0; --i) {
      WebFrame frame = (WebFrame)sendHist.elementAt(i);
      if(frame.getContentType().startsWith(type))
        return frame;
    }
    return null;
  }

  /**
   * Returns last web frame received from the community.
   *
   * @param type  Web frame type.
   *
   * @return  Context of the web frame.
   */
  public WebFrame lastReceivedFrame(String type) {
    for(int i=rcvHist.size()-1; i>=0; --i) {
      WebFrame frame = (WebFrame)rcvHist.elementAt(i);
      if(frame.getContentType().startsWith(type))
        return frame;
    }
    return null;
  }

  /**
   * Returns the parent frame received from the community.
   *
   * @param url  URL of the web frame.
   *
   * @return  Context of the web frame.
   */
  public WebFrame parentReceivedFrame(String url) {
    // Only HTML frames other than url itself are considered, newest first. The first one that
    // nests url is returned. The search stops at the first non-embedded page that does not nest
    // it, so only pages since the last top-level page count.
    for(int i=rcvHist.size()-1; i>=0; --i) {
      WebFrame frame = (WebFrame)rcvHist.elementAt(i);
      if(!frame.getURL().equals(url) &&
          frame.getContentType().startsWith("text/html")) {
        if(frame.nested(url))
          return frame;
        else if(!frame.embedded)
          return null;
      }
    }
    return null;
  }

  /**
   * Returns the parent frame sent to the community.
   *
   * @param url  URL of the web frame.
   *
   * @return  Context of the web frame.
   */
  public WebFrame parentSentFrame(String url) {
    // Same search as parentReceivedFrame, but over the send history.
    for(int i=sendHist.size()-1; i>=0; --i) {
      WebFrame frame = (WebFrame)sendHist.elementAt(i);
      if(!frame.getURL().equals(url) &&
          frame.getContentType().startsWith("text/html")) {
        if(frame.nested(url))
          return frame;
        else if(!frame.embedded)
          return null;
      }
    }
    return null;
  }

}
