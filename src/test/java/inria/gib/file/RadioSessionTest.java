package inria.gib.file;

import static org.junit.Assert.*;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpFileSession;
import inria.www.WebPool;

import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class RadioSessionTest {

    static MidpAttributeList wire(MidpAttributeList l) throws Exception {
        byte[] b = new byte[2048];
        int n = l.encode(true, b, 0);
        return MidpAttributeList.parseBuffer(b, 0, n);
    }

    /**
     * Received indexes add their files; a removal index drops them.
     */
    @Test
    public void mergeAndUnpublish() throws Exception {
        RadioSession rs = new RadioSession(
            new WebPool(Files.createTempDirectory("rs").toString()), null, null);
        MidpAttributeList index = new MidpAttributeList();
        MidpAttributeList a = new MidpAttributeList();
        MidpFileSession.addURL(a, "http://h1/a.html");
        MidpFileSession.addURL(a, "http://h1/d/b.gif");
        MidpAttributeList rest = rs.mergeIndex(index, wire(a));
        assertEquals(2, MidpFileSession.getURLs(rest).size()); // nothing cached yet
        MidpAttributeList c = new MidpAttributeList();
        MidpFileSession.addURL(c, "http://h2/c.txt");
        MidpFileSession.addURL(c, "http://h1/a.html");
        rs.mergeIndex(index, wire(c));
        Vector urls = MidpFileSession.getURLs(index);
        assertEquals(3, urls.size());

        MidpAttributeList rm = new MidpAttributeList();
        MidpAttribute action = new MidpAttribute(4);
        action.setValue(4);
        rm.addAttribute(action);
        MidpFileSession.addURL(rm, "http://h1/d/b.gif");
        assertNull(rs.mergeIndex(index, wire(rm)));
        urls = MidpFileSession.getURLs(index);
        assertEquals(2, urls.size());
        assertFalse(urls.contains("http://h1/d/b.gif"));
    }
}
