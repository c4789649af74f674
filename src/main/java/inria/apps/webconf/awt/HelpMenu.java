/*
 * Help menu with a single item that opens a text dialog. The dialog includes the address a browser
 * should open to show received documents, built from the local host name and the configured local
 * port.
 */
package inria.apps.webconf.awt;

import inria.util.Utilities;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpMenu extends Menu implements ActionListener {
    GUI parent;
    // Help
    MenuItem help;
    
    public HelpMenu(GUI parent) {
	super("Help");
        this.parent = parent;

	// Help menu items
	help = new MenuItem("Help");
	help.addActionListener(this);
	add(help);
    }

    public void actionPerformed(ActionEvent evt) {
	// Only the help item is acted on; any other source is ignored.
	if (evt.getSource() instanceof MenuItem) {
	    MenuItem item = (MenuItem) evt.getSource();
	    if (item == help)
		help();
	}
    }

    protected void help() {
	inria.awt.MessageDialog dialog =
	    new inria.awt.MessageDialog(parent, "WebConf Help", 16, 50);

	dialog.append("WebConf-2.4b9 - Copyright Example Lab, France, 1997/1998.\n\n");
	dialog.append("To automatically display received documents, in a Java-enabled\n");
	dialog.append("Web browser, open\n");
	// Same host:port form as the mapped-URL label in the HTTP settings panel, so the help text
	// follows the configured localport.
	dialog.append(new StringBuffer("    http://").
		      append(Utilities.getLocalHost().getHostName()).
		      append(":").append(parent.mainObj.getConfig().localport).
		      toString());
	dialog.append("\n\n");

	dialog.append("To exchange messages with other participants, pull down the\n");
	dialog.append("View menu and select Talk Window.\n\n");

	dialog.append("For more help information, please refer to\n");
	dialog.append("    http://docs.example/doc/index.html\n\n");

	dialog.append("Bugs and suggestions could be sent to support@mail.example.\n");

	// The dialog is placed at the main window's top-left corner and shown; it is not disposed
	// here.
	parent.placePopWindow(dialog);
    }
}
