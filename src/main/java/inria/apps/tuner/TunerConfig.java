package inria.apps.tuner;

import inria.gib.midp.MidpSessionConfig;

/**
 * Configuration of the tuner. The cache, buffer, bandwidth and failure settings are those of a
 * MIDP session; Starter fills them from the config file.
 */
public class TunerConfig extends MidpSessionConfig {

    /** ~/<app dir>/client/, with a trailing separator. */
    public String homedir;

    public boolean debug = false;
    public boolean trace = false;
    /** log errors into homedir+"errlog"; -errlog turns it off. */
    public boolean errlog = true;

    /** port of the local HTTP server for the browser. */
    public int localport = 8265;

    public boolean autoUpdate = false;

    /** show the subscribed channels as a tree instead of a list. */
    public boolean treeView = false;
    /** list embedded objects (images...) along with the documents. */
    public boolean displayEmbedded = false;
    /** 1: show each received document in the browser applet. */
    public int displayMode = 0;
    /** What's New shows the items received in this many ms before now (24 hours). */
    public long newListSince = 86400000L;

    /** channel categories the Channels tab does not show, comma separated. */
    public String channelFilter = "";
}
