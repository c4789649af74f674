package inria.apps.webconf.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

/*
 * The ViewMenu class holds the view items: refreshing the window, showing
 * the talk window and the document location bar, the channel statistics
 * and the trace console. The Menu object used is the one provided by AWT. 
 * 
 * ItemListener is implemented in order to follow the state changes of the checkboxes
 * inside the Menu and ActionListener is implemented in order to react to the
 * plain menu items.
 * 
 * It is used the very same way as the OptionMenu class.
 */


public class ViewMenu extends Menu implements ActionListener, ItemListener
{
	GUI parent;
	MenuItem refresh;
	CheckboxMenuItem talk;
	CheckboxMenuItem location;
	MenuItem info;
	MenuItem showCons;

	/* Adds ALL the item's menu you see here. */ 

	public ViewMenu(GUI parent)
	{
		super("View");
		this.parent = parent;
		MenuShortcut msh = new MenuShortcut(KeyEvent.VK_R);
		refresh = new MenuItem("Refresh", msh);
		refresh.addActionListener(this);
		add(refresh);
		addSeparator();
		talk = new CheckboxMenuItem("Talk Window");
		add(talk);
		// The state is set before the listener is added; setState fires no item event in any case.
		talk.setState(false);
		talk.addItemListener(this);
		location = new CheckboxMenuItem("Document Location Bar");
		add(location);
		location.setState(false);
		location.addItemListener(this);		
		addSeparator();
		msh = new MenuShortcut(KeyEvent.VK_S);
		info = new MenuItem("Channel Stats", msh);
		add(info);
		info.addActionListener(this);
		msh = new MenuShortcut(KeyEvent.VK_M);
		showCons = new MenuItem("Trace Messages", msh);
		add(showCons);
		showCons.addActionListener(this);
	}

	/* Shows or hides the talk window or the location bar
		according to the checkbox state. */

	public void itemStateChanged(ItemEvent evt)
	{
		// CheckboxMenuItem is a MenuItem, so the checkbox items pass this test.
		if (evt.getSource() instanceof MenuItem)
		{
			MenuItem it = (MenuItem)(evt.getSource());
			if (it == talk)
				parent.showTalk(talk.getState());
			else if (it == location)
				parent.showLocation(location.getState());
		}
	}

	/**
	 * Keeps the checkbox in step when the talk window is shown or hidden elsewhere; it does not
	 * call back into parent.
	 */
	public void setTalkState(boolean state)
	{
		talk.setState(state);
	}

	/**
	 * Same for the location bar.
	 */
	public void setLocationState(boolean state)
	{
		location.setState(state);
	}

	/* Performs the action of the selected menu item. */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() instanceof MenuItem)
		{
			MenuItem b = (MenuItem)(evt.getSource());
			// Shortcuts are R for refresh, S for stats and M for messages; OptionMenu uses C.
			if (b == refresh)
				parent.refreshWindow();
			else if (b == showCons)
				parent.showConsole(true);
			else if (b == info)
				parent.showSessInfo();
		}
	}
}
