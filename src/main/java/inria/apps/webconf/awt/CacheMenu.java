/*
 * Builds a Cache menu with two items, each with a keyboard shortcut, and hands a selection to the
 * GUI, either clearing all entries or removing chosen ones.
 */
package inria.apps.webconf.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * Cache manipulation menus.
 */
public class CacheMenu
    extends Menu
    implements ActionListener
{

    GUI parent;
    MenuItem clear;
    MenuItem remove;

    public CacheMenu(GUI parent) {
	super("Cache");
	this.parent = parent;
	MenuShortcut cs = new MenuShortcut(KeyEvent.VK_A);
	clear = new MenuItem("Clear all entries", cs);
	clear.addActionListener(this);
	add(clear);
	MenuShortcut ds = new MenuShortcut(KeyEvent.VK_D);
	remove = new MenuItem("Delete entries...", ds);
	remove.addActionListener(this);
	add(remove);
    }

    public void actionPerformed(ActionEvent ae) {
	// Items are matched by identity against the two stored fields; any other source is ignored.
	if (!(ae.getSource() instanceof MenuItem)) return;
	MenuItem item = (MenuItem) ae.getSource();
	if (item == clear) parent.clearCache();
	else if (item == remove)
	    parent.removeFromCache();	
    }
}
