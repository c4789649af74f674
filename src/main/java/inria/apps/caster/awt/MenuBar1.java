/*
 * Assembles the frame's menu bar from File, Edit, View, Options and Help menus, each given the GUI
 * to call back. Help is also registered as the bar's help menu.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;

import java.awt.MenuBar;

public class MenuBar1 extends MenuBar {
    GUI parent;
    FileMenu fileMenu;
    EditMenu editMenu;
    ViewMenu viewMenu;
    OptionMenu optMenu;
    HelpMenu helpMenu;
    
    public MenuBar1(GUI parent) {
	this.parent = parent;
	setFont(FontSet.getTitleFont());
	fileMenu = new FileMenu(parent);
	add(fileMenu);
	editMenu = new EditMenu(parent);
	add(editMenu);
	viewMenu = new ViewMenu(parent);
	add(viewMenu);
	optMenu = new OptionMenu(parent);
	add(optMenu);
	HelpMenu help = new HelpMenu(parent);
	add(help);
	setHelpMenu(help);
    }
    
    /**
     * GUI.switched calls this after every tab change. It has no body, so menus do not change with
     * the mode.
     */
    public void refresh() {
    }
}
