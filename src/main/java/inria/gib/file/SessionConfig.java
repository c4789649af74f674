package inria.gib.file;

import inria.gib.midp.MidpSessionConfig;

/**
 * The configuration parameters of a file channel session.
 */
public class SessionConfig extends MidpSessionConfig {

    /**
     * Seconds between two sendings of the index of a published channel.
     */
    public int indexInterval = 60;
}
