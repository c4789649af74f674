package inria.gib.channel;

/**
 * Statistics of a published channel. Rates are in bytes/s.
 */
public class ChannelStats {
    public int publishedItems;
    public int embeddedObjects;
    public int publishedBytes;
    public int announcements;
    public int receivers;
    public int bytesSent;
    public int failures;
    public int transportErrors;
    public int distributionErrors;
    /** 0 means never */
    public long lastTimeSent;
    public int curRate;
    public int maxRate;
}
