/*
 * Holds one attendee's name, status and rectangle, paints it as a cell whose background, border
 * and text colours follow the status, and tests whether a point falls inside it.
 */
package inria.apps.webconf.awt;

import inria.net.rtp.RTPSource;

import java.awt.Color;
import java.awt.Graphics;

/**
 * One Entry in the attendees list.
 */
public class AttendeeEntry {

    public static Color normalColor = Color.lightGray;
    public static Color sendColor = Color.lightGray.brighter();
    public static Color lostColor;
    public static Color goneColor;

    static {
	// Runs after the field initializers above, so normalColor is already set; lost ends up two
	// shades darker than normal, gone one.
	goneColor = normalColor.darker();
	lostColor = goneColor.darker();
    }

    protected String name;
    protected int id;
    protected int status;
    protected int x, y;
    protected int width, height;

    public AttendeeEntry(int id) {
	this.id = id;
    }

    public void setBounds(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    public void paint(Graphics g) {
	// status 4: currently sending
	if (status == RTPSource.Sending)
	    g.setColor(sendColor);
	else g.setColor(normalColor);
	g.fillRect(x, y, width-1, height-1);
	// Without a name only the background is filled, with no border or text.
	if (name == null) return;
	// status 2: lost, status 3: gone
	if (status == RTPSource.BeingLost)
	    g.setColor(lostColor);
	else if (status == RTPSource.Gone)
	    g.setColor(goneColor);
	else g.setColor(Color.black);
	g.setFont(GUI.boldFont);
	g.drawRect(x, y, width-1, height-1);
	g.drawString(name, x + 4, y + height -
		     g.getFontMetrics(g.getFont()).getDescent() - 4);
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    /**
     * Both ends are inclusive, so a point at x + width counts although paint fills only to width -
     * 1.
     */
    public boolean inside(int x, int y) {
	if (x >= this.x && x <= this.x + width &&
	    y >= this.y && y <= this.y + height)
	    return true;
	return false;
    }
}
