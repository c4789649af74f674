/*
 * Holds the choice lists offered for the category, audience and subscription fields, and the
 * attribute keys under which Channel stores those fields.
 */
package inria.gib.channel;

/**
 * The usual values of the channel descriptive fields.
 */
public class ChannelRegistry {

    /**
     * ChannelServerManager turns a channel whose category equals "Software", ignoring case, into a
     * software upgrade channel.
     */
    public static String[] category = {
        "News", "Business", "Computing", "Education", "Entertainment",
        "Science", "Sports", "Software", "Test"
    };

    public static String[] audience = {
        "Everyone", "Adults", "Professionals", "Students", "Developers"
    };

    public static String[] subscription = {
        "Free", "Registered", "Paid"
    };

    /*
     * SDP attribute keys of the channel fields.
     */
    static final String Publisher = "publisher";
    static final String Logo = "logo";
    static final String Category = "category";
    static final String Audience = "audience";
    static final String Subscription = "subscription";
    static final String Hidden = "hidden";
    static final String SignerID = "signer";
}
