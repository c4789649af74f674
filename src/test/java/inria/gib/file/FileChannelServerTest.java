package inria.gib.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileChannelServerTest {

    /**
     * A file that cannot be read is not fetched (the caster says "bad URL").
     */
    @Test
    public void missingFileIsNotFetched() throws Exception {
        File dir = Files.createTempDirectory("fcs").toFile();
        String top = dir.getPath() + File.separator;
        FileChannelServer s = new FileChannelServer();
        s.setName("c");
        s.setTopCachePath(top);
        assertNull(s.fetch("file:" + top + "missing.txt"));
    }
}
