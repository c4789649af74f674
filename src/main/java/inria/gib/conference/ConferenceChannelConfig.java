package inria.gib.conference;

import inria.gib.midp.MidpSessionConfig;

/**
 * ConferenceChannelConfig.java
 *
 * Conference session parameters.
 */
public class ConferenceChannelConfig extends MidpSessionConfig {

  /*
   * Send embedded objects or not.
   */
  public boolean sendEmbeddedObjects = true;
  /*
   * Minimum interval before an embedded object is sent again.
   */
  public int embeddedUpdateTime = 300*1000; // msec


}
