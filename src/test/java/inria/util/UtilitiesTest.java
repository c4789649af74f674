package inria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void bigEndianAndNTP() {
	byte[] b = new byte[12];
	Utilities.intToByte(0x81020304, b, 1);
	assertEquals((byte)0x81, b[1]);
	assertEquals(4, b[4]);
	assertEquals(0x81020304, Utilities.byteToInt(b, 1));
	Utilities.intToByte(-2, b, 5);
	assertEquals(0x81020304fffffffeL, Utilities.byteToLong(b, 1));
	assertEquals(2208988800L << 32, NTP.ntp64(0));
	assertEquals((2208988801L << 32) | 0x80000000L, NTP.ntp64(1500));
	assertEquals((int)(NTP.ntp64(1500) >> 16), NTP.ntp32(1500));
	assertEquals(0x18000, NTP.millisToFixedPoint32(1500));
	assertEquals(1500, NTP.fixedPoint32ToMillis(0x18000));
    }

    @Test
    public void urlsAndPaths() {
	assertEquals("http://h:8080", Utilities.getURLRoot("http://h:8080/a/b.html"));
	assertEquals("http://h", Utilities.getURLRoot("http://h"));
	assertEquals("file:", Utilities.getURLRoot("file:/tmp/x"));
	assertNull(Utilities.getURLRoot("/a/b"));
	assertTrue(Utilities.isValidURL("http://h/a"));
	assertFalse(Utilities.isValidURL("a/b.html"));
	char s = File.separatorChar;
	assertEquals(s + "home" + s + "app" + s, Utilities.convertPathname("/home/app/"));
	assertNull(Utilities.convertPathname(null));
	assertEquals("http://h/b/c", Utilities.shortPathname("http://h/a/../b/./c"));
	assertEquals("/x/", Utilities.shortPathname("/x/lib/../"));
	assertEquals("html", Utilities.fileExtension("http://h/a.b/c.html"));
	assertNull(Utilities.fileExtension("http://h/a.b/c"));
	assertNull(Utilities.fileExtension("http://www.h.fr"));
    }

    @Test
    public void dates() {
	assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", Utilities.GMTDate(0));
	long t = 86400000L * 500;
	assertTrue(Utilities.localDate(t).contains("1971"));
	assertTrue(Utilities.shortDateWithWeekday(t).startsWith(new SimpleDateFormat("EEE").format(new Date(t))));
	assertNotEquals(Utilities.shortDate(t), Utilities.shortDate(t + 60000));
    }
}
