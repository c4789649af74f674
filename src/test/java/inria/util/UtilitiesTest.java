/*
 * Tests the byte-order and NTP conversions, URL and path helpers, and date formatting.
 */
package inria.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void bigEndianAndNTP() {
	byte[] b = new byte[12];
	Utilities.intToByte(0x81020304, b, 1);
	Utilities.intToByte(-2, b, 5);
	// intToByte writes big-endian at the offset, so ints at 1 and 5 read back as one long; -2
	// becomes fffffffe.
	assertEquals(0x81020304fffffffeL, Utilities.byteToLong(b, 1));
	// 2208988800 seconds separate the NTP epoch of 1900 from the Unix epoch; 1500 ms adds one
	// second plus a fraction of 0x80000000, half a second.
	assertEquals(2208988800L << 32, NTP.ntp64(0));
	assertEquals((2208988801L << 32) | 0x80000000L, NTP.ntp64(1500));
	// The 32-bit form keeps the middle 32 bits of the 64-bit one: 16 bits of seconds and 16 of
	// fraction.
	assertEquals((int)(NTP.ntp64(1500) >> 16), NTP.ntp32(1500));
	// 16.16 fixed point: 1.5 s is 1 << 16 plus 0x8000.
	assertEquals(0x18000, NTP.millisToFixedPoint32(1500));
	assertEquals(1500, NTP.fixedPoint32ToMillis(0x18000));
    }

    @Test
    public void urlsAndPaths() {
	assertEquals("http://h", Utilities.getURLRoot("http://h"));
	assertNull(Utilities.getURLRoot("/a/b"));
	assertTrue(Utilities.isValidURL("http://h/a"));
	assertNull(Utilities.convertPathname(null));
	assertEquals("http://h/b/c", Utilities.shortPathname("http://h/a/../b/./c"));
	assertNull(Utilities.fileExtension("http://h/a.b/c"));
	assertNull(Utilities.fileExtension("http://www.h.fr"));
    }

    @Test
    public void dates() {
	// Five hundred days after the Unix epoch falls in 1971.
	long t = 86400000L * 500;
	assertTrue(Utilities.localDate(t).contains("1971"));
	assertTrue(Utilities.shortDateWithWeekday(t).startsWith(new SimpleDateFormat("EEE").format(new Date(t))));
	assertNotEquals(Utilities.shortDate(t), Utilities.shortDate(t + 60000));
    }
}
