package inria.apps.webconf;

import inria.gib.conference.ConferenceChannelConfig;
import inria.net.sap.SapMedia;
import inria.net.sap.SapSession;

import java.util.Vector;

/**
 * configuration object of WebConf clients
 */

public
class WebConfConfig extends ConferenceChannelConfig {

	public boolean debug = false;
	public boolean trace = false;
	public final static int DisplayDoc = 1;
	public final static int DisplayAllList = 2;
	public final static int DisplaySessionList = 3;
	public int displayMode = DisplayDoc;
	public int localport = 8264;
	public boolean proxySet = false;
	public String proxyHost;
	public int proxyPort = 80;
	public String rtpName;
	public String rtpEmail;

	/** indicate if sending is enabled */
	public boolean sendEnable = false;
	/** indicate if auto-updating current page is possible */
	public boolean autoUpdate = true;
	/** the list of URLs that are denied */
	public Vector denylist;

	/* the maximum size allowed to cache */
	public int maxsize = -1;

	/** session info */
	public SapSession sess;
	/** the web channel */
	public SapMedia webMedium;
	/** the talk channel */
	public SapMedia talkMedium;

	/** the list file */
	public String listfile;
	/** user specified cache directory */
	public String cachedir;

	/** HTTP server options */
	public int httpAllow = 3;
	public String localRoot;

public
WebConfConfig()
{
	super();
	sess = new SapSession();
	webMedium = new SapMedia();
	webMedium.setName("web");
	sess.addMedia(webMedium);
	talkMedium = new SapMedia();
	talkMedium.setName("talk");
	sess.addMedia(talkMedium);
	denylist = new Vector();
	bandwidth = 0;	// 0 until -b or the config file gives it
}

public void
addDeny(String url)
{
	denylist.addElement(url);
}

public boolean
inDeny(String url)
{
	if (denylist.contains(url))
		return true;

	return false;
}

}
