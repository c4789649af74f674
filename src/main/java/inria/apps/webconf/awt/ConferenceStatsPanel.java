/*
 * Shows live statistics for a conference channel in two stages: fixed text is drawn once into an
 * off-screen image, and each refresh wipes and rewrites only the numbers. The table has a session
 * header with name, group, port, TTL, protocol and participant count, then side-by-side Data
 * Traffic and Control Traffic columns whose values come from accessor methods of the channel's
 * LrmpStats. refresh and the drawing methods use the channel directly, so setChannel has to come
 * before the first refresh.
 */
package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.gib.conference.ConferenceChannel;
import inria.net.lrmpRtp.LrmpStats;
import inria.net.sap.SapMedia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.ImageObserver;

/**
 * Panel showing statistics on the underlying conference channel
 */

public class ConferenceStatsPanel extends Panel {

    ConferenceChannel chan;

    /**
     * X of the data value column; for example, if "Total packets:" is 70 pixels wide, infoX is 10
     * + 70 + 4 = 84 and infoX1 is 84 + 70 + 64 = 218.
     */
    int infoX;
    int infoX1;
    /**
     * Width of the data value column and of the cleared participant-count area; the control labels
     * start at infoX + infoW.
     */
    int infoW = 6*10;

    int leftmargin = 10;
    int topmargin = 10;
    
    int lineH;

    private Image img;
    private ImageObserver imo;
    /**
     * Off-screen Graphics; when null, refresh writes the numbers straight onto the panel.
     */
    private Graphics offG;

    public void setChannel(ConferenceChannel c) { 
	chan = c;
    }

    public void refresh() { 
	// Null until the panel is displayable.
	Graphics g = getGraphics();
	if (g == null)
	    return;

	if (img == null)
	    createImage(g);

	if (offG != null) {
	    drawStats(offG);
	    g.drawImage(img, 1, 1, imo);
	} else
	    drawStats(g);
	// Releases the context obtained from getGraphics.
	g.dispose();
    }

    public void paint(Graphics g) {
	if (chan == null)
	    return;

	if (img == null)
	    createImage(g);

	// Without an image only the labels are drawn here; values need a refresh.
	if (img != null)
	    g.drawImage(img, 1, 1, imo);
	else
	    drawStatic(g);
    }

    private void createImage(Graphics g) {
	if (lineH == 0) {
	    // Computed once from the first Graphics seen, so later calls keep the same layout.
	    lineH = g.getFontMetrics().getHeight() + 2;
	    infoX = leftmargin + g.getFontMetrics().stringWidth("Total packets:") + 4;
	    infoX1 = infoX + g.getFontMetrics().stringWidth("Total packets:") + 64;
	}

	if (img == null) {   
	    // One pixel smaller on each side since the image is copied at (1,1).
	    img = createImage(getSize().width-2, getSize().height-2);
	    if (img != null) {
		offG = img.getGraphics();
		offG.setFont(FontSet.getSmallFont());
		offG.setColor(getBackground());
		offG.fillRect(0 , 0, getSize().width-2, getSize().height-2);
		drawStatic(offG);
	    }
	}
    }

    private void drawStatic(Graphics g) {
	g.setColor(Color.black);
	int x = leftmargin;
	int y = topmargin;

	// Uses the first media description, so the channel must carry at least one.
	SapMedia m = (SapMedia) chan.getMedia().firstElement();
	String groupAddress = m.getAddress().getHostAddress();
	int port = m.getPort();
	int ttl = m.getTTL();
	g.drawString("Session Name: " + chan.getName(), x, y);
	y += lineH;
	g.drawString("Group: " + groupAddress, x, y);
	g.drawString("Port/ttl: " + port + "/" + ttl, infoX+infoW, y);
	y += lineH;
	g.drawString("Protocol: " + m.getProtocol(), x, y);

	// The participant count is written right of this label by drawStats, at x = infoX + infoW +
	// 70.
	g.drawString("Participants:", infoX+infoW, y);
	y += lineH/2;
	g.setColor(getBackground());
	g.draw3DRect(x, y, getSize().width - 2*x, 2, false);
	g.setColor(Color.black);

	// Leaves room after the separator for the two column headings, which share the baseline y0.
	y += lineH + lineH/2;
	int y0 = y;
	g.drawString("Data Traffic", x+10, y); y += lineH+lineH/2;
	g.drawString("Total packets:", x, y);
	y += lineH;
	g.drawString("Total bytes:", x, y);
	y += lineH;
	g.drawString("Too short:", x, y);
	y += lineH;
	g.drawString("Bad version:", x, y);
	y += lineH;
	g.drawString("Bad payload:", x, y);
	y += lineH;
	g.drawString("Dup packets:", x, y);
	y += lineH;
	g.drawString("Dup bytes:", x, y);

	int y1 = y0;
	int x1 = infoX+infoW;
	g.drawString("Control Traffic", x1+10, y1); y1 += lineH+lineH/2;
	g.drawString("Total packets:", x1, y1);
	y1 += lineH;
	g.drawString("Total bytes:", x1, y1);
	y1 += lineH;
	g.drawString("Too short:", x1, y1);
	y1 += lineH;
	g.drawString("Bad version:", x1, y1);
	y1 += lineH;
	g.drawString("Bad payload:", x1, y1);
	y1 += lineH;
	g.drawString("NACKs:", x1, y1);
	y1 += lineH;
	g.drawString("Dup NACKs:", x1, y1);
	y1 += lineH;
	g.drawString("Sync err:", x1, y1);
    }

    private void drawStats(Graphics g) { 
	LrmpStats ls = chan.getLrmpStats();
	if (ls == null)
	    return;

	// Strip starting one and a half rows below topmargin, covering the participant count drawn on
	// baseline topmargin + 2 rows.
	int y = topmargin + lineH + lineH/2;
	g.setColor(getBackground());
	g.fillRect(infoX+infoW+70, y, infoW, lineH);

	y += 3*lineH;
	// Seven rows for the seven data values and eight for the eight control values, starting below
	// the headings so they stay intact.
	g.fillRect(infoX, y, infoW, 7*lineH);
	g.fillRect(infoX1, y, getSize().width-infoX1, 8*lineH);
	g.setColor(Color.black);

	// Moves to the first value row, below the headings drawn by drawStatic.
	y += lineH;
	int y0 = y;
	g.drawString(Integer.toString(chan.getReceiverCount()), 
		     infoX+infoW+70, topmargin + 2*lineH);
	g.drawString(Integer.toString(ls.dataPackets()), infoX, y);   
	y += lineH;
	g.drawString(Integer.toString(ls.dataBytes()), infoX, y);   
	y += lineH;
	g.drawString(Integer.toString(ls.dataRunts()), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dataBadVersion()), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dataBadPayload()), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dupDataPackets()), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dupDataBytes()), infoX, y);
	
	int y1 = y0;
	g.drawString(Integer.toString(ls.ctrlPackets()), infoX1, y1); 
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctrlBytes()), infoX1, y1);  
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctrlRunts()), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctrlBadVersion()), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctrlBadPayload()), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.NACKs()), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.dupNACKs()), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.SYNCErrors()), infoX1, y1);
    }
}
