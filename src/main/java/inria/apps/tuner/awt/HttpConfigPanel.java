/*
 * Builds a form with a port field and a connection choice. update loads the port from the Tuner
 * config, and ok checks the port, then writes it to the config and to the localport system
 * property and applies the connection choice through setHttpAllow.
 */
package inria.apps.tuner.awt;

import inria.awt.AttributeChoice;
import inria.awt.AttributeEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

/**
 * Edits the HTTP port and which hosts the HTTP server accepts.
 */
public class	HttpConfigPanel extends Panel {

	GUI			parent;

	AttributeEditor	localport;
	AttributeChoice	connection;

	Panel		pad;

	/**
	 * Order matters: each label is added under its array index as the choice value.
	 */
	static String	connectType[] = {"all", "local network"};

	public HttpConfigPanel(GUI p) {
		parent = p;
		GridBagLayout		g = new GridBagLayout();
		setLayout(g);
		GridBagConstraints	c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
        c.weightx= 1.0;
		localport = new AttributeEditor("HTTP Port:");
        c.gridwidth = GridBagConstraints.RELATIVE;
		g.setConstraints(localport, c);
        add(localport);

		connection = new AttributeChoice("Accept Connections:", 80, true);
		c.gridwidth = GridBagConstraints.REMAINDER;
		g.setConstraints(connection, c);
		add(connection);
		for (int i = 0; i < connectType.length; i++)
			connection.addChoice(connectType[i], i);
		// Starts on "all".
		connection.setChoice(0);

		// Empty panel that takes the spare height, so the fields stay at the top.
		pad = new Panel();
        c.weightx= 1.0;
        c.weighty= 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
		g.setConstraints(pad, c);
		add(pad);

        update();
	}

	/**
	 * Reloads only the port field; the connection choice keeps its current value.
	 */
	public void update() {
            localport.setValue(Integer.toString(parent.mainObj.getConfig().localport));
	}

	/**
	 * Returns false and reports on the status line when the text is not an integer or lies outside
	 * 1 to 65535, for example "abc", "0" or "70000". Nothing is written then.
	 */
	public boolean ok() {
		int	port;
        try {
            port = Integer.parseInt(localport.getValue());
        } catch (NumberFormatException e) {
            parent.showStatus("bad port number - not an integer");
			return false;
        }
        if (port <= 0 || port > 65535) {
            parent.showStatus("bad port number - out of range");
			return false;
        }
        
		parent.mainObj.getConfig().localport = port;
		System.getProperties().put("localport", Integer.toString(parent.mainObj.getConfig().localport));
		// applied at once: 2 the local network, 3 anywhere
		parent.mainObj.setHttpAllow(connection.getChoice().equals("local network") ? 2 : 3);

		return true;
	}
}
