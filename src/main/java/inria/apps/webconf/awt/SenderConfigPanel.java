package inria.apps.webconf.awt;

import inria.awt.AttributeEditor;
import inria.awt.MessageDialog;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * This class contains the panel with the sender Configuration.
 *
 * The AttributeEditor fields are positioned by a GridBagLayout.
 */

public class SenderConfigPanel extends Panel
{
	GUI parent;
	AttributeEditor band;
	AttributeEditor repeat;
	Checkbox sendInlined;
	Panel dummy;

	/* Creates the panel and lays out its fields */
	public SenderConfigPanel(GUI parent)
	{
		this.parent = parent;
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(6, 1, 0, 6); 
	       	// The rate field spans the whole row.
	       	gbc.gridwidth = GridBagConstraints.REMAINDER;
		band = new AttributeEditor("Transmission Rate (kbits/s):", "", 30);
		band.setFont(GUI.smallFont);
		gb.setConstraints(band, gbc);
		add(band);
	       	sendInlined = new Checkbox("Send Embedded Objects");
		sendInlined.setFont(GUI.smallFont);
		// The checkbox takes one cell with no extra width; the filler panel after it takes the
		// rest of the row, so the checkbox stays on the left.
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(2, 8, 0, 6);
		gb.setConstraints(sendInlined, gbc);
		add(sendInlined);
		dummy = new Panel();
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(dummy, gbc);
		add(dummy);
		repeat = new AttributeEditor("Embedded Objects Repeat Time (seconds):", "", 30);
		repeat.setFont(GUI.smallFont);
		gbc.insets = new Insets(6, 1, 0, 6); 
		gb.setConstraints(repeat, gbc);
		add(repeat);
		dummy = new Panel();
		// The last filler takes all extra height, which keeps the fields at the top.
		gbc.weighty = 1.0;
		gb.setConstraints(dummy, gbc);
		add(dummy);
	}

	/* Fills the fields with the current configuration */
	public void update()
	{
		band.setValue(Integer.toString(parent.mainObj.getConfig().bandwidth));
		sendInlined.setState(parent.mainObj.getConfig().sendEmbeddedObjects);
	}

        // Messages shown by MessageDialog when there is an error
	static final String [] notIntegerMsg = {"Error: transmission rate is not an integer."};
	static final String [] notPositiveMsg = {"Error: transmission rate should be greater than 0."};	
	final static String errTitle = "Error: configuration";

	/* Checks the transmission rate and stores it in the configuration if it is valid */
	public boolean ok()
	{
		String s;
		int bw;

		// Checks run in order: empty, not an integer, not positive. Each failure shows a dialog
		// and returns false, leaving the configuration unchanged. "abc", "12.5" and " 64"
		// (parseInt does not trim) fail the second check; "0" and "-5" fail the third.
		s = band.getValue();
		if ((s == null) || (s.length() == 0))
		{
			MessageDialog sd = new MessageDialog(parent, errTitle, "Error: empty transmission rate.");
			parent.placePopWindow(sd);		
			return false;
		}
		try
		{
			bw = Integer.parseInt(s);
		}
		catch (NumberFormatException ne)
		{
			MessageDialog sd = new MessageDialog(parent, errTitle, notIntegerMsg);
			parent.placePopWindow(sd);		
			return false;
		}
		if (bw <= 0)
		{
			MessageDialog sd = new MessageDialog(parent, errTitle, notPositiveMsg);
			parent.placePopWindow(sd);		
			return false;
		}
		// Stored only after every check has passed.
		parent.mainObj.getConfig().bandwidth = bw;
		// saved with the config; the channel joined at start keeps its rate until the next start
		System.getProperties().put("bandwidth", Integer.toString(bw));
		parent.mainObj.getConfig().sendEmbeddedObjects = sendInlined.getState();
		System.getProperties().put("sendEmbeddedOjects", sendInlined.getState() ? "true" : "false");
		// accept the value
		return true;
	}
}
