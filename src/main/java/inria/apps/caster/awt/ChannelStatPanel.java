/*
 * Shows one channel's name, logo and statistics as two columns of label/value rows, and can write
 * the same values to a stream as tab-aligned text lines. updateTitle fills the title bar plus the
 * publisher and scope rows. updateStats fills the counters and stores the channel in a field. save
 * reads that stored channel, so updateStats must have run with a non-null channel before save is
 * called. Both screen and file derive scope from a TTL and convert rates with the same arithmetic.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.awt.LabelSet;
import inria.gib.channel.ChannelManager;
import inria.gib.channel.ChannelStats;
import inria.gib.file.FileChannelServer;
import inria.util.Logger;
import inria.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ChannelStatPanel
    extends Panel
{
    /**
     * Used only to map the channel logo to a cached icon file, or to the default logo.
     */
    ChannelManager chanman;

    /** labels for the left part of the panel */
    final static int publisher = 0;
    final static int scope = 1;
    final static int docs = 2;
    final static int embedded = 3;
    final static int pubbytes = 4;
    final static int announced = 5;
    final static int recv = 6;
    /**
     * Row count for both value columns; the right side also has seven labels (indices 0 to 6), so
     * one count sizes both.
     */
    final static int numLabels = 7;
    /**
     * Order must match the index constants above, since each index selects both a label here and a
     * row in leftval; save also reuses these strings as line prefixes.
     */
    final static String leftLabels[] = { "Publisher:", "Scope:",
					 "Published Objects:",
					 "Embedded Objects:",
					 "Published Bytes:",
					 "Announcements:", 
					 "Current Listeners:" };
    /**
     * The name and value sets sit side by side, so row i of leftname labels row i of leftval.
     */
    LabelSet leftname;
    LabelSet leftval;
    
    /** labels for the right part of the panel */
    final static int lastTime = 0;
    final static int bytes = 1;
    final static int rate = 2;
    final static int maxRate = 3;
    final static int fails = 4;
    final static int transErrors = 5;
    final static int disErrors = 6;
    final static String rightLabels[] = {"Last Time Sent:", "Bytes Transmitted:", 
					 "Current Data Rate (kbps):",
					 "Max Data Rate (kbps):", 
					 "Reception Failures:",
					 "Transport Protocol Errors:", 
					 "Distrib. Protocol Errors:"};
    LabelSet rightname;
    LabelSet rightval;
    
    IconLabel title;
    Panel middle;
    Panel dummy;

    /**
     * Padding used by save so values line up after labels of different lengths; longer labels get
     * fewer tabs.
     */
    final static String oneTab ="\t",  twoTab ="\t\t", threeTab="\t\t\t";
    protected static final byte CRLF[] = {'\r', '\n'};
    static String lineSeparator = null;
    // initialize lineSeparator depending on OS
    static {
	// Unix-style paths ("/") get "\n"; any other separator gets the two CRLF bytes as "\r\n".
	if (File.separator.equals("/"))
	    lineSeparator = "\n";
	else
	    lineSeparator = new String(CRLF);
    }
    /**
     * Set by updateStats and read by save; stays null until updateStats gets a non-null channel.
     */
    FileChannelServer chan;
  
    
    public ChannelStatPanel(ChannelManager chanman)
    {
	this.chanman = chanman;

	// Seven null entries, one per row, so the value columns start with the same row count as the
	// names.
	String emptyValues[] = new String[numLabels];
	leftval = new LabelSet(emptyValues, 2, 0, FontSet.getFont(10));
	rightval = new LabelSet(emptyValues, 2, 0, FontSet.getFont(10));
	leftname = new LabelSet(leftLabels, 2, 2, FontSet.getBoldFont(10));
	rightname = new LabelSet(rightLabels, 2, 2, FontSet.getBoldFont(10));
	
	GridBagLayout layout = new GridBagLayout();
	setLayout(layout);
	
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 0.0;

	title = new IconLabel("No name");
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(4, 0, 0, 0);
	layout.setConstraints(title, c);
	add(title);
	
	middle = new Panel();
	c.insets = new Insets(10, 0, 0, 0);
	layout.setConstraints(middle, c);
	add(middle);
	GridBagLayout subLayout = new GridBagLayout();
	middle.setLayout(subLayout);
	initMiddle(middle, subLayout);

	// With weighty 1.0 this empty panel takes all extra height, keeping the title and statistics
	// at the top.
	dummy = new Panel();
	c.weighty = 1.0;
	layout.setConstraints(dummy, c);
	add(dummy);
    }
    //-------------------------------------------------------------------------

    private void initMiddle(Panel panel, GridBagLayout layout)
    {
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 0.0;

	// Four columns at gridx 0 to 3; the name columns have weight 0 and keep their width, and the
	// value columns share spare width 1:2, so 300 spare pixels give 100 to leftval and 200 to
	// rightval.
	c.gridx = 0;
	layout.setConstraints(leftname, c);
	panel.add(leftname);

	c.gridx++;
	c.weightx = 1.0;
	layout.setConstraints(leftval, c);
	panel.add(leftval);

	c.gridx++;
	c.weightx = 0.0;
	layout.setConstraints(rightname, c);
	panel.add(rightname);

	c.gridx++;
	c.weightx = 2.0;
	layout.setConstraints(rightval, c);
	panel.add(rightval);
    }
    //-------------------------------------------------------------------------

    public void updateTitle(FileChannelServer chan)
    {
	if (chan == null)
	    return;

	// Falls back to the default logo when no cached file is returned.
	String iconLoc = chanman.getCacheFile(chan.getLogo());
	if (iconLoc == null)
	    iconLoc = chanman.getDefaultLogo();
	title.setIcon(iconLoc);
	title.setLabel(chan.getName());

	if (chan.getPublisher() != null)
	    leftval.setText(publisher, chan.getPublisher());
	else 
	    leftval.setText(publisher, chan.getOwner());

	// A negative channel TTL means use the medium's TTL; for example -1 with a medium TTL of 32
	// gives 32, which is not below 16 but is below 64, so "Region". 15 gives "Site" and 64 gives
	// "World".
	int ttl = chan.getTTL();
	if (ttl < 0) ttl = chan.getMedium().getTTL();
	if (ttl < 16)
	    leftval.setText(scope, "Site");
	else if (ttl < 64)
	    leftval.setText(scope, "Region");
	else
	    leftval.setText(scope, "World");
    }
    //-------------------------------------------------------------------------

    public void updateStats(FileChannelServer chan)
    {
	if (chan == null)
	    return;
	
	// Stored so that a later save reports the channel shown here.
	this.chan = chan;
	ChannelStats chanstats = chan.getStats();
	leftval.setText(docs, Integer.toString(chanstats.publishedItems));
	leftval.setText(embedded, Integer.toString(chanstats.embeddedObjects));
	leftval.setText(pubbytes, Integer.toString(chanstats.publishedBytes));
	leftval.setText(announced, Integer.toString(chanstats.announcements));
	leftval.setText(recv, Integer.toString(chanstats.receivers));

	// A zero time is shown as "never" instead of being formatted as a date.
	if (chanstats.lastTimeSent != 0)
	    rightval.setText(lastTime, 
		       Utilities.shortDate(chanstats.lastTimeSent));
	else
	    rightval.setText(lastTime, "never");

	rightval.setText(bytes, Integer.toString(chanstats.bytesSent));
	// The rate is multiplied by 8 and divided by 1000 to match the kbps label; a value of 2500
	// displays as 20.0.
	rightval.setText(rate, 
			 Double.toString(chanstats.curRate * 8.0 / 1000.0));
	rightval.setText(maxRate,
			 Double.toString(chanstats.maxRate * 8.0 / 1000.0));
	rightval.setText(fails, Integer.toString(chanstats.failures));
	rightval.setText(transErrors, 
			 Integer.toString(chanstats.transportErrors));
	rightval.setText(disErrors, 
			 Integer.toString(chanstats.distributionErrors));
    }
    //-------------------------------------------------------------------------

    /** writes current stats to stream */
    public void save(OutputStream os)
    {
	// Uses the channel from the last updateStats call and reads fresh statistics, which can differ
	// from what is on screen.
	ChannelStats chanstats = chan.getStats();
	StringBuffer str = new StringBuffer();
	str.append(leftLabels[publisher]);
	str.append(threeTab);
	if (chan.getPublisher() != null)
	    str.append(chan.getPublisher());
	else
	    str.append(chan.getOwner());
	
	str.append(lineSeparator);
	str.append(leftLabels[scope]);
	str.append(twoTab);
	// Two twoTab appends give four tabs, because "Scope:" is the shortest label.
	str.append(twoTab);

	int ttl = chan.getTTL();
	if (ttl < 0) ttl = chan.getMedium().getTTL();
	if (ttl < 16)
	    str.append("Site");
	else if (ttl < 64)
	    str.append("Region");
	else
	    str.append("World");
	
	str.append(lineSeparator);
	str.append(leftLabels[docs]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.publishedItems));
	
	str.append(lineSeparator);
	str.append(leftLabels[embedded]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.embeddedObjects));

	str.append(lineSeparator);
	str.append(leftLabels[pubbytes]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.publishedBytes));
	
	str.append(lineSeparator);
	str.append(leftLabels[announced]);
	str.append(threeTab);
	str.append(Integer.toString(chanstats.announcements));
	
	str.append(lineSeparator);
	str.append(leftLabels[recv]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.receivers));
	
	str.append(lineSeparator);
	str.append(rightLabels[lastTime]);
	str.append(threeTab);
	if (chanstats.lastTimeSent != 0)
	    str.append(Utilities.shortDate(chanstats.lastTimeSent));
	else
	    str.append("never");

	str.append(lineSeparator);
	str.append(rightLabels[bytes]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.bytesSent));
	
	str.append(lineSeparator);
	str.append(rightLabels[rate]);
	str.append(oneTab);
	str.append(Double.toString(chanstats.curRate * 8.0 / 1000.0));

	str.append(lineSeparator);
	str.append(rightLabels[maxRate]);
	str.append(twoTab);
	str.append(Double.toString(chanstats.maxRate * 8.0 / 1000.0));

	str.append(lineSeparator);
	str.append(rightLabels[fails]);
	str.append(twoTab);
	str.append(Integer.toString(chanstats.failures));

	str.append(lineSeparator);
	str.append(rightLabels[transErrors]);
	str.append(oneTab);
	str.append(Integer.toString(chanstats.transportErrors));

	str.append(lineSeparator);
	str.append(rightLabels[disErrors]);
	str.append(oneTab);
	str.append(Integer.toString(chanstats.distributionErrors));
	str.append(lineSeparator);

	try {
	    // Encodes with the platform default charset. A write failure is only logged, so the caller
	    // cannot tell whether the data was written.
	    byte[] data = str.toString().getBytes();
	    os.write(data, 0, data.length);
	} catch (IOException e) {
	    Logger.error(this,"failed to save statistics",e);
	}
    }
    //-------------------------------------------------------------------------
}
