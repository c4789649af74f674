package inria.gib.channel;

import static org.junit.Assert.*;

import inria.net.sap.SapException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

public class ChannelTest {

    /**
     * The channel fields travel in the SDP text (announcements and sessions file).
     */
    @Test
    public void fieldsRoundTrip() throws Exception {
        Channel c = new Channel();
        c.setName("News");
        c.setPublisher("Pub Lisher");
        c.setLogo("http://h/logo.gif");
        c.setCategory("Test");
        c.setAudience("Everyone");
        c.setSubscription("Free");
        c.setSignerID("signer");
        c.hide(true);
        c.setAddress("224.3.1.2");
        c.setPort(40000);
        c.setScope(63);
        c.setPublisher("Publisher");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.saveToFile(out);
        Channel r = new Channel(new BufferedReader(new StringReader(out.toString())));
        assertEquals("Publisher", r.getPublisher());
        assertEquals("http://h/logo.gif", r.getLogo());
        assertEquals("Test", r.getCategory());
        assertEquals("Everyone", r.getAudience());
        assertEquals("Free", r.getSubscription());
        assertEquals("signer", r.getSignerID());
        assertTrue(r.isHidden());
        assertEquals(63, r.getTTL());
        assertEquals(40000, r.getMedium().getPort());
        assertEquals(c.getID(), r.getID());
        assertTrue(c.getID() != 0);
        r.hide(false);
        assertFalse(r.isHidden());
        byte[] sdp = r.encode().getBytes();
        assertFalse(new Channel(sdp, 0, sdp.length).isHidden());
    }

    @Test
    public void checkValid() throws Exception {
        Channel c = new Channel();
        c.setName("x");
        try {
            c.checkValid();
            fail("no address");
        } catch (SapException e) {
        }
        c.setAddress("224.3.1.2");
        c.setPort(40000);
        c.checkValid();
    }
}
