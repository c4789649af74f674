/*
 * Form for the local HTTP server settings: port, which hosts may connect, a local directory mapped
 * under the server URL, and the next proxy. update() loads the fields from the config and from the
 * proxy system properties. ok() checks the fields in order and stops at the first error, showing a
 * dialog and returning false. Values are written as each check passes, so a later failure leaves
 * earlier values already stored.
 */
package inria.apps.webconf.awt;

import inria.apps.webconf.WebConfConfig;
import inria.awt.AttributeEditor;
import inria.awt.MessageDialog;
import inria.util.Utilities;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class HttpConfigPanel extends Panel {
    GUI parent;
    AttributeEditor port, root;
    AttributeEditor proxyhost, proxyport;
    Checkbox localhost, localsite, anywhere;
    /**
     * Reused for two filler panels: one ends the checkbox row, the other absorbs the spare height.
     */
    Panel dummy;

    public HttpConfigPanel(GUI parent) {
	GridBagLayout gb;
	GridBagConstraints gbc;
	Label label;
	
	this.parent = parent;
	setFont(GUI.smallFont);
	gb = new GridBagLayout();
	setLayout(gb);
	gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1;
	gbc.weighty = 0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	Insets labelInsets = new Insets(4, 4, 0, 0);
	Insets textInsets = new Insets(0, 1, 0, 0);
	
	label = new Label("The local port used to serve HTTP requests:");
	gbc.insets = labelInsets;
	gb.setConstraints(label, gbc);
	add(label);
	        
	port = new AttributeEditor("Local port number (1024 - 65535):");
	port.setFont(inria.apps.webconf.awt.GUI.smallFont);
	gbc.insets = textInsets;
	gb.setConstraints(port, gbc);
	add(port);

	label = new Label("Allow HTTP connections from:");
	gbc.insets = labelInsets;
	gb.setConstraints(label, gbc);
	add(label);

	// The group makes the three choices exclusive; "local site" is selected by default.
	CheckboxGroup group = new CheckboxGroup();
	localhost = new Checkbox("local host", group, false);
	// weightx 0 and width 1 keep the three checkboxes on one row; the filler that follows takes
	// the rest of the row and its extra width.
	gbc.weightx = 0;
	gbc.gridwidth = 1;
	gbc.insets = new Insets(0, 12, 0, 0);
	gb.setConstraints(localhost, gbc);
	add(localhost);

	localsite = new Checkbox("local site", group, true);
	gbc.insets = new Insets(0, 0, 0, 0);
	gb.setConstraints(localsite, gbc);
	add(localsite);
	
	anywhere = new Checkbox("anywhere", group, false);
	gb.setConstraints(anywhere, gbc);
	add(anywhere);

	dummy = new Panel();
	gbc.weightx = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gb.setConstraints(dummy, gbc);
	add(dummy);

	label = new Label("Map the URL to a pathname if you want to send local files:");
	gbc.insets = labelInsets;
	gb.setConstraints(label, gbc);
	add(label);

	gbc.insets = textInsets;
	// The label shows the URL under which local files are served; update() rebuilds it with the
	// current port.
	root = new AttributeEditor(new StringBuffer
				       ("http://").
				   append(Utilities.getLocalHost().getHostName()).
				   append(":").
				   append(this.parent.mainObj.getConfig().localport).
				   append("/webconf").
				   toString());
	root.setFont(GUI.smallFont);
	gb.setConstraints(root, gbc);
	add(root);

	label = new Label("Next cascade HTTP proxy:");
	gbc.insets = labelInsets;
	gb.setConstraints(label, gbc);
	add(label);

	proxyhost = new AttributeEditor("Host:", "", 20);
	proxyhost.setFont(GUI.smallFont);
	gbc.insets = textInsets;
	gbc.weightx = 0;
	// The host field spans two columns and the port field takes the rest of that row.
	gbc.gridwidth = 2;
	gb.setConstraints(proxyhost, gbc);
	add(proxyhost);

	proxyport = new AttributeEditor("Port:", "", 20);
	proxyport.setFont(GUI.smallFont);
	gbc.weightx = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gb.setConstraints(proxyport, gbc);
	add(proxyport);

	dummy = new Panel();
	// weighty 1 on the last filler pushes all rows to the top of the panel.
	gbc.weighty = 1;
	gb.setConstraints(dummy, gbc);
	add(dummy);
    }

    public void update() {
	WebConfConfig config = parent.mainObj.getConfig();

	port.setValue(Integer.toString(config.localport));
	root.setLabel(new StringBuffer
		      ("http://").
		      append(Utilities.getLocalHost().getHostName()).
		      append(":").
		      append(config.localport).
		      append("/webconf").
		      toString());
	root.setValue(config.localRoot);

	// Codes 1, 2 and 3 select local host, local site and anywhere; any other value leaves the
	// group's selection unchanged.
	if (config.httpAllow == 1)
	    localhost.setState(true);
	else if (config.httpAllow == 2)
	    localsite.setState(true);
	else if (config.httpAllow == 3)
	    anywhere.setState(true);

	// Proxy settings
	if (System.getProperty("proxySet") != null &&
	    System.getProperty("proxySet").equals("true")) {
	    if (System.getProperty("proxyHost") != null)
		proxyhost.setValue(System.getProperty("proxyHost"));
	    if (System.getProperty("proxyPort") != null)
		proxyport.setValue(System.getProperty("proxyPort"));
	}
    }

    static final String[] portChangedMsg = new String[] {
	"Local HTTP server port has been changed. You",
	"need to exit and restart the application for",
	"it to take effect."
    };
    static final String errTitle = "Error: configuration";

    public boolean ok() {
	WebConfConfig config = parent.mainObj.getConfig();
	int n;
	String string = port.getValue();
	// An empty or missing port stops the check at once.
	if (string == null || string.length() == 0) {
	    MessageDialog dialog =
		new MessageDialog(parent, errTitle,
				  "Error: no HTTP local port.");
	    parent.placePopWindow(dialog);
	    return false;
	}
	try {
	    n = Integer.parseInt(string);
	}
	catch (NumberFormatException x) {
	    MessageDialog dialog =
		new MessageDialog(parent, errTitle,
				  "Error: HTTP local port should be an integer.");
	    parent.placePopWindow(dialog);
	    return false;
	}
	// Accepts 1 to 65535; for example "8080" passes, while "0" and "70000" are rejected.
	if (n <= 0 || n > 65535) {
	    MessageDialog dialog =
		new MessageDialog(parent, errTitle,
				  "Error: HTTP local port should be between 1 and 65535.");
	    parent.placePopWindow(dialog);
	    return false;
	}
	// A new port is stored at once, and a notice says a restart is needed for it to take effect.
	if (n != config.localport) {
	    MessageDialog dialog =
		new MessageDialog(parent, "Port changed", portChangedMsg);
	    parent.placePopWindow(dialog);
	    config.localport = n;
	}

	// Map to pathname
	if (root.getValue() != null && root.getValue().length() > 0) {
	    File dir = new File(root.getValue());
	    if (!dir.exists()) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
			      "Error: the mapped pathname does not exists.");
		parent.placePopWindow(dialog);
		return false;
	    }
	    if (!dir.isDirectory()) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
			      "Error: the mapped pathname is not a directory.");
		parent.placePopWindow(dialog);
		return false;
	    }
	    if (!dir.canRead()) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
			      "Error: can not read the mapped pathname.");
		parent.placePopWindow(dialog);
		return false;
	    }
	    config.localRoot = root.getValue();
	}

	// Allow from
	if (localhost.getState())
	    config.httpAllow = 1;
	else if (localsite.getState())
	    config.httpAllow = 2;
	else config.httpAllow = 3;
	// The new code is also handed to the main object, not only stored in the config.
	parent.mainObj.setHttpAllow(config.httpAllow);

	// Proxy parameters
	if (proxyhost.getValue() != null && proxyhost.getValue().length() > 0) {
	    try {
		// The host is resolved only to check that it is known; the address found is discarded. The
		// lookup can block on DNS.
		InetAddress.getByName(proxyhost.getValue());
	    }
	    catch (UnknownHostException x) {
		MessageDialog dialog =
		    new MessageDialog
			(parent, errTitle,
			  new StringBuffer
			  ("Error: proxy host unknown: ").
			  append(proxyhost.getValue()).
			  toString());
		parent.placePopWindow(dialog);
		return false;
	    }

	    // A proxy host requires a port, checked with the same 1 to 65535 rule as the local port.
	    if (proxyport.getValue() == null ||
		proxyport.getValue().length() == 0) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
				      "Error: no proxy port.");
		parent.placePopWindow(dialog);
		return false;
	    }

	    try {
		n = Integer.parseInt(proxyport.getValue());
	    }
	    catch (NumberFormatException x) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
			  "Error: proxy port should be an integer.");
		parent.placePopWindow(dialog);
		return false;
	    }
	    
	    if (n <= 0 || n > 65535) {
		MessageDialog dialog =
		    new MessageDialog(parent, errTitle,
			  "Error: proxy port should be between 1 and 65535.");
		parent.placePopWindow(dialog);
		return false;
	    }

	    // Settings go into the proxySet, proxyHost and proxyPort system properties, the same ones
	    // update() reads back.
	    Hashtable prop = System.getProperties();
	    prop.put("proxySet", "true");
	    prop.put("proxyHost", proxyhost.getValue());
	    prop.put("proxyPort", proxyport.getValue());
	}
	else {
	    // An empty host field turns the proxy off and removes both properties, whatever the port
	    // field holds.
	    Hashtable prop = System.getProperties();
	    prop.put("proxySet", "false");
	    prop.remove("proxyHost");
	    prop.remove("proxyPort");
	}

	return true;
    }
}
