package inria.apps.webconf.awt;

import inria.apps.webconf.WebConfConfig;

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
 * The OptionMenu class holds the WebConf options: sending, the document
 * display mode, automatic software update and the configuration window.
 * 
 * The initial states are taken from mainObj of the GUI instance, in particular
 * from getConfig(). Some display methods are also reachable by other Menu 
 * classes, like the ViewMenu.
 * 
 * ItemListener is implemented in order to follow the state changes of the checkboxes
 * inside the Menu and ActionListener is implemented in order to open
 * the window with the configuration parameters.
 *
 */

public class OptionMenu extends Menu implements ItemListener, ActionListener
{								
	GUI parent;
	CheckboxMenuItem send;
	CheckboxMenuItem doc;
	CheckboxMenuItem alllist;
	CheckboxMenuItem sesslist;
	CheckboxMenuItem update;
	MenuItem config;
	ConfigFrame configwin;
	
	// Construction and addition of the options Menu, with the checkboxes, their initial states
	// and their ItemListeners.

	public OptionMenu(GUI parent)
	{
		super("Options");
		this.parent = parent;
		send = new CheckboxMenuItem("Enable Send", this.parent.mainObj.isSendEnabled());
		send.addItemListener(this);
		add(send);
		addSeparator();
		// Mode 1 checks the most recent document, 3 the session list and 2 the list of all
		// documents; any other value leaves all three unchecked.
		int mode = this.parent.mainObj.getConfig().displayMode;
		doc = new CheckboxMenuItem("Display the most recent document",
					mode == WebConfConfig.DisplayDoc);
		doc.addItemListener(this);
		add(doc);
		// The session list is added before the full list, so the menu order is not the mode order.
		sesslist = new CheckboxMenuItem("Display the document list of this session",
					mode == WebConfConfig.DisplaySessionList);
		sesslist.addItemListener(this);
		add(sesslist);
		alllist = new CheckboxMenuItem("Display the list of all received documents",
					mode == WebConfConfig.DisplayAllList);
		alllist.addItemListener(this);
		add(alllist);
		addSeparator();
		update = new CheckboxMenuItem("Automatic Software Update", this.parent.mainObj.autoUpdate());
		update.addItemListener(this);
		add(update);
		addSeparator();
		MenuShortcut msh = new MenuShortcut(KeyEvent.VK_C);
		config = new MenuItem("Configuration...", msh);
		config.addActionListener(this);
		add(config);
	}

	// Sets the state of the send checkbox.
	public void enableSend(boolean enable)
	{
		// A programmatic setState fires no item event, so this only syncs the checkbox and does
		// not call parent.enableSend().
		send.setState(enable);	
	}

	// Sets the state of the automatic update checkbox.
	public void enableUpdate(boolean enable)
	{
		update.setState(enable);	
	}

	// Opens the configuration window.
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() instanceof MenuItem)
		{
			MenuItem b = (MenuItem)(evt.getSource());
			if (b == config)
			 {   
                                // creates the configuration frame on first use and
                                // refreshes its data whenever it is shown
 				if(configwin == null){
					// On first use update() runs here and again below once the frame is shown.
					configwin=new ConfigFrame(parent);
                                        configwin.update();
                                }
				// Choosing the item while the frame is already visible does nothing.
				if(!configwin.isVisible()){
					configwin.setVisible(true);
					configwin.update();
				}
			}
		}
	}
        
        // Applies the option of the checkbox whose state changed
        public void itemStateChanged(ItemEvent evt)
        {
		if (evt.getSource() instanceof CheckboxMenuItem)
		{
			CheckboxMenuItem it = (CheckboxMenuItem)(evt.getSource());
			if (it == send)
			{
				if (it.getState())
					parent.enableSend();
				else
					parent.disableSend();
			}
			else if (it == doc)
			{
				parent.displayMostRecent();
				// The three display checkboxes act as a radio group. Clicking the checked one
				// would clear it, so its state is forced back to true. setState fires no event, so
				// this does not recurse.
				doc.setState(true);
				sesslist.setState(false);
				alllist.setState(false);
			}
			else if (it == sesslist)
			{
				parent.displayCacheOfSession();
				doc.setState(false);
				sesslist.setState(true);
				alllist.setState(false);
			}
			else if (it == alllist)
			{
				parent.displayCache();
				doc.setState(false);
				sesslist.setState(false);
				alllist.setState(true);
			}
			else if (it == update)
			{
				// The state read here is already the new, toggled one.
				parent.setAutoUpdate(update.getState());
			}
		}
	}
}
