/*
 * Displays live statistics for a chat channel as a two-column table of labels and numbers. The
 * first paint or refresh measures the font, builds an off-screen image the panel's size less a
 * one-pixel border, and draws the fixed labels into it once through drawStatic. Each refresh then
 * clears only the number areas in that image, writes current values from the channel's LrmpStats
 * through drawStats, and copies the image to the screen, while paint just recopies it. setChannel
 * must be called before any text appears, since the drawing methods return early while the channel
 * is null.
 */
package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.gib.chat.ChatChannel;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapMedia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.ImageObserver;

/**
 * Panel showing statistics on the underlying Chat channel
 */

public class ChatStatsPanel extends Panel {

    ChatChannel chan;

    /**
     * X of the left number column: the label margin plus the width of the widest left label,
     * measured once in createImage.
     */
    int infoX;
    /**
     * X of the right number column; for example, if "Max data rate:" is 70 pixels wide, lw is 72,
     * infoX is 82 and infoX1 is 82 + 72 + 52 + 10 = 216.
     */
    int infoX1;
    /**
     * Width of the left number column; the right-hand labels start at infoX + infoW.
     */
    int infoW = 5*10 + 2;

    int leftmargin = 10;
    int topmargin = 10;
    
    /**
     * Row height in pixels; zero means the font has not been measured yet.
     */
    int lineH;

    private Image img;
    private ImageObserver imo;
    /**
     * Graphics of img; when no off-screen image could be made it stays null and refresh draws
     * straight onto the panel.
     */
    private Graphics offG;

    public void setChannel(ChatChannel c) { 
	chan = c;
    }

    public void refresh() { 
	// getGraphics returns null while the panel is not displayable, so nothing can be drawn yet.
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
	// The context came from getGraphics and is owned here, so it is released after each refresh.
	g.dispose();
    }

    public void paint(Graphics g) {
	if (chan == null)
	    return;

	if (img == null)
	    createImage(g);

	// Without an off-screen image only the labels are painted here; the numbers appear on the next
	// refresh.
	if (img != null)
	    g.drawImage(img, 1, 1, imo);
	else
	    drawStatic(g);
    }

    private void createImage(Graphics g) {
	// Measured only once, from the first Graphics passed in, so later font changes do not move the
	// columns.
	if (lineH == 0) {
	    lineH = g.getFontMetrics().getHeight() + 2;

	    int lw = 2 + g.getFontMetrics().stringWidth("Max data rate:");
	    infoX = leftmargin + lw;
	    infoX1 = infoX + lw + infoW + 10;
	}

	if (img == null) {   
	    // Two pixels smaller than the panel because the image is copied at (1,1), leaving a
	    // one-pixel border.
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
	if (chan == null)
	    return;
	
	g.setColor(Color.black);
	int x = leftmargin;
	int y = topmargin;

	// Takes the first media description of the channel, so the channel must carry at least one.
	SapMedia m = (SapMedia) chan.getMedia().firstElement();
	String groupAddress = m.getAddress().getHostAddress();
	int port = m.getPort();
	int ttl = m.getTTL();
	g.drawString("Group: " + groupAddress, x, y);
	g.drawString("Port/TTL: " + port + "/" + ttl, infoX+infoW, y);
	y += lineH;
	g.drawString("Protocol: " + m.getProtocol(), x, y);

	g.drawString("Estimated participants:", infoX+infoW, y);
	y += lineH/2;
	g.setColor(getBackground());
	g.draw3DRect(x, y, getSize().width - 2*x, 2, false);
	g.setColor(Color.black);

	// Skips two rows below the separator before the counter labels start.
	y += lineH << 1;
	int y0 = y;
	g.drawString("Data packets:", x, y);
	y += lineH;
	g.drawString("Data bytes:", x, y);
	y += lineH;
	g.drawString("Data rate:", x, y);
	y += lineH;
	g.drawString("Max data rate:", x, y);
	y += lineH;
	g.drawString("Repair packets:", x, y);
	y += lineH;
	g.drawString("Repair bytes:", x, y);
	y += lineH;
	g.drawString("Dup packets:", x, y);
	y += lineH;
	g.drawString("Dup bytes:", x, y);

	int y1 = y0;
	int x1 = infoX+infoW;
	g.drawString("Control packets:", x1, y1);
	y1 += lineH;
	g.drawString("Control bytes:", x1, y1);
	y1 += lineH;
	g.drawString("Control rate:", x1, y1);
	y1 += lineH;
	g.drawString("Max control rate:", x1, y1);
	y1 += lineH;
	g.drawString("NACKs:", x1, y1);
	y1 += lineH;
	g.drawString("Dup NACKs:", x1, y1);
	y1 += lineH;
	g.drawString("Bad version:", x1, y1);
	y1 += lineH;
	g.drawString("Bad length:", x1, y1);
	y1 += lineH;
	g.drawString("Bad type:", x1, y1);

	y1 += lineH + lineH/2;
	g.drawString("*data rate is in bytes/sec.", leftmargin, y1);
    }

    private void drawStats(Graphics g) { 
	if (chan == null)
	    return;
	
	LrmpStats ls = chan.getLrmpStats();
	if (ls == null)
	    return;

	// X of the population estimate, far enough right to clear the "Estimated participants:" label.
	int x = leftmargin + infoX+infoW + 110;
	int y = topmargin + lineH/2;
	g.setColor(getBackground());
	// Wipes the old estimate with a one-row strip centred on the baseline topmargin + lineH where
	// the new one is drawn.
	g.fillRect(x, y, 80, lineH);

	y += lineH + lineH/2;

	// The left strip is nine rows high for eight values and the right one ten rows for nine,
	// starting one and a half rows above the first baseline so the tops of the old digits are
	// wiped too.
	g.fillRect(infoX, y, infoW, 9*lineH);
	g.fillRect(infoX1, y, getSize().width-infoX1, 10*lineH);
	g.setColor(Color.black);
	
	// First value row is about topmargin + 3.5 rows, the y0 of drawStatic, so each number sits
	// beside its label.
	y += lineH + lineH/2;
	g.drawString(Integer.toString(ls.populationEstimate), 
		     x, topmargin + lineH);

	int y0 = y;
	g.drawString(Integer.toString(ls.dataPackets), infoX, y);   
	y += lineH;
	g.drawString(Integer.toString(ls.dataBytes), infoX, y);   
	y += lineH;
	g.drawString(Integer.toString(ls.dataRate), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.maxDataRate), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.repairPackets), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.repairBytes), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dupPackets), infoX, y);
	y += lineH;
	g.drawString(Integer.toString(ls.dupBytes), infoX, y);

	int y1 = y0;
	g.drawString(Integer.toString(ls.ctrlPackets), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctrlBytes), infoX1, y1);  
	y1 += lineH;
	g.drawString(Integer.toString(ls.ctlRate), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.maxCtlRate), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.nack), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.dupNack), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.badVersion), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.badLength), infoX1, y1);
	y1 += lineH;
	g.drawString(Integer.toString(ls.badPT), infoX1, y1);
    }
}
