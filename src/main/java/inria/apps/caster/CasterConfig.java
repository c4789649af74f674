package inria.apps.caster;

import inria.gib.midp.MidpSessionConfig;

/**
 * Configuration of the caster: the cache sizes (bytes, inherited), the
 * list or tree view of the published items, and the three intervals
 * handed to the channel server manager (seconds).
 */
public class CasterConfig extends MidpSessionConfig {

    /** home directory of the caster, ends with a separator */
    public String homedir;

    public boolean debug = false;
    public boolean trace = false;
    /** error log in homedir, on by default */
    public boolean errlog = true;

    /** Publish tab shows a tree instead of a list */
    public boolean treeView = false;

    /** seconds between two SAP announcements of a channel */
    public int announceChannelInterval = 180;
    /** seconds between two sendings of a channel's published index */
    public int indexInterval = 60;
    /** seconds to collect the receivers' fetch requests */
    public int collectTime = 5;
}
