package inria.apps.webconf;

import inria.www.WebFrame;

import java.util.Vector;

/**
 * Keeps the 16 most recent sent frames and the 16 most recent received frames, oldest first;
 * lookups scan from the newest.
 */
class HttpHistory {

    private Vector publishHist;
    private Vector pollHist;
    private Vector dataReqHist;

    /**
     * Limited histories of transmitted and received frames.
     */
    private Vector sendHistory;
    private Vector rcvHistory;

    private int historySize;

    /**
     * History constructor.
     */
    public HttpHistory()
    {
	historySize = 16;
	sendHistory = new Vector();
	rcvHistory = new Vector();
    }

    /**
     * 
     * Add the Webframe wf to the history of transmitted frames.
     */
    public void addToSendHistory(WebFrame wf) {
	// Removing index 0 drops the oldest frame, so the list never exceeds historySize.
	if (sendHistory.size() >= historySize) 
	    sendHistory.removeElementAt(0);
	sendHistory.addElement(wf);
    }

    /**
     * Add the Webframe wf to the history of received frames.
     */
    public void addToRcvHistory(WebFrame wf) {
	if (rcvHistory.size() >= historySize) 
	    rcvHistory.removeElementAt(0);
	rcvHistory.addElement(wf);
    }

    /**
     * Returns the newest sent frame whose content type equals ct exactly, or null.
     */
    public WebFrame lastSentFrame(String ct) {
	WebFrame wf;
	String wfct;
	
	/* the Sent and rcv history are kept in order,
	 * from older to newer.
	 */
	for (int n = sendHistory.size() - 1; n >= 0; n--) {
	    wf = (WebFrame) sendHistory.elementAt(n);
	    wfct = wf.getContentType();
	    if (wfct.equals(ct))
		return wf;
	}
	return null;
    }

    public WebFrame lastReceivedFrame(String ct) {
	WebFrame wf;
	String wfct;
	
	/* the Sent and rcv history are kept in order,
	 * from older to newer.
	 */
	for (int n = rcvHistory.size() - 1; n >= 0; n--) {
	    wf = (WebFrame) rcvHistory.elementAt(n);
	    wfct = wf.getContentType();
	    if (wfct.equals(ct))
		return wf;
	}
	return null;
    }

    /**
     * Only HTML frames are examined. The search ends at the first non-embedded HTML frame that
     * does not nest the URL, so older pages are never returned.
     */
    public WebFrame parentReceivedFrame(String embeddedUrl) {
	WebFrame wf;
	String wfct;
	
	/* the Sent and rcv history are kept in order,
	 * from older to newer.
	 * Let's browse from the most recent to the older,
	 * and stop at the first fatherless son we meet.
	 * That should be the one which is currently loaded.
	 */
	for (int n = rcvHistory.size() - 1; n >= 0; n--) {
	    wf = (WebFrame) rcvHistory.elementAt(n);
	    wfct = wf.getContentType();
	    if (!wfct.startsWith("text/html"))
		continue;
	    /* is it the parent of embeddedUrl ? */
	    if (wf.nested(embeddedUrl)) 
		return wf;
	    if (!wf.embedded) 
		return null;
	}
	return null;
    }

    /**
     * Unlike the received side, this does not stop at non-embedded pages, so any HTML parent still
     * in the history can match.
     */
    public WebFrame parentSentFrame(String embeddedUrl) {
	WebFrame wf;
	String wfct;
	
	/* the Sent and rcv history are kept in order,
	 * from older to newer.
	 * Let's browse from the most recent to the older.
	 */
	for (int n = sendHistory.size() - 1; n >= 0; n--) {
	    wf = (WebFrame) sendHistory.elementAt(n);
	    wfct = wf.getContentType();
	    if (!wfct.startsWith("text/html"))
		continue;
	    /* is it the parent of embeddedUrl ? */
	    if (wf.nested(embeddedUrl)) 
		return wf;
	}
	return null;
    }
}
