package inria.gib.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class FileChannelServerTest {

    static String doc(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(name.getBytes());
        out.close();
        return "file:" + f.getPath();
    }

    /**
     * The index is saved with the channel cache and comes back with it;
     * unpublishing a prefix removes all the URLs under it.
     */
    @Test
    public void indexKept() throws Exception {
        File dir = Files.createTempDirectory("fcs").toFile();
        String top = dir.getPath() + File.separator;
        FileChannelServer s = new FileChannelServer();
        s.setName("c");
        s.setTopCachePath(top);
        String a = doc(dir, "a.txt");
        assertNotNull(s.fetch(a));
        s.publish(a);
        s.leave();

        FileChannelServer s2 = new FileChannelServer();
        s2.initialize(s);
        s2.setTopCachePath(top);
        String b = doc(dir, "b.txt");
        assertNotNull(s2.fetch(b));
        s2.publish(b);
        assertEquals(2, s2.getURLs().size());
        assertEquals(2, s2.getTOC(false).size());
        assertNull(s2.fetch("file:" + top + "missing.txt"));

        s2.unpublish("file:" + top);
        assertEquals(0, s2.getURLs().size());
        assertFalse(s2.isCached(a));
    }
}
