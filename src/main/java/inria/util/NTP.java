package inria.util;

/**
 * NTP timestamp conversions for RTCP.
 */
public class NTP {
    // seconds from 1900 to 1970
    private static final long OFFSET = 2208988800L;

    // 32.32 seconds since 1900
    public static long ntp64(long ms) {
	long sec = ms / 1000 + OFFSET;
	long frac = ((ms % 1000) << 32) / 1000;
	return (sec << 32) | frac;
    }

    // the middle 32 bits (16.16) of ntp64
    public static int ntp32(long ms) {
	return (int)(ntp64(ms) >> 16);
    }

    public static int millisToFixedPoint32(int ms) {
	return (int)((long)ms * 65536 / 1000);
    }

    public static int fixedPoint32ToMillis(int v) {
	return (int)(((long)v * 1000) >> 16);
    }
}
