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
     * Each history keeps at most 64 frames. The oldest frame is dropped first.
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

    public WebFrame lastSentFrame(String t) {
        // The search runs newest first, so the most recent frame of type t is returned.
        for (int i= sendHist.size()-1; i>=0; i--) {
            WebFrame r2 = (WebFrame)sendHist.elementAt(i);
            if (r2.getContentType().equals (t))
                return r2;
        }
        return null;
    }

    public WebFrame lastReceivedFrame(String t) {
        for (int i= rcvHist.size()-1; i>=0; i--) {
            WebFrame r2 = (WebFrame)rcvHist.elementAt(i);
            if (r2.getContentType().equals (t))
                return r2;
        }
        return null;
    }

    public WebFrame parentReceivedFrame(String t) {
        for (int i= rcvHist.size()-1; i>=0; i--) {
            WebFrame r2 = (WebFrame)rcvHist.elementAt(i);
            // Only HTML frames are checked, newest first. The search stops with null at the first
            // non-embedded HTML frame that does not nest t.
            if (r2.getContentType().startsWith("text/html")) {
                if (r2.nested(t))
                    return r2;
                if (!r2.embedded)
                    return null;
            }
        }
        return null;
    }

    public WebFrame parentSentFrame(String t) {
        for (int i= sendHist.size()-1; i>=0; i--) {
            WebFrame r2 = (WebFrame)sendHist.elementAt(i);
            // Unlike the received variant, this search does not stop at non-embedded HTML frames.
            if (r2.getContentType().startsWith("text/html") && r2.nested(t))
                return r2;
        }
        return null;
    }

}
