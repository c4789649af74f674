package inria.apps.tuner.awt;

import inria.gib.awt.ChannelSelector;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;

import java.util.StringTokenizer;

/**
 * The announced channels, less the categories filtered out in the configuration; subscribed ones
 * are marked. Subscribing joins the selected channel.
 */
public class FileChannelSelector extends ChannelSelector {
    GUI parent;

    public FileChannelSelector(GUI parent, ChannelClientManager chanman) {
	super(chanman);
	this.parent = parent;
    }

    public void subscribeSelected() {
	Channel chan = getSelectedChannel();
	if (chan == null)
	    return;
	if (chan instanceof FileChannelClient) {
	    parent.showStatus(chan.getName()+": already subscribed");
	    return;
	}
	try {
	    ((ChannelClientManager)chanman).subscribe(chan);
	} catch (Exception e) {
	    parent.showStatus(chan.getName()+": failed to subscribe - "+e.getMessage());
	    return;
	}
	showChannels();
	parent.showStatus(chan.getName()+": subscribed");
    }

    /**
     * Also leaves out the channels whose category is in the configured filter.
     */
    protected boolean accept(Channel chan) {
	if (!super.accept(chan))
	    return false;
	String cat = chan.getCategory();
	if (cat == null)
	    return true;
	StringTokenizer st = new StringTokenizer(parent.mainObj.getConfig().channelFilter, ",");
	while (st.hasMoreTokens()) {
	    if (st.nextToken().equals(cat))
		return false;
	}
	return true;
    }

    protected String label(Channel chan) {
	if (chan instanceof FileChannelClient)
	    return chan.getName()+"  (subscribed)";
	return chan.getName();
    }
}
