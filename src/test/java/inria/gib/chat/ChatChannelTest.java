/*
 * Joins two ChatChannels on the same multicast group and port in this JVM and checks the lines and
 * senders each Log handler gets, and the error when a channel joins with no address set.
 */
package inria.gib.chat;

import static org.junit.Assert.*;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpEntity;

import java.util.Vector;

import org.junit.Test;

public class ChatChannelTest {

    /**
     * Records each line with its sender under the Log's lock and wakes any await.
     */
    static class Log implements ChannelEventHandler {
        Vector lines = new Vector();
        Vector senders = new Vector();
        public synchronized void processResource(Channel c, Object res, MidpEntity from) {
            lines.addElement(res);
            senders.addElement(from);
            notifyAll();
        }
        public void showBusyStatus(Channel c, int status) {}
        public void showStatus(Channel c, String msg) {}
        public void processChannelEvent(Channel c, int event) {}
        /**
         * Waits up to 5 s for n lines and returns either way, leaving the exact count to the
         * caller's assertion.
         */
        synchronized void await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (lines.size() < n && System.currentTimeMillis() < end)
                wait(100);
        }
    }

    static ChatChannel channel(Log log) throws Exception {
        ChatChannel c = new ChatChannel();
        // Both channels use the same group, port and scope 1, so each hears the other.
        c.setAddress("239.9.8.7");
        c.setPort(40100);
        c.setScope(1);
        c.setEventHandler(log);
        c.join();
        return c;
    }

    /**
     * Lines sent on one channel reach the other in order with their sender; the sender sees
     * each of its lines once.
     */
    @Test
    public void talk() throws Exception {
        Log la = new Log(), lb = new Log();
        ChatChannel a = channel(la), b = channel(lb);
        try {
            for (int i = 0; i < 5; i++)
                a.send("alice: line " + i);
            lb.await(5);
            assertEquals(5, lb.lines.size());
            for (int i = 0; i < 5; i++)
                assertEquals("alice: line " + i, lb.lines.elementAt(i));
            // The first line's sender carries the ID of channel a.
            assertEquals(a.whoami().getID(), ((MidpEntity) lb.senders.elementAt(0)).getID());
            b.send("bob: hi");
            la.await(6);
            // The extra wait gives a duplicate time to arrive before the exact count of six, a's
            // own five plus bob's, is checked.
            Thread.sleep(300);
            assertEquals(6, la.lines.size());
            assertEquals("bob: hi", la.lines.elementAt(5));
            assertNotNull(a.getLrmpStats());
        } finally {
            a.leave();
            b.leave();
        }
    }

    @Test
    public void joinWithoutAddress() {
        try {
            new ChatChannel().join();
            fail();
        } catch (ChannelException e) {
            assertEquals("media not initialized", e.getMessage());
        }
    }
}
