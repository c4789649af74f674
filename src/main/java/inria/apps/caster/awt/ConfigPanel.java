package inria.apps.caster.awt;

import inria.apps.caster.CasterConfig;
import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.PanelSeparator;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

/**
 * User interface to the mainObj configuration object. This is simply a
 * panel with AttributeEditor objects to change various preferences
 * (publisher, cache sizes, announce intervals ...). The OK button applies
 * and saves the values, Dismiss just closes the panel.
 */
public class ConfigPanel
    extends Panel
    implements ActionListener
{
    GUI parent;
    CasterConfig config;

    AttributeEditor userName;
    AttributeEditor userEmail;
    AttributeEditor userPhone;

    AttributeEditor memCacheSize;
    AttributeEditor diskCacheSize;
    AttributeEditor announceIntv;
    AttributeEditor publishIntv;
    AttributeEditor objIntv;

    Panel dummy;

    Panel buttons;
    Button ok;
    Button dismiss;

    int labelWidth = 230;

    public ConfigPanel(GUI parent)
    {
	this.parent = parent;

	GridBagLayout layout = new GridBagLayout();
	setLayout(layout);	
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;

	// User attributes
	c.gridwidth = GridBagConstraints.REMAINDER;
	userName = new AttributeEditor("Publisher Name:", "", labelWidth);
	// Only the first field gets a top inset of 10, separating the group from the panel edge.
	c.insets = new Insets(10, 0,0,0);
	layout.setConstraints(userName, c);
	add(userName);
	userName.addActionListener(this);
	userEmail = new AttributeEditor("Publisher Email:", "", labelWidth);
	c.insets = new Insets(0, 0,0,0);
	layout.setConstraints(userEmail, c);
	add(userEmail);
	userEmail.addActionListener(this);
	userPhone = new AttributeEditor("Publisher Phone:", "", labelWidth);
	c.insets = new Insets(0, 0,0,0);
	layout.setConstraints(userPhone, c);
	add(userPhone);
	userPhone.addActionListener(this);
	
	// cache parameters
	c.gridwidth = GridBagConstraints.REMAINDER;
	memCacheSize = new AttributeEditor("Memory Cache (KB):", "", 
					   labelWidth);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(0, 0,0,0);
	layout.setConstraints(memCacheSize, c);
	add(memCacheSize);
	memCacheSize.addActionListener(this);
	diskCacheSize = new AttributeEditor("Disk Cache (KB):", "", 
					    labelWidth);
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(diskCacheSize, c);
	add(diskCacheSize);
	diskCacheSize.addActionListener(this);
	
	// channel server parameters
	PanelSeparator sep = new PanelSeparator();
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(sep, c);
	add(sep);
	announceIntv = new AttributeEditor("Announce Channel Every (sec):", 
					   "", labelWidth);
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(announceIntv, c);
	add(announceIntv);
	announceIntv.addActionListener(this);
	publishIntv = new AttributeEditor("Announce Published Index Every (sec):",
					  "", labelWidth);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(0, 0,0,0);
	layout.setConstraints(publishIntv, c);
	add(publishIntv);
	publishIntv.addActionListener(this);
	objIntv = new AttributeEditor("Time for Fetch Request Collect (sec):",
				      "", labelWidth);
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(objIntv, c);
	add(objIntv);
	objIntv.addActionListener(this);

	// fill rest of panel with an invisible panel
	dummy = new Panel();
	c.weightx = 1.0;
	// The empty panel takes all vertical slack so the buttons stay at the bottom.
	c.weighty = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	layout.setConstraints(dummy, c);
	add(dummy);

	// button panel at the bottom of the UI
	buttons = new Panel();
	buttons.setFont(FontSet.getSmallBoldFont());
	buttons.setLayout(new FlowLayout());
	c.weighty = 0.0;
	layout.setConstraints(buttons, c);
	add(buttons);
	ok = new Button("  OK  ");
	ok.addActionListener(this);
	buttons.add(ok);
	dismiss = new Button("Dismiss");
	dismiss.addActionListener(this);
	buttons.add(dismiss);

	// keep a reference to the main object's configuration
	config = this.parent.mainObj.getConfig();
	
	// init UI fields
	update();
    }
    //-------------------------------------------------------------------------
    
    /** (re)sets the fields to what's in the config object
     */
    public void update()
    {
	// The user fields come from system properties, not from config; ok writes them back there.
	userName.setValue(System.getProperty("user.fullname"));
	userEmail.setValue(System.getProperty("user.email"));	
	userPhone.setValue(System.getProperty("user.phone"));	

	// Requires config, which the constructor sets just before calling update. Sizes are kept in
	// bytes and shown in units of 1000 by integer division, so 1500 shows as 1 and is saved back
	// as 1000 on OK.
	memCacheSize.setValue(Integer.toString(config.memCacheSize/1000));
	diskCacheSize.setValue(Integer.toString(config.diskCacheSize/1000));
	announceIntv.setValue(Integer.toString(config.announceChannelInterval));
	publishIntv.setValue(Integer.toString(config.indexInterval));
	objIntv.setValue(Integer.toString(config.collectTime));
    }
    //-------------------------------------------------------------------------
   
    /** resets the fields, used for the undo option */
    public void undo()
    {
	// Reloads the fields from config, discarding unsaved edits.
	update();
    }
    //-------------------------------------------------------------------------

    // event handlers --------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
	// Only the OK and Dismiss buttons act, and other events do nothing, so edits apply only
	// through OK. Both buttons close the panel through setViewMode(ListMode), OK after applying.
	if (e.getSource() instanceof Button) {
	    Button b = (Button)e.getSource();
	    if (b == ok) {
		if (ok())
		    parent.setViewMode(GUI.ListMode);
	    } else if (b == dismiss) {  
		parent.setViewMode(GUI.ListMode);  
	    } 
	} 
    }
    //-------------------------------------------------------------------------

    // actions ---------------------------------------------------------------

    private boolean ok()
    {
	// set up user parameters
	Properties prop = System.getProperties();
	prop.remove("user.fullname");
	prop.put("user.fullname", userName.getValue());
	prop.remove("user.email");
	prop.put("user.email", userEmail.getValue());
	String phone = prop.getProperty("user.phone");
	if (phone != null)
	    prop.remove("user.phone");
	prop.put("user.phone", userPhone.getValue());

	// set up the channel server parameters
	int mem, disk, announce, index, collect;
	try {
	    mem = Math.multiplyExact(Integer.parseInt(memCacheSize.getValue()), 
		1000);
	    disk = Math.multiplyExact(Integer.parseInt(diskCacheSize.getValue()), 
		1000);
	    announce =
		Integer.parseInt(announceIntv.getValue()); 
	    index = Integer.parseInt(publishIntv.getValue()); 
	    collect = Integer.parseInt(objIntv.getValue());

	} catch (NumberFormatException e) {
	    // config is left as it was, and the panel stays open with the message.
	    parent.showStatus("bad number - not an integer");
	    return false; // don't go further
	} catch (ArithmeticException e) {
	    parent.showStatus("bad number - too large");
	    return false;
	}
	config.memCacheSize = mem;
	config.diskCacheSize = disk;
	config.announceChannelInterval = announce;
	config.indexInterval = index;
	config.collectTime = collect;

	// set the new configuration to the publication server
	parent.mainObj.setConfig(config);
	parent.mainObj.saveConfig();
	// Clears any earlier error message shown by showStatus.
	parent.showStatus("");
	return true;
    }
    //-------------------------------------------------------------------------
}
