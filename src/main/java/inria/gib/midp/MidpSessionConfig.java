package inria.gib.midp;

/**
 *
 * This class contains the configuration parameters applicable
 * to a MIDP session.
 */
public class MidpSessionConfig
{

/*
 * Name of the tool this configuration belongs to.
 */
public String toolName;

/*
 * Bandwidth used per session (per group)
 * expressed in kilobits/s.
 */
public int bandwidth = 64;

/*
 * Maximum size of the document buffer (sending cache).
 * This parameter is not bandwidth dependent. Expressed in Kbytes.
 */
public int sendCacheSize = 512; // 0.5 Mbytes

/*
 * Maximum size of the document buffer (receiving cache).
 * This parameter is not bandwidth dependent. Expressed in Kbytes.
 */
public int rcvCacheSize = 256; // 0.25 Mbytes

/*
 * Whether failures are reported.
 */
public boolean reportFailure = false;

/*
 * Maximum sized allocated to the memory cache, in bytes.
 * This can be expanded to total physical memory.
 * Expressed in bytes.
 */
public int memCacheSize = 1000000;

/*
 * Maximum sized allocated to the disk cache, in bytes.
 * This can be expanded to the total free physical disk available.
 * Yes it's dangerous. Expressed in bytes.
 */
public int diskCacheSize = 2000000;
}
