package inria.gib.midp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class MidpFileSessionTest {
    @Test public void mainMergesWithoutDuplicate() {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	PrintStream out = System.out;
	System.setOut(new PrintStream(b));
	try {
	    MidpFileSession.main(new String[0]);
	} finally {
	    System.setOut(out);
	}
	String s = b.toString();
	assertTrue(s, s.startsWith("result=4"));
	assertEquals(s.indexOf("FileName=3"), s.lastIndexOf("FileName=3"));
	assertTrue(s.contains("FileName=6"));
    }
}
