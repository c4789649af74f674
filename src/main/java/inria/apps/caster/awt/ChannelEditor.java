/*
 * Form panel that loads a channel's session description into editable fields and writes the fields
 * back to it. createNewChannel or editChannel sets currentChan and mode, then showChannel fills
 * the fields. Pressing OK runs ok(), which copies and checks the fields in order and stops at the
 * first bad value with a status message. On success it either registers a new channel through
 * chanman and switches to edit mode, or re-announces the edited one. Dismiss or a successful OK
 * returns the parent GUI to its list view; one of the two loading methods must run before OK or
 * undo, since both use currentChan.
 */
package inria.apps.caster.awt;

import inria.awt.AttributeChoice;
import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.awt.MessageDialog;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelRegistry;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelServer;
import inria.net.sap.SapException;
import inria.net.sap.SapMedia;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.UnknownHostException;

/**
 * This panel allows users to edit the SAP channel description
 * or create new descriptions.
 * <p>
 * @see GUI
 */

public class ChannelEditor extends Panel 
    implements MouseListener, ActionListener {

    /**
     * Source of new channels, logo cache lookups and the default logo, and target of the create
     * and announce calls.
     */
    ChannelServerManager chanman;
    GUI parent;

    /**
     * Header showing the channel name and logo icon, refreshed by showChannel and by action events
     * from the name and logo fields.
     */
    IconLabel title;


    AttributeEditor channame;
    AttributeEditor publisher;
    AttributeEditor url;
    AttributeEditor logo;
    AttributeEditor email;
    AttributeEditor phone;
    AttributeEditor group;
    AttributeEditor port;
    AttributeEditor band;
    AttributeChoice hidden;

    AttributeChoice scope;
    /**
     * These labels double as keys: ok() compares the selected text with them to choose TTL 15, 63
     * or 127.
     */
    static String scopeSite = "Local (ttl 15)";
    static String scopeRegion = "Region (ttl 63)";
    static String scopeWorld = "World (ttl 127)";

    AttributeChoice signerID;

    AttributeChoice pubKey;
    /**
     * noKey is also the first signer choice; ok() skips setting a key or signer only while this
     * label is selected.
     */
    static String noKey = "None";
    static String uriKey = "URL";
    static String promptKey = "Prompt";

    AttributeChoice subscription;
    AttributeChoice category;
    AttributeChoice audience;

    TextArea descrip;
    /**
     * Text shown by the dialog that opens on mouse release.
     */
    String info;

    Color bgColor;

    Panel buttons;
    Button ok;
    Button dismiss;

    /**
     * Stays -1 until a channel is loaded; createNewChannel, editChannel and dismiss change it.
     */
    int mode=-1;
    public static final int EDIT_MODE = 1;
    public static final int CREATE_MODE = 2;

    /**
     * Channel being shown and edited; null after dismiss.
     */
    FileChannelServer currentChan;

    public ChannelEditor(GUI parent, ChannelServerManager chanman) {

	this.parent = parent;
	this.chanman = chanman;

	bgColor = new Color(0xC0, 0xC0, 0xC0);

	// Rows are built in pairs: a wide field with gridwidth 1 and weight 1.0, then a narrower one
	// with REMAINDER that ends the row.
	GridBagLayout grid = new GridBagLayout();
	setLayout(grid);

	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;

	// Channel icon
	title = new IconLabel("No name");
	title.setIcon(chanman.getDefaultLogo());
	c.gridwidth = GridBagConstraints.REMAINDER;
	grid.setConstraints(title, c);
	add(title);

	channame = new AttributeEditor("Ch. Name:", "", 60);
	c.gridwidth = 1;
	c.weightx = 1.0;
	grid.setConstraints(channame, c);
	add(channame);
	channame.addActionListener(this);

	email = new AttributeEditor("Email:", "", 40);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.4;
	grid.setConstraints(email, c);
	add(email);

	publisher = new AttributeEditor("Publisher:", "", 60);
	c.weightx = 1.0;
	c.gridwidth = 1;
	grid.setConstraints(publisher, c);
	add(publisher);

	phone = new AttributeEditor("Phone:", "", 40);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.4;
	grid.setConstraints(phone, c);
	add(phone);

	url = new AttributeEditor("URL:");
	c.gridwidth = 1;
	c.weightx = 1.0;
	grid.setConstraints(url, c);
	add(url);

	logo = new AttributeEditor("Logo:", "", 40);
	c.gridwidth = 1;
	c.weightx = 0.4;
	c.gridwidth = GridBagConstraints.REMAINDER;
	grid.setConstraints(logo, c);
	add(logo);
	logo.addActionListener(this);

        category = new AttributeChoice("Category:", 60, true);
	// Preselects the entry equal to Test, ignoring case; if several entries match, the last one
	// stays selected.
	for (int i=0; i<ChannelRegistry.category.length; i++) {
	    category.addChoice(ChannelRegistry.category[i], i);
	    if (ChannelRegistry.category[i].equalsIgnoreCase("Test")) {
		category.setChoice(i);
	    }
	}
	c.weightx = 1.0;
	c.gridwidth = 1;
	grid.setConstraints(category, c);
	add(category);

	hidden = new AttributeChoice("Hide:", 40, false);
	hidden.addChoice("No", 0);
	hidden.addChoice("Yes", 1);
	c.gridwidth = 1;
	c.weightx = 0.7;
	grid.setConstraints(hidden, c);
	add(hidden);

	band = new AttributeEditor("kbits/s:", "", 40);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.3;
	grid.setConstraints(band, c);
	add(band);

        audience = new AttributeChoice("Audience:", 60, true);
	for (int i=0; i<ChannelRegistry.audience.length; i++) {
	    audience.addChoice(ChannelRegistry.audience[i], i);
	}
	c.weightx = 1.0;
	c.gridwidth = 1;
	grid.setConstraints(audience, c);
	add(audience);

	group = new AttributeEditor("Group:", "", 40);
	c.gridwidth = 1;
	c.weightx = 0.7;
	grid.setConstraints(group, c);
	add(group);

	port = new AttributeEditor("Port:", "", 20);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.3;
	grid.setConstraints(port, c);
	add(port);

        subscription = new AttributeChoice("Subscript.:", 60, false);
	for (int i=0; i<ChannelRegistry.subscription.length; i++) {
	    subscription.addChoice(ChannelRegistry.subscription[i], i);
	}
	c.weightx = 1.0;
	c.gridwidth = 1;
	grid.setConstraints(subscription, c);
	add(subscription);

        scope = new AttributeChoice("Scope:", 40, true);
	scope.addChoice(scopeSite, 0);
	scope.addChoice(scopeRegion, 1);
	scope.addChoice(scopeWorld, 2);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.4;
	grid.setConstraints(scope, c);
	add(scope);

        pubKey = new AttributeChoice("Public Key:", 60, true);
	pubKey.addChoice(noKey, 0);
	pubKey.addChoice(uriKey, 1);
	pubKey.addChoice(promptKey, 2);
	c.gridwidth = 1;
	c.weightx = 0.4;
	grid.setConstraints(pubKey, c);
	add(pubKey);

        signerID = new AttributeChoice("Signer:", 40, true);
	signerID.addChoice(noKey, 0);
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.weightx = 0.4;
	grid.setConstraints(signerID, c);
	add(signerID);

	Label descLabel =new Label("Description:");
	descLabel.setFont(FontSet.getBoldFont(10));
	// Only the description label gets this indent; the insets are reset before the text area, so
	// later cells have none.
	c.insets = new Insets(4, 10, 0, 0);
	c.weightx = 1.0;
	grid.setConstraints(descLabel, c);
	add(descLabel);
	descrip = new TextArea("", 5, 30,
			       TextArea.SCROLLBARS_NONE);
	descrip.setFont(FontSet.getSmallFont());
	// weighty 1.0 gives the text area all spare height; the button row below resets it to 0 so it
	// keeps its preferred height.
	c.weighty = 1.0;
	c.insets = new Insets(0, 0, 0, 0);
	c.gridwidth = GridBagConstraints.REMAINDER;
	grid.setConstraints(descrip, c);
	add(descrip);
	descrip.setBackground(bgColor);
	
	buttons = new Panel();
	buttons.setLayout(new FlowLayout());
	c.weighty = 0.0;
	grid.setConstraints(buttons, c);
	add(buttons);

	ok = new Button("OK");
	ok.setFont(FontSet.getSmallBoldFont());
	ok.addActionListener(this);
	buttons.add(ok);

	dismiss = new Button("Dismiss");
	dismiss.setFont(FontSet.getSmallBoldFont());
	dismiss.addActionListener(this);
	buttons.add(dismiss);
    }

    public int getMode() {
	return mode;
    }

    public void createNewChannel() {

	currentChan = chanman.newFileChannelServer();
	showChannel(currentChan);
	// Group and port stay editable because a new channel still needs its address and port.
	mode = CREATE_MODE;

	group.setEditable(true);
	port.setEditable(true);
    }

    public void editChannel(FileChannelServer pd) {

	currentChan = pd;
	showChannel(currentChan);
	mode = EDIT_MODE;

	// An existing channel's address and port are shown read-only.
	group.setEditable(false);
	port.setEditable(false);
    }

    public void showChannel(Channel chan) {

	// Fills every field from chan, falling back to empty text, the first choice or the default
	// logo when a value is absent.
	publisher.setValue(chan.getPublisher());

	if (chan.getName() != null) {
	    channame.setValue(chan.getName());
	    title.setLabel(chan.getName());
	}
	else {
	    channame.setValue("");
	    title.setLabel("");
	}

	// The icon falls back to the default logo when the channel has no logo or the cache returns no
	// file for it.
	String logoFile = null;
	if (chan.getLogo() != null) {
	    logoFile = chanman.getCacheFile((chan.getLogo()));
	}
	if (logoFile == null) {
	    logoFile = chanman.getDefaultLogo();
	}
	title.setIcon(logoFile);

	descrip.setText("");
	if (chan.getInfo() != null) {
	    descrip.append(chan.getInfo());
	}

	if (chan.getURL() != null) {
	    url.setValue(chan.getURL());
	}
	else {
	    url.setValue("");
	}

	// Only the first email and phone entries are shown; ok() replaces each list with a single
	// entry.
	if (chan.getEmail() != null && chan.getEmail().size() >0) {
	    email.setValue((String)chan.getEmail().elementAt(0));
	}
	else {
	    email.setValue("");
	}

	if (chan.getPhone() != null && chan.getPhone().size() >0) {
	    phone.setValue((String)chan.getPhone().elementAt(0));
	}
	else {
	    phone.setValue("");
	}

	if (chan.getLogo() != null) {
	    logo.setValue(chan.getLogo());
	}
	else {
	    logo.setValue("");
	}

	// Address, port, bandwidth and TTL come from the first media entry; the group falls back to
	// the channel's session address.
	SapMedia sm = (SapMedia)chan.getMedia().elementAt(0);

	if (sm.getAddress() != null) {
	    group.setValue(sm.getAddress().getHostAddress());
	}
	else if (chan.getSessionAddress() != null) {
	    group.setValue(chan.getSessionAddress().getHostAddress());
	}
	else {
	    group.setValue("");
	}

	// Port and bandwidth values of zero or less are shown as empty fields.
	if (sm.getPort() >0) {
	    port.setValue(Integer.toString(sm.getPort()));
	}
	else {
	    port.setValue("");
	}

	if (sm.getBandwidth() >0) {
	    band.setValue(Integer.toString(sm.getBandwidth()));
	}
	else {
	    band.setValue("");
	}

        // TTL 127, 63 and 15 select choices 2, 1 and 0; any other TTL, such as 32, selects index 3
        // and puts its number in the specified text.
        if (sm.getTTL() == 0x7F) {
	    scope.setChoice(2);
	}
        else if (sm.getTTL() == 0x3F) {
	    scope.setChoice(1);
	}
        else if (sm.getTTL() == 0x0F) {
	    scope.setChoice(0);
	}
	else {
	    scope.setChoice(3);
	    scope.setSpecified(Integer.toString(sm.getTTL()));
	}

	if (chan.isHidden()) {
	    hidden.setChoice(1);
	}
	else {
	    hidden.setChoice(0);
	}

	// A stored key or signer selects a choice other than the first and puts the value in the
	// specified text.
	if (chan.getEncryptionKey() != null) {
	    pubKey.setChoice(3);
	    pubKey.setSpecified(chan.getEncryptionKey());
	}
	else {
	    pubKey.setChoice(0);
	}

	if (chan.getSignerID() != null) {
	    signerID.setChoice(1);
	    signerID.setSpecified(chan.getSignerID());
	}
	else {
	    signerID.setChoice(0);
	}

	if (chan.getSubscription() != null) {
	    subscription.setChoice(chan.getSubscription());
	}
	else {
	    subscription.setChoice(0);
	}

	if (chan.getAudience() != null) {
	    audience.setChoice(chan.getAudience());
	}
	else {
	    audience.setChoice(0);
	}

	if (chan.getCategory() != null) {
	    category.setChoice(chan.getCategory());
	}
	else {
	    // A missing category selects Test, matching the constructor's default.
	    category.setChoice("Test");
	}
    }

    /**
     * Specifies the spacing around the pane when it is laid out.
     */
    public Insets getInsets() {
	return new Insets(4,2,2,2);
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mousePressed(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {

	// Climbs the ancestors until it reaches the enclosing Frame, which the dialog needs as its
	// owner.
	Component frame = getParent();
	do  {
	    frame = frame.getParent();
	}
	while (!(frame instanceof Frame));

	MessageDialog md = 
	    new MessageDialog((Frame)frame, "Channel Description", info);
	md.pack();
	md.setVisible(true);
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void actionPerformed(ActionEvent ev) {
	if (ev.getSource() instanceof Button) {
	    Button b = (Button)ev.getSource();
	    if (b==ok) {
		// A refused value keeps the editor open with its message.
		String done = mode == CREATE_MODE ? "channel creation successful" : "channel modified";
		if (ok()) {
		    parent.setViewMode(GUI.ListMode);
		    parent.showStatus(done);
		}
		return;
	    }
	    if (b==dismiss) {
		dismiss();
		parent.setViewMode(GUI.ListMode);
	    }
	}
	else if (ev.getSource() instanceof TextField) {
	    // Enter in the name or logo field refreshes the header; the icon changes only when
	    // getCacheFile finds a cached file for the logo text.
	    title.setLabel(channame.getValue());
	    String logoFile = chanman.getCacheFile(logo.getValue());
	    if (logoFile != null) {
		title.setIcon(logoFile);
	    }
	}
    }

    /**
     * Writes the fields into currentChan in order; the first failing check shows a status and
     * returns false, and values written before that check remain on currentChan.
     */
    private boolean ok() {
	currentChan.setName(channame.getValue());

	// Empty optional fields leave the channel's existing publisher, URL and logo as they are.
	if (publisher.getValue() != null && publisher.getValue().length() >0) {
	    currentChan.setPublisher(publisher.getValue());
	}

	if (url.getValue() != null && url.getValue().length() >0) {
	    currentChan.setURL(url.getValue());
	}

	if (logo.getValue() != null && logo.getValue().length() >0) {
	    currentChan.setLogo(logo.getValue());
	}

	// A non-empty email or phone replaces the whole list with that single value; an empty field
	// keeps the old list.
	if (email.getValue() != null && email.getValue().length() >0) {
	    if (currentChan.getEmail() != null) {
		currentChan.getEmail().removeAllElements();
	    }
	    currentChan.addEmail(email.getValue());
	}

	if (phone.getValue() != null && phone.getValue().length() >0) {
	    if (currentChan.getPhone() != null) {
		currentChan.getPhone().removeAllElements();
	    }
	    currentChan.addPhone(phone.getValue());
	}

	try {
	    // Group text that does not resolve to an address ends the save.
	    currentChan.setAddress(group.getValue());
	}
	catch (UnknownHostException exc) {
	    parent.showStatus("bad network address");
	    return false;
	}

	// The port must parse and lie in 1..65535: 8080 passes, 0 or 70000 fails the range check, and
	// 80a fails parsing.
	int p=0;
	try {
	    p = Integer.parseInt(port.getValue());
	}
	catch (NumberFormatException nfe) {
	    parent.showStatus("bad port number - should be integer");
	    return false;
	}
	if (p<=0 || p>0xFFFF) {
	    parent.showStatus("bad port value - out of range");
	    return false;
	}
	currentChan.setPort(p);

	// Bandwidth is optional, but text that does not parse as an integer ends the save.
	if (band.getValue() != null && band.getValue().length() >0) {
	    int b=0;
	    try {
		b = Integer.parseInt(band.getValue());
		currentChan.setBandwidth(b);
	    }
	    catch (NumberFormatException nfe) {
		parent.showStatus("bad bandwidth value");
		return false;
	    }
	}

	if (hidden.getChoice().equalsIgnoreCase("No")) {
	    currentChan.hide(false);
	}
	else {
	    currentChan.hide(true);
	}

	// For category and audience, a specified entry takes precedence over the listed choice.
	if (category.isSpecified()) {
	    currentChan.setCategory(category.getSpecified());
	}
	else {
	    currentChan.setCategory(category.getChoice());
	}

	if (audience.isSpecified()) {
	    currentChan.setAudience(audience.getSpecified());
	}
	else {
	    currentChan.setAudience(audience.getChoice());
	}

	currentChan.setSubscription(subscription.getChoice());

	// The scope labels map to TTL 15, 63 and 127; otherwise the specified text must be an integer
	// from 1 to 255, so 200 passes and 300 fails.
	if (scope.getChoice().equals(scopeSite)) {
	    currentChan.setScope(15);
	}
	else if (scope.getChoice().equals(scopeRegion)) {
	    currentChan.setScope(63);
	}
	else if (scope.getChoice().equals(scopeWorld)) {
	    currentChan.setScope(127);
	}
	else {
	    int t;
	    try {
		t = Integer.parseInt(scope.getSpecified());
	    }
	    catch (NumberFormatException nfe) {
		parent.showStatus("bad TTL - not an integer");
		return false;
	    }
	    if (t<=0 || t>0xFF) {
		parent.showStatus("bad TTL value - out of range");
		return false;
	    }
	    currentChan.setScope(t);
	}
	
	currentChan.setInfo(descrip.getText());

	if (!pubKey.getChoice().equals(noKey)) {
	    currentChan.setEncryptionKey(pubKey.getSpecified());
	}

	if (!signerID.getChoice().equals(noKey)) {
	    currentChan.setSignerID(signerID.getSpecified());
	}

	try {
	    currentChan.checkValid();

	} catch (SapException exc) {
	    // Shows the text after the first colon of the exception's string form, so "SapException:
	    // no name" gives " no name"; without a colon a generic message is shown.
	    int index = exc.toString().indexOf(':');

	    if (index>0) {
		parent.showStatus((exc.toString()).substring(index+1));
	    }
	    else {
		parent.showStatus("incorrect channel parameters");
	    }
	    return false;
	}

	// A new channel is replaced by the one chanman returns and reloaded through editChannel, so
	// mode becomes EDIT_MODE and group and port become read-only.
	if (mode == CREATE_MODE) {
	    currentChan = chanman.createChannel(currentChan);
	    editChannel(currentChan);
	}
	else {
	    // announce the change now rather than at the next interval
	    chanman.createSession(currentChan);
	}
	return true;
    }

    /**
     * Redisplays currentChan's current values, dropping edits that ok() has not yet written.
     */
    public void undo() {
	showChannel(currentChan);
    }

    /**
     * After this, currentChan is null, so createNewChannel or editChannel must run before OK or
     * undo is used again.
     */
    private void dismiss() {
	currentChan = null;
	mode = CREATE_MODE;
    }
}
