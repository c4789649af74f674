package inria.apps.tuner.awt;

import inria.awt.FontSet;
import inria.gib.awt.ChannelTOC;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;
import inria.www.WebFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * The subscribed channels above the table of contents of the selected one. Channel rows and the
 * channels vector share their indices.
 */
public class SubscribedList extends Panel implements ItemListener {
    private ChannelClientManager chanman;
    private List list;
    private Vector channels = new Vector();
    private ChannelTOC toc;
    private boolean displayEmbedded = false;

    public SubscribedList(ChannelClientManager chanman) {
	this.chanman = chanman;
	GridBagLayout g = new GridBagLayout();
	setLayout(g);
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(2, 2, 2, 2);

	Label l = new Label("Subscribed Channels:");
	l.setFont(FontSet.getSmallBoldFont());
	g.setConstraints(l, c);
	add(l);
	list = new List(4);
	list.setFont(FontSet.getSmallFont());
	c.weighty = 0.3;
	g.setConstraints(list, c);
	add(list);
	list.addItemListener(this);

	l = new Label("Received Items:");
	l.setFont(FontSet.getSmallBoldFont());
	c.weighty = 0.0;
	g.setConstraints(l, c);
	add(l);
	toc = new ChannelTOC();
	toc.setFont(FontSet.getSmallFont());
	c.weighty = 1.0;
	g.setConstraints(toc, c);
	add(toc);
    }

    /**
     * Rebuilds the channel rows from the manager; the selected channel stays selected while it is
     * subscribed, otherwise its items are cleared.
     */
    public synchronized void showSubscribedList() {
	FileChannelClient sel = getSelectedChannel();
	channels.removeAllElements();
	list.removeAll();
	Vector v = chanman.getFileChannelClients();
	for (int i = 0; i < v.size(); i++) {
	    FileChannelClient cli = (FileChannelClient)v.elementAt(i);
	    channels.addElement(cli);
	    list.add(cli.getName());
	    if (cli == sel)
		list.select(i);
	}
	if (getSelectedChannel() == null) {
	    toc.setChannel(null);
	    toc.clearTOC();
	}
    }

    public void updateToc(boolean displayEmbedded) {
	this.displayEmbedded = displayEmbedded;
	updateToc();
    }

    /**
     * Reloads the items of the selected channel.
     */
    public void updateToc() {
	toc.setChannel(getSelectedChannel());
	toc.update(displayEmbedded);
    }

    public void clearToc() {
	toc.clearTOC();
    }

    /**
     * Returns null when no channel is selected.
     */
    public synchronized FileChannelClient getSelectedChannel() {
	int i = list.getSelectedIndex();
	if (i < 0 || i >= channels.size())
	    return null;
	return (FileChannelClient)channels.elementAt(i);
    }

    public WebFrame getSelectedObject() {
	return toc.getSelectedFrame();
    }

    /**
     * Leaves the selected channel and forgets its subscription.
     */
    public void unsubscribeSelected() {
	FileChannelClient cli = getSelectedChannel();
	if (cli == null)
	    return;
	chanman.unsubscribe(cli);
	showSubscribedList();
    }

    public void itemStateChanged(ItemEvent e) {
	updateToc();
    }
}
