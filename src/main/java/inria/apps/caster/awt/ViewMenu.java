/*
 * View menu of the caster window. Each of its three items forwards to one GUI call, with R, P and
 * M as shortcuts.
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refresh of the current card, properties of the selected published
 * item and the trace console.
 */
public class ViewMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem refresh;
    MenuItem properties;
    MenuItem showCons;

    public ViewMenu(GUI parent) {
	super("View");
	this.parent = parent;
	refresh = new MenuItem("Refresh", new MenuShortcut('R'));
	refresh.addActionListener(this);
	add(refresh);
	addSeparator();
	properties = new MenuItem("Properties", new MenuShortcut('P'));
	properties.addActionListener(this);
	add(properties);
	showCons = new MenuItem("Trace Messages", new MenuShortcut('M'));
	showCons.addActionListener(this);
	add(showCons);
    }

    public void actionPerformed(ActionEvent evt) {
	// Events from any other source are ignored before the cast, so the cast cannot fail.
	if (!(evt.getSource() instanceof MenuItem))
	    return;
	MenuItem src = (MenuItem)evt.getSource();
	// Trace Messages always passes true, so this menu only opens the console and never hides it.
	if (src == refresh)
	    parent.refreshWindow();
	else if (src == properties)
	    parent.showProperties();
	else if (src == showCons)
	    parent.showConsole(true);
    }
}
