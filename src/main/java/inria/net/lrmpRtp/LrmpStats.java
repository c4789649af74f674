package inria.net.lrmpRtp;

import inria.net.rtp.RTPCommon;

/**
 * Counters of an LrmpRtp session: data from its RTP half, control from its RTCP half, and the
 * duplicates, NACKs and sync errors of the reliability layer (inherited fields and syncErrors).
 */
public class LrmpStats extends inria.net.lrmp.LrmpStats {

    RTPCommon data, ctrl;

    /** RTP sequence errors (a sender's numbers jumped) */
    public int syncErrors;

    LrmpStats(RTPCommon data, RTPCommon ctrl) {
        this.data = data;
        this.ctrl = ctrl;
    }

    public int dataPackets() { return data.getPackets(); }
    public int dataBytes() { return data.getBytes(); }
    public int dataRunts() { return data.getRunts(); }
    public int dataBadVersion() { return data.getBadVersion(); }
    public int dataBadPayload() { return data.getBadPayload(); }
    public int dupDataPackets() { return dupPackets; }
    public int dupDataBytes() { return dupBytes; }
    public int ctrlPackets() { return ctrl.getPackets(); }
    public int ctrlBytes() { return ctrl.getBytes(); }
    public int ctrlRunts() { return ctrl.getRunts(); }
    public int ctrlBadVersion() { return ctrl.getBadVersion(); }
    public int ctrlBadPayload() { return ctrl.getBadPayload(); }
    public int NACKs() { return nack; }
    public int dupNACKs() { return dupNack; }
    public int SYNCErrors() { return syncErrors; }
}
