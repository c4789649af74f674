package inria.gib.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;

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
 * Lists the channels known to a channel manager, hidden ones left out, with the logo, name and
 * description of the selected one above the list. List rows and the channels vector share their
 * indices.
 */
public class ChannelSelector extends Panel implements ItemListener {

    protected ChannelManager chanman;
    protected List list;
    protected Vector channels = new Vector();
    private IconLabel logo;
    private Label info;
    private boolean localOnly = false;

    public ChannelSelector(ChannelManager chanman) {
	this.chanman = chanman;
	GridBagLayout g = new GridBagLayout();
	setLayout(g);
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.weighty = 0.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	logo = new IconLabel("");
	g.setConstraints(logo, c);
	add(logo);

	info = new Label("");
	info.setFont(FontSet.getSmallFont());
	g.setConstraints(info, c);
	add(info);

	list = new List();
	list.setFont(FontSet.getSmallFont());
	c.weighty = 1.0;
	c.insets = new Insets(2, 2, 2, 2);
	g.setConstraints(list, c);
	add(list);
	list.addItemListener(this);
    }

    /**
     * Rebuilds the list from the manager, keeping the current filter.
     */
    public void showChannels() {
	showChannels(localOnly);
    }

    /**
     * Rebuilds the list from the manager. With localOnly, only the channels created here are
     * shown. The selected channel stays selected when it is still listed.
     */
    public synchronized void showChannels(boolean localOnly) {
	this.localOnly = localOnly;
	Channel sel = getSelectedChannel();
	channels.removeAllElements();
	list.removeAll();
	Vector v = chanman.getChannels();
	for (int i = 0; i < v.size(); i++) {
	    Channel chan = (Channel)v.elementAt(i);
	    if (!accept(chan))
		continue;
	    channels.addElement(chan);
	    list.add(label(chan));
	    if (sel != null && sel.equals(chan))
		list.select(channels.size()-1);
	}
	showInfo();
    }

    /**
     * Adds a newly heard channel, unless it is filtered out or already listed.
     */
    public synchronized void add(Channel chan) {
	if (!accept(chan) || channels.contains(chan))
	    return;
	channels.addElement(chan);
	list.add(label(chan));
	showInfo();
    }

    public synchronized void remove(Channel chan) {
	int i = channels.indexOf(chan);
	if (i < 0)
	    return;
	channels.removeElementAt(i);
	list.remove(i);
	showInfo();
    }

    /**
     * Returns null when no row is selected.
     */
    public synchronized Channel getSelectedChannel() {
	int i = list.getSelectedIndex();
	if (i < 0 || i >= channels.size())
	    return null;
	return (Channel)channels.elementAt(i);
    }

    /**
     * Whether a channel is listed: hidden channels never are, and with the local filter only the
     * channels created here.
     */
    protected boolean accept(Channel chan) {
	if (chan.isHidden())
	    return false;
	if (localOnly && !chan.getLocalFlag())
	    return false;
	return true;
    }

    /**
     * The text of a channel's row.
     */
    protected String label(Channel chan) {
	return chan.getName();
    }

    public void itemStateChanged(ItemEvent e) {
	showInfo();
    }

    /**
     * Shows the selected channel's logo (or the default logo), name, publisher and description.
     */
    private void showInfo() {
	Channel chan = getSelectedChannel();
	if (chan == null) {
	    logo.setIcon((String)null);
	    logo.setLabel(channels.size()+" channels");
	    info.setText("");
	    return;
	}
	String file = chanman.getCacheFile(chan.getLogo());
	if (file == null)
	    file = chanman.getDefaultLogo();
	logo.setIcon(file);
	if (chan.getPublisher() != null)
	    logo.setLabel(chan.getName()+" - "+chan.getPublisher());
	else
	    logo.setLabel(chan.getName());
	info.setText(chan.getInfo() == null ? "" : chan.getInfo());
    }
}
