package inria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class LockerTest {

    @Test
    public void lockPerNameAndPort() throws Exception {
	String dir = Files.createTempDirectory("lock").toString() + File.separator;
	Locker a = new Locker(dir, "conf", 8264);
	Locker other = new Locker(dir, "conf", 8265);
	assertFalse(a.locked());
	a.lock();
	assertTrue(new File(dir + a.getLockFile()).exists());
	assertTrue(new Locker(dir, "conf", 8264).locked());
	assertFalse(other.locked());
	a.release();
	assertFalse(a.locked());
	new File(dir).delete();
    }
}
