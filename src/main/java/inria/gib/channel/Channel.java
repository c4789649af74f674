package inria.gib.channel;

import inria.net.sap.SapException;
import inria.net.sap.SapMedia;
import inria.net.sap.SapSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * A channel: an announced session description with one medium, plus
 * descriptive fields (publisher, logo, category...). These fields are kept
 * as session attributes (a= lines), so they travel in the announcements and
 * are saved with the sessions.
 */
public class Channel extends SapSession {

    /**
     * An empty channel, without any medium.
     */
    public Channel() {
        super();
    }

    /**
     * A channel parsed from the SDP text of an announcement.
     */
    public Channel(byte[] data, int offset, int len) throws IOException, SapException {
        super(data, offset, len);
    }

    /**
     * The next channel of a sessions file.
     */
    public Channel(BufferedReader in) throws IOException, SapException {
        super(in);
    }

    /**
     * @return the first medium, or null
     */
    public SapMedia getMedium() {
        Vector v = getMedia();
        if (v == null || v.size() == 0)
            return null;
        return (SapMedia) v.elementAt(0);
    }

    /**
     * The first medium, a MIDP/LRMP one is created if there is none.
     */
    protected SapMedia medium() {
        SapMedia m = getMedium();
        if (m == null) {
            m = new SapMedia();
            m.setName("midp");
            m.setProtocol("MIDP/LRMP");
            m.addFormat("0");
            m.setBandwidth(64);
            m.setTTL(15);
            m.setNumberOfAddresses(1);
            addMedia(m);
        }
        return m;
    }

    /*
     * Session attributes "key:value".
     */
    protected String getAttribute(String key) {
        Vector v = getAttributes();
        for (int i = 0; i < v.size(); i++) {
            String a = (String) v.elementAt(i);
            if (a.equals(key))
                return "";
            if (a.startsWith(key + ":"))
                return a.substring(key.length() + 1);
        }
        return null;
    }

    protected void setAttribute(String key, String value) {
        Vector v = getAttributes();
        for (int i = v.size() - 1; i >= 0; i--) {
            String a = (String) v.elementAt(i);
            if (a.equals(key) || a.startsWith(key + ":"))
                v.removeElementAt(i);
        }
        if (value != null)
            addAttribute(value.length() == 0 ? key : key + ":" + value);
    }

    public String getPublisher() {
        return getAttribute(ChannelRegistry.Publisher);
    }

    public void setPublisher(String p) {
        setAttribute(ChannelRegistry.Publisher, p);
    }

    public String getLogo() {
        return getAttribute(ChannelRegistry.Logo);
    }

    public void setLogo(String url) {
        setAttribute(ChannelRegistry.Logo, url);
    }

    public String getCategory() {
        return getAttribute(ChannelRegistry.Category);
    }

    public void setCategory(String c) {
        setAttribute(ChannelRegistry.Category, c);
    }

    public String getAudience() {
        return getAttribute(ChannelRegistry.Audience);
    }

    public void setAudience(String a) {
        setAttribute(ChannelRegistry.Audience, a);
    }

    public String getSubscription() {
        return getAttribute(ChannelRegistry.Subscription);
    }

    public void setSubscription(String s) {
        setAttribute(ChannelRegistry.Subscription, s);
    }

    public String getSignerID() {
        return getAttribute(ChannelRegistry.SignerID);
    }

    public void setSignerID(String id) {
        setAttribute(ChannelRegistry.SignerID, id);
    }

    /**
     * Hidden channels are announced but not listed.
     */
    public boolean isHidden() {
        return getAttribute(ChannelRegistry.Hidden) != null;
    }

    public void hide(boolean h) {
        setAttribute(ChannelRegistry.Hidden, h ? "" : null);
    }

    public void setAddress(String addr) throws UnknownHostException {
        medium().setAddress(addr);
    }

    public void setAddress(InetAddress addr) {
        try {
            medium().setAddress(addr.getHostAddress());
        } catch (UnknownHostException e) {
        }
    }

    public void setPort(int port) {
        medium().setPort(port);
    }

    /**
     * @param bw bandwidth in kbits/s
     */
    public void setBandwidth(int bw) {
        medium().setBandwidth(bw);
    }

    public void setProtocol(String p) {
        medium().setProtocol(p);
    }

    /**
     * Sets the TTL of the medium and of the channel.
     */
    public void setScope(int ttl) {
        medium().setTTL(ttl);
        setTTL(ttl);
    }

    /**
     * @return the channel TTL, else the one of the medium, -1 when not set
     */
    public int getTTL() {
        int ttl = super.getTTL();
        if (ttl < 0 && getMedium() != null)
            ttl = getMedium().getTTL();
        return ttl;
    }

    /**
     * A name and a medium with an address and a port are needed.
     */
    public void checkValid() throws SapException {
        if (getName() == null || getName().length() == 0)
            throw new SapException("no channel name");
        SapMedia m = getMedium();
        if (m == null || m.getAddress() == null)
            throw new SapException("no channel address");
        if (m.getPort() <= 0 || m.getPort() > 0xFFFF)
            throw new SapException("bad channel port");
    }

    /**
     * A stable, non-zero ID, derived from the session origin.
     */
    public int getID() {
        int id = (getOwner() + " " + hashCode()).hashCode();
        return id != 0 ? id : 1;
    }

    /**
     * Nothing to do in a bare channel description.
     */
    public void join() throws ChannelException {
    }

    public void leave() {
    }

    public String toString() {
        return getName();
    }
}
