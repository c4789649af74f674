/*
 * Builds a "View" menu of mode items, then refresh, properties and sort, then a trace item, with
 * the menu itself as the listener of each. actionPerformed maps the clicked item back to one call
 * on the GUI.
 */
package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches the card shown, refreshes it, shows an item's properties, sorts, and opens the trace
 * console.
 */
public class ViewMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem modes[];
    MenuItem refresh;
    MenuItem properties;
    MenuItem sort;
    MenuItem trace;

    /** indexed by the GUI mode codes. */
    static String modeNames[] = {"Channels", "Subscribed", "What's New", "Configure"};

    public ViewMenu(GUI parent) {
	super("View");
	this.parent = parent;
	// The array is as long as modeNames, so the item at position i stands for mode code i.
	modes = new MenuItem[modeNames.length];
	for (int i = 0; i < modeNames.length; i++) {
	    modes[i] = new MenuItem(modeNames[i]);
	    modes[i].addActionListener(this);
	    add(modes[i]);
	}
	addSeparator();
	refresh = new MenuItem("Refresh");
	refresh.addActionListener(this);
	add(refresh);
	properties = new MenuItem("Properties...");
	properties.addActionListener(this);
	add(properties);
	sort = new MenuItem("Sort");
	sort.addActionListener(this);
	add(sort);
	addSeparator();
	trace = new MenuItem("Trace Messages");
	trace.addActionListener(this);
	add(trace);
    }

    public void actionPerformed(ActionEvent evt) {
	MenuItem src = (MenuItem)evt.getSource();
	// The index of the matching item is passed as the mode code, so the order of modeNames must
	// match the GUI's codes.
	for (int i = 0; i < modes.length; i++) {
	    if (src == modes[i]) {
		parent.setViewMode(i);
		// The return keeps a mode item from reaching the checks below.
		return;
	    }
	}
	if (src == refresh)
	    parent.refreshWindow();
	else if (src == properties)
	    parent.showProperties();
	else if (src == sort)
	    parent.sort();
	else if (src == trace)
	    parent.showConsole(true);
    }
}
