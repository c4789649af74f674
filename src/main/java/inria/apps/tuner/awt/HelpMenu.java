/*
 * Help menu of the tuner window; each choice of its item builds a new HelpWindow and hands it to
 * the GUI's placePopWindow.
 */
package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * One item that opens the help window.
 */
public class HelpMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem help;

    public HelpMenu(GUI parent) {
	super("Help");
	this.parent = parent;
	help = new MenuItem("Help");
	help.addActionListener(this);
	add(help);
    }

    public void actionPerformed(ActionEvent evt) {
	if (evt.getSource() == help)
	    parent.placePopWindow(new HelpWindow(parent));
    }
}
