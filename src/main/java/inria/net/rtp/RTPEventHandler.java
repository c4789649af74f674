/*
 * Callback interface through which RTP hands payload-type checks, received data packets and
 * control events to the application.
 */
package inria.net.rtp;

import java.net.InetAddress;

public
interface RTPEventHandler {

  /**
   * Event codes are distinct powers of two, so RTPSourceManager ORs them into one change mask.
   */
  public static final int SEQUENCE_ERROR=1;
  public static final int MEMBERSHIP_CHANGE=2;
  public static final int MEMBER_ATTRIBUTE_CHANGE=4;
  public static final int MEMBER_STATUS_CHANGE = 8;
  public static final int SENDER_LOST = 16;


  /* Basic payload type check */
  public boolean acceptPayload(int payload_type);


  public void dataproc(RTPPacket p);
  public void ctrlproc(int event, Object info);

  public boolean extproc(byte[] buf, InetAddress from);
  
  public int delayVariance();
}
