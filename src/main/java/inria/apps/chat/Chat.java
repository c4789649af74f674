/*
 * Provides the chat window and its command-line launcher. Each line typed in the input field is
 * prefixed with the sender name and sent on a ChatChannel. Each String resource arriving on that
 * channel is appended to a read-only history area. The history can be cleared or written to a
 * file. main parses the destination and options, configures the channel, builds a standalone
 * window around it, and joins. setChannel must run before send does anything, because it sets both
 * the channel and the sender prefix.
 */
package inria.apps.chat;

import inria.awt.BorderedPanel;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.chat.ChatChannel;
import inria.gib.midp.MidpEntity;
import inria.util.Logger;
import inria.util.Utilities;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;

/**
 * A simple chat window that permits to exchange short messages.
 */
public class Chat extends BorderedPanel implements ChannelEventHandler,
                                                   ActionListener {

    private TextArea msgArea;        // the text area to show messages
    private TextField inputArea;     // the text area to input commands
    private Button clearButton;

    private boolean standalone;      // true if running in an individual window.

    /**
     * Channel used for sending and leaving; null until setChannel runs, and while it is null send
     * ignores every message.
     */
    private ChatChannel talk;

    /**
     * Owner frame for the save dialog; only createMenuBar sets it, so it stays null for an
     * embedded chat that never builds a menu bar.
     */
    private Frame parent;
    /**
     * Path last chosen through Save As; the Save menu item does nothing while this is null.
     */
    private String saveFile;
    /**
     * Prefix put in front of every outgoing line, built by setChannel and ending with ": ".
     */
    String whoami;

    MenuItem quit, save, saveAs, clear;
    Frame top;

    /**
     * Creates a chat window.
     * @param standalone true if the chat window runs independently.
     */
    public Chat(boolean standalone) {

        // A standalone window creates its frame and menu bar before the components, so
        // createMenuBar has already recorded parent before any save dialog can be opened.
        if (standalone) {
            this.top = new Frame();
            this.top.setTitle("Chat@"+Utilities.getLocalHost().
                              getHostName());
            createMenuBar(this.top);
        }

        initialize();

        // The panel goes into the frame only after initialize has filled it; pack is followed by a
        // fixed 400 by 300 size before the frame is shown.
        if (standalone) {
            top.add(this);
            top.pack();
            top.setSize(400,300);
            top.show();
        }
    }

    /**
     * Creates a chat window.
     * @param c the communication channel.
     * @param standalone true if the chat window runs independently.
     */
    public Chat(ChatChannel c, boolean standalone) {
        this(standalone);
        // Called after this(standalone) so the components exist before the channel can deliver
        // resources to processResource.
        this.setChannel(c);
    }

    public void setChannel(ChatChannel c) {
        this.talk = c;
        this.talk.setEventHandler(this);

        // The name is taken from user.rtpname as is, or else from user.name (or "noname") plus "@"
        // and the local host name; for example user.name "u" on host "h" gives the prefix "u@h: ".
        this.whoami = System.getProperty("user.rtpname");
        if (this.whoami == null) {
            this.whoami = System.getProperty("user.name");
            if (this.whoami == null) {
                this.whoami = "noname";
            }
            this.whoami = this.whoami+"@"+Utilities.getLocalHost().getHostName();
        }
        this.whoami = this.whoami+": ";
    }


    public ChatChannel getPayload() {
        return this.talk;
    }

    /**
     * Initializes the window display.
     */
    private void initialize() {
        // Lays out three cells: the history spans the whole first row, then the input field and a
        // panel holding the Clear button share the last row.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gbl);

        msgArea = new TextArea("", 14, 10, TextArea.SCROLLBARS_VERTICAL_ONLY);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // RELATIVE height makes the history the next-to-last row, leaving the last row to the
        // input field and the button panel.
        gbc.gridheight = GridBagConstraints.RELATIVE;
        gbl.setConstraints(msgArea, gbc);
        this.add(msgArea);
        // The history is read-only, so its text changes only through processResource and clear.
        msgArea.setEditable(false);
        msgArea.setBackground(this.getBackground());
        
        inputArea = new TextField(10);
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        // RELATIVE width with weightx 1 lets the input field take every column but the last and
        // absorb extra width.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.gridheight = 1;
        gbc.insets = new Insets(0, 2, 2, 2);
        gbl.setConstraints(inputArea, gbc);
        this.add(inputArea);
        inputArea.addActionListener(this);

        Panel p = new Panel();
        // Zero weights keep the button panel at its preferred size; REMAINDER places it in the
        // last column of the input row.
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbl.setConstraints(p, gbc);
        this.add(p);

        clearButton = new Button("Clear");
        p.add(clearButton);
        clearButton.addActionListener(this);
    }

    /**
     * Sets the font type of this text area.
     * @param f the font.
     */
    public void setFont(Font f) {

        // Does nothing until initialize has created the components, and ignores a null font;
        // otherwise the same font goes to the history, the input field and the button.
        if (f == null || this.msgArea == null) {
            return;
        }

        msgArea.setFont(f);
        inputArea.setFont(f);
        clearButton.setFont(f);
    }


    /**
     * Records the frame as the save dialog owner and gives it File and Edit menus; every item
     * reports back to actionPerformed.
     */
    public void createMenuBar(Frame top) {
        this.parent = top;

        MenuBar menuBar = new MenuBar();
        Menu menu = new Menu("File");
        save = new MenuItem("Save");
        // Save starts disabled and saveAs enables it once a target file is known.
        save.setEnabled(false);
        save.addActionListener(this);
        menu.add(save);


        MenuShortcut shortCut = new MenuShortcut(KeyEvent.VK_S);
        saveAs = new MenuItem("Save As...", shortCut);
        saveAs.addActionListener(this);
        menu.add(saveAs);

        shortCut = new MenuShortcut(KeyEvent.VK_E);
        quit = new MenuItem("Exit", shortCut);
        quit.addActionListener(this);
        menu.add(quit);
        menuBar.add(menu);


        menu = new Menu("Edit");
        shortCut = new MenuShortcut(KeyEvent.VK_C);
        clear = new MenuItem("Clear", shortCut);
        clear.addActionListener(this);
        menu.add(clear);

        menuBar.add(menu);

        top.setMenuBar(menuBar);
    }


    /**
     * The status and event callbacks of ChannelEventHandler do nothing here; only received
     * resources change the window.
     */
    public void showBusyStatus(Channel c, int period) {
        return;
    }

    public void showStatus(Channel c, String msg) {
        return;
    }

    public void processChannelEvent(Channel c, int event) {
        return;
    }

    public void processResource(Channel c, Object message, MidpEntity sender) {
	// The resource is cast to String, so any other payload type raises ClassCastException.
	String msg = (String)message;

	// Indent the continuation lines of a multi-line message.
	int previous = 0, end = 0;
	// Every line after the first is indented by four spaces; for "a\nb\nc" the appends are "a\n",
	// "    b\n" and "    c", and an empty message appends nothing in this loop.
	while (previous < msg.length()) {
	    end = msg.indexOf("\n", previous);
	    if (previous > 0) {
		msgArea.append("    ");
	    }
	    // When no newline remains, the tail is appended and the loop ends; a message starting with
	    // "\n" gives end 0 at previous 0 and is appended whole.
	    if (end <= 0) {
		msgArea.append(msg.substring(previous));
		break;
	    }
	    msgArea.append(msg.substring(previous, end+1));
	    previous = end+1;
	}

        // Scroll down after received a message.
        msgArea.setCaretPosition(msgArea.getText().length());
        // line.sep
        msgArea.append("\n");
        return;
    }

    public void showStatus(String msg) {
        return;
    }

    /**
     * Performs button actions.
     */
    public void actionPerformed(ActionEvent event) {
        // Events are told apart by identity of their source, comparing against the stored menu
        // items, the input field and the button.
        Object source = event.getSource();

        if (source == clear) {
            clear();

        } else if (source == quit) {
            quit();

        } else if (source == save) {
            // Save rewrites the file last picked through Save As and is ignored until one has been
            // picked.
            if (saveFile != null) {
                save(saveFile);
            }

        } else if (source == saveAs) {
            saveAs();

        } else if (source == inputArea) {
            // Pressing Enter sends the field text and then empties the field, even when send
            // ignores the text.
            send(inputArea.getText());
            inputArea.setText("");

        } else if (source == clearButton) {
            clear();
        }
        return;
    }

    /**
     * Clears the communication history.
     */
    public void clear() {
        this.msgArea.setText("");
    }

    public void send(String msg) {
        // Nothing is sent without a channel, or for null or empty text.
        if (this.talk == null || msg == null || msg.length() <= 0) {
            return;
        }

        // The outgoing text is the sender prefix followed by the typed line.
        this.talk.send(this.whoami+msg);
    }

    /**
     * Quits this application.
     */
    public void quit() {
        // The channel is left before the process exits; a chat with no channel just exits.
        if (this.talk != null) {
            this.talk.leave();
        }
        System.exit(0);
    }

    /**
     * Saves to a file chosen by a file dialog.
     */
    public void saveAs () {

        // Uses the frame from createMenuBar as owner and starts in the user's home directory.
        FileDialog fd = new FileDialog(this.parent, "Save talk window",
                                       FileDialog.SAVE);
        fd.setDirectory(System.getProperty("user.home"));
        fd.pack();
        fd.setVisible(true);

        // A cancelled dialog returns a null file name, and then saveFile and the Save item stay as
        // they were.
        if (fd.getFile() == null) {
            return;
        }
        // The full path is the dialog's directory string joined directly with the chosen name.
        String file = fd.getDirectory()+fd.getFile();

        // saveFile is recorded and Save enabled even if the write fails, since save only logs its
        // errors.
        save(file);
        this.saveFile = file;
        save.setEnabled(true);
    }

    /**
     * Saves the communication history to a file.
     * @param file the file name or pathname.
     */
    public void save(String file) {
        try {
            // The target is overwritten, and finally closes the stream whether or not the write
            // succeeds.
            OutputStream os = new FileOutputStream(file);
            try {
                String text = this.msgArea.getText();
                // The history text is encoded with the platform default charset.
                byte[] bytes = text.getBytes();
                os.write(bytes, 0, bytes.length);
            } finally {
                os.close();
            }

        } catch (IOException ioe) {
            // A failed open or write is only logged; no exception reaches the caller.
            Logger.error(this, "failed to save talk window "+ioe);
            return;
        }
    }

    /**
     * Command options:
     * <ul>
     * <li><tt>-version</tt>: print version.
     * <li><tt>-help</tt>: print usage.
     * <li><tt>-verbose</tt>: run in verbose mode.
     * <li><tt>-debug</tt>: enable printing debug message.
     * <li><tt>-C</tt>: session name.
     * </ul>
     */
    private static void usage() {

        PrintStream stdout = System.out;
        stdout.println("usage: mtalk [options] address/port/ttl");
        stdout.println("where options include:");
        stdout.println("-version : print version.");
        stdout.println("-help    : print usage.");
        stdout.println("-verbose : run in verbose mode.");
        stdout.println("-debug   : enable printing debug message.");
        stdout.println("-C name  : session name.");
        // Exits with status 1, so no caller continues after usage returns.
        System.exit(1);
    }

    /**
     * Command options: see {@link #usage} for details of command options.
     */
    static public void main(String[] argv) {
        String addr = null;
        // The ttl defaults to 15 and is replaced by -t or by a third field in the destination
        // argument.
        int port = 0, ttl = 15;
        Chat app = null;
        String cname = "";
        PrintStream stdout = System.out;

        for (int i = 0; i < argv.length; i++) {
            // -t reads the next argument as the ttl; a non-numeric value ends the program with
            // status 1.
            if (argv[i].equals("-t")) {
                try {
                    i++;
                    ttl = Integer.parseInt(argv[i]);
                } catch (NumberFormatException e) {
                    stdout.println("invalid ttl ["+argv[i]+"]");
                    System.exit(1);
                }
            } else if (argv[i].equals("-version")) {
                stdout.println("Chat-1.1");
                System.exit(0);
            } else if (argv[i].equals("?") || argv[i].equals("-help")) {
                usage();
            } else if (argv[i].equals("-debug")) {
                Logger.setDebug(true);
            } else if (argv[i].equals("-verbose")) {
                Logger.setTrace(true);
            } else if (argv[i].equals("-C")) {
                // -C joins following arguments with spaces into the session name, stopping at a
                // known option or at the last argument when that argument holds a "/" after its
                // first character.
                StringBuffer sb = new StringBuffer();
                // With "-C my room host/5000" the name becomes "my room" and host/5000 is left for
                // the destination parse, because an argument with a "/" stops the name only when
                // it is last.
                while (i+1 < argv.length &&
                       !argv[i+1].equals("-t") &&
                       !argv[i+1].equals("-debug") &&
                       !argv[i+1].equals("-version") &&
                       !argv[i+1].equals("-verbose") &&
                       !argv[i+1].equals("-send") &&
                       !argv[i+1].equals("-help") &&
                       (argv[i+1].indexOf("/") <= 0 || i < argv.length-2)) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(argv[++i]);
                }
                cname = sb.toString();
            } else if (argv[i].startsWith("-")) {
                stdout.println("unknown option: ["+argv[i]+"]");
                usage();
                System.exit(1);
            } else {
                // A destination is split on "/": "host/5000" gives port 5000 with ttl unchanged,
                // and "host/5000/1" also sets ttl to 1; a non-numeric port or ttl throws
                // NumberFormatException.
                int pos1 = argv[i].indexOf("/");
                if (pos1 < 0) {
                    usage();
                }
                addr = argv[i].substring(0, pos1);
                int pos2 = argv[i].indexOf("/", pos1+1);
                if (pos2 < 0) {
                    port = Integer.parseInt(argv[i].substring(pos1+1));
                } else {
                    port = Integer.parseInt(argv[i].substring(pos1+1, pos2));
                    ttl = Integer.parseInt(argv[i].substring(pos2+1));
                }
            }
        }

        // A missing destination or a port of 0 ends the program through usage.
        if (addr == null || port == 0) {
            stdout.println("dest address and port are missing");
            usage();
        }

        ChatChannel c = null;
        try {
            // Address resolution fails here with UnknownHostException, before any window is
            // created.
            c = new ChatChannel();
            c.setAddress(addr);
            c.setPort(port);
            c.setScope(ttl);
            c.setName(cname);

        } catch (UnknownHostException uhe) {
            stdout.println("bad network address - "+uhe.toString());
            System.exit(1);
        }

        // The window is built before join, so it is already the event handler when resources start
        // arriving.
        app = new Chat(c, true);
        c.setEventHandler(app);

        try {
            // A failed join exits with status 1, which also closes the window.
            c.join();
        } catch (ChannelException ce) {

            stdout.println("failed to join the chat channel - "+ce.toString());
            System.exit(1);
        }
    }
}
