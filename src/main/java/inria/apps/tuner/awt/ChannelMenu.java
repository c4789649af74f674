package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Subscribe (Unsubscribe on the Subscribed card) and Clear Cache. GUI.subscribe() does either,
 * depending on the card shown, so refresh() relabels and enables the items on each card switch.
 */
public class ChannelMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem subscribe;
    MenuItem clearCache;

    public ChannelMenu(GUI parent) {
	super("Channel");
	this.parent = parent;
	subscribe = new MenuItem("Subscribe");
	subscribe.addActionListener(this);
	add(subscribe);
	addSeparator();
	clearCache = new MenuItem("Clear Cache");
	clearCache.addActionListener(this);
	add(clearCache);
	refresh();
    }

    public void refresh() {
	int mode = parent.getViewMode();
	if (mode == GUI.SubscribedMode)
	    subscribe.setLabel("Unsubscribe");
	else
	    subscribe.setLabel("Subscribe");
	subscribe.setEnabled(mode == GUI.ListMode || mode == GUI.SubscribedMode);
	clearCache.setEnabled(mode == GUI.SubscribedMode);
    }

    public void actionPerformed(ActionEvent evt) {
	MenuItem src = (MenuItem)evt.getSource();
	if (src == subscribe)
	    parent.subscribe();
	else if (src == clearCache)
	    parent.clearCache();
    }
}
