/*
 * Keeps two bounded histories of frames, one sent and one received, each ordered oldest first. The
 * add methods drop the oldest entry once the cap is reached, and the lookups scan from the newest
 * end, either for the latest frame of a given content type or for an HTML frame whose `nested`
 * check accepts a URL.
 */
package inria.gib.file;

import inria.www.WebFrame;

import java.util.Vector;

/**
 * File Radio 
 * Manage shared context repository.
 *
 */
public class SessionStats {

    Vector sendHist;
    Vector rcvHist;
    /**
     * Cap for each history: when a Vector holds 64 frames, index 0 is removed before the new frame
     * is appended, so neither list ever exceeds 64 entries.
     */
    private int historySize = 64;

    public SessionStats() {
        sendHist = new Vector();
        rcvHist = new Vector();
    }

    public void addToSendHistory(WebFrame f) {
        if (sendHist.size() >= historySize)
            sendHist.removeElementAt(0);
        sendHist.addElement(f);
    }

    public void addToRcvHistory(WebFrame f) {
        if (rcvHist.size() >= historySize)
            rcvHist.removeElementAt(0);
        rcvHist.addElement(f);
    }

    /**
     * Searches from the newest sent frame back and returns the first one whose content type equals
     * t exactly. It returns null for an empty history or when nothing matches.
     */
    public WebFrame lastSentFrame(String t) {
        for (int i= sendHist.size()-1; i>=0; i--) {
            WebFrame frame = (WebFrame)sendHist.elementAt(i);
            if (frame.getContentType().equals (t))
                return frame;
        }
        return null;
    }

    public WebFrame lastReceivedFrame(String t) {
        for (int i= rcvHist.size()-1; i>=0; i--) {
            WebFrame frame = (WebFrame)rcvHist.elementAt(i);
            if (frame.getContentType().equals (t))
                return frame;
        }
        return null;
    }

    public WebFrame parentReceivedFrame(String url) {
        for (int i= rcvHist.size()-1; i>=0; i--) {
            WebFrame frame = (WebFrame)rcvHist.elementAt(i);
            // Only HTML frames are checked, newest first. The search stops with null at the first
            // non-embedded HTML frame that does not nest url.
            if (frame.getContentType().startsWith("text/html")) {
                if (frame.nested(url))
                    return frame;
                if (!frame.embedded)
                    return null;
            }
        }
        return null;
    }

    /**
     * Unlike the received search, this scan never stops early: every sent HTML frame is tried,
     * newest first, until one nests url.
     */
    public WebFrame parentSentFrame(String url) {
        for (int i= sendHist.size()-1; i>=0; i--) {
            WebFrame frame = (WebFrame)sendHist.elementAt(i);
            if (frame.getContentType().startsWith("text/html") && frame.nested(url))
                return frame;
        }
        return null;
    }

}
