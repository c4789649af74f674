/*
 * Edit menu of the tuner window: each item forwards to the GUI method of the same name, with Z and
 * D as shortcuts.
 */
package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Undo and Delete, both applied to the current mode by the GUI.
 */
public class EditMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem undo;
    MenuItem delete;

    public EditMenu(GUI parent) {
	super("Edit");
	this.parent = parent;
	undo = new MenuItem("Undo", new MenuShortcut('Z'));
	undo.addActionListener(this);
	add(undo);
	addSeparator();
	delete = new MenuItem("Delete", new MenuShortcut('D'));
	delete.addActionListener(this);
	add(delete);
    }

    public void actionPerformed(ActionEvent evt) {
	// The cast is unchecked; only the two items here register this listener.
	MenuItem src = (MenuItem)evt.getSource();
	if (src == undo)
	    parent.undo();
	else if (src == delete)
	    parent.delete();
    }
}
