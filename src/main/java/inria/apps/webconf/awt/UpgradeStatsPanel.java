package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.gib.software.SoftwareUpgradeChannelClient;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapMedia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.ImageObserver;

/** 
 * This class provides the statistics of the software update channel.
 * It shows information like group, port,
 * time to live (TTL), estimated participants, data packets 
 * and bytes, etc.
 * The static labels are drawn once into an offscreen image when possible,
 * and the values are redrawn on each refresh.
 */

public class UpgradeStatsPanel extends Panel
{
	SoftwareUpgradeChannelClient chan;
	/**
	 * x positions of the left and right value columns, computed once from the font in
	 * createImage().
	 */
	int infoX, infoX1;
	int infoW = 52;
	int leftmargin = 10;
	int topmargin = 10;
	int lineH;
	private Image img;
	private ImageObserver imo;
	private Graphics offG;

	public UpgradeStatsPanel()
	{
	}

	public void setChannel(SoftwareUpgradeChannelClient ch)
	{
		this.chan = ch;
	}

	public void refresh()
	{
		// Null while the panel is not displayable, so a refresh before the panel is shown draws
		// nothing.
		Graphics g = getGraphics();
		if (g == null)
			return;
		if (img == null)
			createImage(g);
		// If the offscreen image is available, draw the values into it
		// and copy it onto the panel
		if (offG != null)
		{
			drawStats(offG);
			// The image is two pixels smaller than the panel and drawn at (1,1), leaving a
			// one-pixel border.
			g.drawImage(img, 1, 1, imo);
		}
		else // draw directly if no offscreen was available
			drawStats(g);		
		g.dispose();
	}

	// Draws the offscreen image, or the static labels directly
	// if no offscreen image could be created.
	public void paint(Graphics g)
	{
		// Nothing is drawn until setChannel() has been called.
		if (chan == null)
			return;
		if (img == null)
			createImage(g);

		if (img != null) 
		{
			g.drawImage(img, 1, 1, imo);
			return;
		}  
		else
			drawStatic(g);
	}

	// Computes the layout and creates the offscreen image with the static labels.
	private void createImage(Graphics g)
	{
		// lineH == 0 marks the layout as not yet computed. Each column is as wide as its widest
		// label. For example, with a font height of 13, "Repair packets:" 85 pixels wide and "Max
		// control rate:" 95: lineH = 15, infoX = 10+2+85 = 97, infoX1 = 97+2+95+52+10 = 256.
		if (lineH == 0)
		{
			lineH = g.getFontMetrics().getHeight() + 2;
			infoX = leftmargin + 2 + g.getFontMetrics().stringWidth("Repair packets:");
			infoX1 = infoX + 2 + g.getFontMetrics().stringWidth("Max control rate:") + infoW + 10;
		}
		if (img == null) // creation of img, the Image for the panel
		{
			// Null while the panel is not displayable. The image is created only once, so later
			// resizes keep the first size.
			img = createImage(getSize().width - 2, getSize().height - 2);
			if (img != null)
			{
				// offG is kept. Static labels are drawn into it once; refresh() only overwrites
				// the value areas.
				offG = img.getGraphics(); // to draw static text into
				offG.setFont(FontSet.getSmallFont());
				offG.setColor(getBackground());
				offG.fillRect(0, 0, getSize().width - 2,
						getSize().height - 2);
				drawStatic(offG);
			}
		}
	}


	// The drawing routines
	private void drawStatic(Graphics g)
	{
		if (chan == null)
			return;                

		g.setColor(Color.black);
		int left1 = leftmargin;
		int right2 = infoX + infoW;
		int stats = topmargin;
		// Take the channel address information from its first SapMedia
		SapMedia m = (SapMedia)(chan.getMedia().firstElement());
		String host = m.getAddress().getHostAddress();
		int port = m.getPort();
		int ttl = m.getTTL();
		g.drawString("Group: "+ host, left1, stats);
		g.drawString("Port/TTL: " + port + "/" + ttl, right2, stats);
		stats += lineH;
		g.drawString("Protocol: " + m.getProtocol(), left1, stats);
		g.drawString("Estimated participants:", right2, stats);
		// Half a line down to the separator, then two lines down to the first row of both columns.
		stats += lineH/2;
		g.setColor(getBackground());
		g.draw3DRect(left1, stats, getSize().width - 2*left1, 2, false);
		g.setColor(Color.black);
		stats += lineH << 1;
		int s1 = stats;
		g.drawString("Data packets:", left1, s1);
		s1 += lineH;
		g.drawString("Data bytes:", left1, s1);
		s1 += lineH;
		g.drawString("Data rate:", left1, s1);
		s1 += lineH;
		g.drawString("Max data rate:", left1, s1);
		s1 += lineH;
		g.drawString("Repair packets:", left1, s1);
		s1 += lineH;
		g.drawString("Repair bytes:", left1, s1);
		s1 += lineH;
		g.drawString("Dup packets:", left1, s1);
		s1 += lineH;
		g.drawString("Dup bytes:", left1, s1);


		g.drawString("Control packets:", right2, stats);
		stats += lineH;
		g.drawString("Control bytes:", right2, stats);
		stats += lineH;
		g.drawString("Control rate:", right2, stats);
		stats += lineH;
		g.drawString("Max control rate:", right2, stats);
		stats += lineH;
		g.drawString("NACKs:", right2, stats);
		stats += lineH;
		g.drawString("Dup NACKs:", right2, stats);
		stats += lineH;
		g.drawString("Bad version:", right2, stats);
		stats += lineH;
		g.drawString("Bad length:", right2, stats);
		stats += lineH;
		g.drawString("Bad type:", right2, stats);
		stats += lineH + lineH/2;
		g.drawString("*data rate is in bytes/sec.", left1, stats);
	}

	// Draw the current statistic values next to the labels
	private void drawStats(Graphics g)
	{
		if (chan == null)
			return;
		// Nothing is drawn until the channel provides statistics.
		LrmpStats stats = chan.getLrmpStats();
		if (stats == null)
			return;                
	
		/* Clear the areas holding the previous values */
		int x_1 = leftmargin + infoX + infoW + 100 + 10;
		int y_1 = topmargin + lineH/2;
		g.setColor(getBackground());
		g.fillRect(x_1, y_1, 80, lineH);
		y_1 += lineH + lineH/2;
		// The left clear covers 9 lines for 8 values; the right one covers 10 lines for 9 values.
		g.fillRect(infoX, y_1, infoW, 9*lineH);    
		g.fillRect(infoX1, y_1, getSize().width - infoX1, 10*lineH);
		g.setColor(Color.black);
		y_1 += lineH + lineH/2;
		int y_N = y_1, y_Nprime = y_1;
		// Drawn on the baseline after topmargin, on the "Estimated participants" row.
		g.drawString(Integer.toString(stats.populationEstimate), x_1, topmargin + lineH);
		// data values, left column
		g.drawString(Integer.toString(stats.dataPackets), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.dataBytes), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.dataRate), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.maxDataRate), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.repairPackets), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.repairBytes), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.dupPackets), infoX, y_N);
		y_N += lineH;
		g.drawString(Integer.toString(stats.dupBytes), infoX, y_N);
		y_N += lineH;

		// control values, right column
		g.drawString(Integer.toString(stats.ctrlPackets), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.ctrlBytes), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.ctlRate), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.maxCtlRate), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.nack), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.dupNack), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.badVersion), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.badLength), infoX1, y_Nprime);
		y_Nprime += lineH;
		g.drawString(Integer.toString(stats.badPT), infoX1, y_Nprime);
	}
}
