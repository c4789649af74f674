package inria.net.lrmp;

/**
 * Live counters of an Lrmp endpoint, updated by the endpoint and polled by the stats panels.
 * Packets and bytes count both directions. Rates are in bytes/sec over the last second.
 */
public class LrmpStats {

    /** members heard (not counting this one) */
    public int populationEstimate;

    /** data sent and new data received (repairs not included) */
    public int dataPackets, dataBytes;
    public int dataRate, maxDataRate;

    /** repairs sent, and repairs received that filled a gap */
    public int repairPackets, repairBytes;

    /** data or repairs received that were already there */
    public int dupPackets, dupBytes;

    /** control packets (NACKs, session reports) sent and received */
    public int ctrlPackets, ctrlBytes;
    public int ctlRate, maxCtlRate;

    /** NACKs sent or received; NACKs held back or answered by a repair already sent */
    public int nack, dupNack;

    /** packets dropped by the header checks */
    public int badVersion, badLength, badPT;
}
