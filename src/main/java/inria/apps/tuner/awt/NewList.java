/*
 * Fills the What's New card with the items every subscribed channel received within the configured
 * newListSince window. Each channel that has items gets a header line with its name, followed by
 * its items indented beneath it. showNewList rebuilds the whole list, including the since-date
 * label, and GUI.refreshWindow calls it whenever this card is shown. Selection changes only update
 * curIndex.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class NewList extends Panel
	implements ItemListener, ActionListener {

	GUI		parent;
    private ChannelClientManager	chanman;
    private List	list;
	/**
	 * Last list index seen by itemStateChanged; -1 means none.
	 */
	private int		curIndex = -1;
    private IconLabel	lab;
	/**
	 * Frames in display order, without the channel header lines.
	 */
	private Vector	items;

	public NewList(GUI parent, ChannelClientManager chanman) {
		this.parent = parent;
		this.chanman = chanman;
		GridBagLayout	g = new GridBagLayout();
		setLayout(g);
		GridBagConstraints	c = new GridBagConstraints();
		lab = new IconLabel("");
		lab.setIcon(System.getProperty("application.home")+"/images/new1.gif");
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		g.setConstraints(lab, c);
		this.add(lab);

		list = new List();
		list.setFont(FontSet.getSmallFont());
		c.ipadx = 0;
		c.weighty = 1.0;
		c.insets = new Insets(2,2,2,2);
		g.setConstraints(list, c);
		add(list);
		list.addItemListener(this);
        list.addActionListener(this);

		items = new Vector();
		showNewList();
	}

	public void showNewList() {
		items.removeAllElements();
		// In milliseconds: a newListSince of 86400000 lists what arrived in the last day.
		long	start = System.currentTimeMillis()-parent.mainObj.getConfig().newListSince;
		lab.setLabel("received since "+
			 (Utilities.shortDateWithWeekday(start)));
		list.removeAll();
		Vector		v = chanman.getFileChannelClients();
		FileChannelClient	ch;
		WebFrame	item;
		for (int i = 0; i < v.size(); i++) {
	    	ch = (FileChannelClient)v.elementAt(i);
	    	Vector	toc = ch.getTOC(parent.mainObj.getConfig().displayEmbedded, start);
	    	for (int j = 0; j < toc.size(); j++) {
				// Adds the header only for a channel with at least one item, just before its first
				// item.
				if (j == 0)
		  	list.add(ch.getName());
				item = (WebFrame)toc.elementAt(j);
				// Falls back to the URL for items without a title.
				if (item.title() != null)
					list.add("    "+item.title());
				else
					list.add("    "+item.getURL());
				items.addElement(item);
	    	}
			}
	}

	/**
	 * Ignores repeat events for the same index and indexes outside items; no further action
	 * follows.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (curIndex == list.getSelectedIndex())
			return;
		curIndex = list.getSelectedIndex();
		if (curIndex < 0 || curIndex >= items.size())
			return;
	}

	public void actionPerformed(ActionEvent e) {
	}
}
