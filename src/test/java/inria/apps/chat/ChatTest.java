package inria.apps.chat;

import static org.junit.Assert.*;

import inria.apps.Helpers;
import inria.gib.chat.ChatChannel;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

    /**
     * The session name given by -C ends at the next option, and at the end of the arguments when
     * -C comes after the address.
     */
    @Test
    public void sessionNameEndsAtAnOptionOrTheLastArgument() throws Exception {
        Map<String, ChatChannel> chats = new HashMap<String, ChatChannel>();
        try {
            Chat.main(new String[] {"-C", "our", "talk", "-t", "3", "239.9.8.6/40110"});
            Chat.main(new String[] {"239.9.8.6/40111", "-C", "late"});
        } finally {
            for (Frame f : Frame.getFrames()) {
                Chat c = Helpers.find(f, Chat.class);
                if (c != null && c.getPayload() != null) {
                    chats.put(c.getPayload().getName(), c.getPayload());
                    c.getPayload().leave();
                    f.dispose();
                }
            }
        }
        assertEquals(2, chats.size());
        assertEquals(3, chats.get("our talk").getTTL());
        assertNotNull(chats.get("late"));
    }
}
