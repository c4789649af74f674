/*
 * Builds the window's menu bar from six menus, each given the GUI so its items can call the GUI's
 * actions. The help menu is registered as the bar's help menu.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;

import java.awt.MenuBar;

public class MenuBar1 extends MenuBar {
    GUI			parent;
    FileMenu	fileMenu;
    EditMenu	editMenu;
    ViewMenu	viewMenu;
    OptionMenu  optMenu;
    ChannelMenu	chanMenu;
    HelpMenu	helpMenu;

    public MenuBar1(GUI parent) {
	this.parent = parent;
	setFont(FontSet.getTitleFont());
	fileMenu = new FileMenu(parent);
	add(fileMenu);
	editMenu = new EditMenu(parent);
	add(editMenu);
	viewMenu = new ViewMenu(parent);
	add(viewMenu);
	chanMenu = new ChannelMenu(parent);
	add(chanMenu);
    optMenu = new OptionMenu(parent);
    add(optMenu);
    HelpMenu helpMenu = new HelpMenu(parent);
    add(helpMenu);
    setHelpMenu(helpMenu);
    }

    /**
     * GUI.switched calls this after every card change so the channel menu can follow the new mode.
     */
    public void refresh() {
		chanMenu.refresh();
    }

    /**
     * Forwards the auto-update state from GUI.updateAutoUpdateButton to the options menu.
     */
    public void enableUpdate(boolean b) {
	optMenu.enableUpdate(b);
    }
}
