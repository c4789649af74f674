package inria.apps.chat;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Needs a display (scripts/netns runs the tests under Xvfb). */
public class ChatTest {

    /**
     * Received lines are appended, a message's continuation lines indented; Save writes the
     * area and Clear empties it.
     */
    @Test
    public void receivedLinesAreSavedAndCleared() throws Exception {
        Chat c = new Chat(false);
        c.processResource(null, "alice: one", null);
        c.processResource(null, "bob: two\nthree", null);
        File f = File.createTempFile("talk", ".txt");
        c.save(f.getPath());
        assertEquals("alice: one\nbob: two\n    three\n", new String(Files.readAllBytes(f.toPath())));
        c.clear();
        c.save(f.getPath());
        assertEquals(0, f.length());
        f.delete();
    }
}
