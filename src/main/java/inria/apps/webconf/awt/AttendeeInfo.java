/*
 * Shows details of one attendee: callers fill the public fields, call undraw before changing them
 * and draw afterwards. Drawing goes to an offscreen image that paint copies to the panel; if no
 * image can be made, labels and values are drawn straight onto the panel. Labels and values share
 * one layout starting at y = 20 and stepping by lineHeight.
 */
package inria.apps.webconf.awt;

import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.util.Utilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Information panel about a specific attendee.
 */
public class AttendeeInfo
    extends BorderedPanel {

    public String name;
    public String email;
    public String cname;
    public boolean sent = false;
    public long lts;
    public int packets;
    public int bytes;
    public int rate;
    public int duplicated;
    public int repaired;
    public int NACKs;
    public double lostRate;
    public int totalLost;
    public int rtt;
    public String tool;
    
    private Image im;
    private Graphics offscreen;

    int x0 = 8;
    int x1 = 42;
    int x2 = 70;
    int lineHeight;

    public AttendeeInfo() {
    }

    public AttendeeInfo(int x, int y, int w, int h) {
	this();
	setBounds(x, y, w, h);
    }

    /**
     * Returns early when unchanged; otherwise redraws the labels so the sender-only ones appear or
     * are painted over in the background colour.
     */
    public void setSender(boolean flag) {
	if (sent == flag) return;
	sent = flag;
	if (offscreen != null) {
	    drawLabels(offscreen);
	} else if (getGraphics() != null)
	    drawLabels(getGraphics());
    }
    
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	createImage(g);
	if (offscreen != null)
	    g.drawImage(im, 2, 2, null);
	else {
	    drawLabels(g);
	    draw(g);
	}
	super.paint(g);
    }

    /**
     * Creates the memory buffer used for drawing; falls back to direct
     * drawing if it cannot be created.
     */
    private void createImage(Graphics g) {
	// The buffer is made only once; lineHeight is fixed from the font metrics of the first
	// Graphics seen, minus one.
	if (offscreen != null) return;
	if (lineHeight == 0)
	    lineHeight = g.getFontMetrics().getHeight() - 1;

	// Component.createImage returns null while the panel has no peer, so getGraphics throws and is
	// caught, leaving offscreen null so a later call tries again.
	try {
	    // Four pixels smaller each way and copied at (2, 2) in paint, leaving a 2-pixel margin on
	    // every side.
	    im = createImage(getSize().width - 4,
			     getSize().height - 4);
	    offscreen = im.getGraphics();
	} catch (Exception e) {
	    offscreen = null;
	}

	if (offscreen != null) {
	    // The image sits 2 pixels in, so x0 = 6 puts labels at panel x 8, the same place as direct
	    // drawing.
	    x0 = 6;
	    drawLabels(offscreen);
	} else x0 = 8;
    }

    /**
     * Static labels.
     */
    void drawLabels(Graphics g) {
	g.setFont(FontSet.getSmallFont());
	g.setColor(Color.black);
	int y = 20;

	y += lineHeight + 4;
	g.drawString("Email: ", x0, y); y += lineHeight;
	g.drawString("Tool: ", x0, y); y += lineHeight;
	g.drawString("Host: ", x0, y); y += lineHeight + 6;

	g.drawString("Round trip: ", x0, y); y += lineHeight;
	g.drawString("NACKs: ", x0, y); y += lineHeight;
	g.drawString("Loss Rate: ", x0, y); y += lineHeight;
	g.drawString("Last sent: ", x0, y); y += lineHeight;
	// When not a sender, the last five labels are drawn in the background colour, which also
	// erases them if shown before.
	if (!sent) g.setColor(getBackground());

	g.drawString("Packets: ", x0, y); y += lineHeight;
	g.drawString("Bytes: ", x0, y); y += lineHeight;
	g.drawString("Kbits/s: ", x0, y); y += lineHeight;
	g.drawString("Duplicates: ", x0, y); y += lineHeight;
	g.drawString("Repairs: ", x0, y);
    }

    public void draw() {
	Graphics g = getGraphics();
	if (g != null) {
	    createImage(g);
	    // With a buffer, values land only in the image and reach the screen when paint next copies
	    // it.
	    if (offscreen != null) draw(offscreen);
	    else draw(g);
	    g.dispose();
	}
    }

    /**
     * Writing attendee data.
     */
    protected void draw(Graphics g) {
	int y = 20;

	g.setColor(Color.black);

	if (name == null) return;

	g.setFont(FontSet.getSmallBoldFont());
	g.drawString(name, x0, y);
	y += lineHeight + 4;
	g.setFont(FontSet.getSmallFont());
	if (email != null)
	    g.drawString(email, x1, y);
	y += lineHeight;

	if (tool != null)
	    g.drawString(tool, x1, y);
	y += lineHeight;
	
	// cname must be non-null here; only the text after the first '@' is shown, so "user@pc12"
	// gives "pc12", while a leading '@' shows the whole string.
	int index = cname.indexOf('@');
	if (index > 0)
	    g.drawString(cname.substring(index+1), x1, y);
	else g.drawString(cname, x1, y);
	y += lineHeight + 6;

	g.drawString(Integer.toString(rtt), x2, y);
	y += lineHeight;
	g.drawString(Integer.toString(NACKs), x2, y);
	y += lineHeight;
	// lostRate is a fraction truncated to a whole percent: 0.257 gives 25%.
	g.drawString(Integer.toString((int)(lostRate*100)) + "%", x2, y);
	y += lineHeight;

	if (sent) g.drawString(Utilities.shortDate(lts), x2, y);
	else g.drawString("never", x2, y);
	y += lineHeight;

	if (sent) {
	    g.drawString(Integer.toString(packets), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(bytes), x2, y);
	    y += lineHeight;
	    // Divided by 1000 for the Kbits/s row: 64000 prints as 64.0.
	    g.drawString(Double.toString(((double)rate)/1000), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(duplicated), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(repaired), x2, y);
	}
    }

    public void undraw() {
	Graphics g = getGraphics();
	if (g != null) {
	    if (offscreen != null) undraw(offscreen);
	    else undraw(g);
	    g.dispose();
	}
    }

    /**
     * Erases by redrawing the same strings in the background colour, so it only works while the
     * fields still hold the values last drawn.
     */
    protected void undraw(Graphics g) {
	if (name == null) return;

	int x1 = 42;
	int x2 = 70;
	int y = 20;

	g.setColor(getBackground());

	g.setFont(FontSet.getSmallBoldFont());
	g.drawString(name, x0, y);
	y += lineHeight + 4;
	g.setFont(FontSet.getSmallFont());
	if (email != null)
	    g.drawString(email, x1, y);
	y += lineHeight;

	if (tool != null)
	    g.drawString(tool, x1, y);
	y += lineHeight;
	
	int index = cname.indexOf('@');
	if (index > 0)
	    g.drawString(cname.substring(index+1), x1, y);
	else g.drawString(cname, x1, y);
	y += lineHeight + 6;

	g.drawString(Integer.toString(rtt), x2, y);
	y += lineHeight;
	g.drawString(Integer.toString(NACKs), x2, y);
	y += lineHeight;
	g.drawString(Integer.toString((int)(lostRate*100)) + "%", x2, y);
	y += lineHeight;

	if (sent) g.drawString(Utilities.shortDate(lts), x2, y);
	else g.drawString("never", x2, y);
	y += lineHeight;

	if (sent) {
	    g.drawString(Integer.toString(packets), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(bytes), x2, y);
	    y += lineHeight;
	    g.drawString(Double.toString(((double)rate)/1000), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(duplicated), x2, y);
	    y += lineHeight;
	    g.drawString(Integer.toString(repaired), x2, y);
	}
    }
}
