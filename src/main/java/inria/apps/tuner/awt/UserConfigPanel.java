/*
 * Shows two labelled editors stacked in a grid bag, with an empty panel below them that takes all
 * the extra height so the editors stay at the top. The constructor fills the editors from the
 * system properties through update(). ok() checks both edited values and writes them back only
 * when both are non-empty, so a false result means nothing was stored.
 */
package inria.apps.tuner.awt;

import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Properties;

/**
 * The user's name and email, read from and stored into the system properties `user.fullname'
 * and `user.email', which the config file saves at exit.
 */
public class UserConfigPanel extends Panel
{
	/**
	 * Owner window, used to place the error dialogs that ok() raises.
	 */
	GUI parent;
	AttributeEditor userName;
	AttributeEditor userEmail;
	Panel dummy;

	public UserConfigPanel(GUI parent)
	{
		super();
		this.parent = parent;
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		userName = new AttributeEditor("Name:", "", 30);
		userName.setFont(FontSet.getSmallFont());
		// The same constraints object is reused for all three components, so this 6-pixel top gap
		// and the REMAINDER width (one component per row) apply to each of them.
		gbc.insets = new Insets(6, 0, 0, 0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(userName, gbc);
		add(userName);
		userEmail = new AttributeEditor("Email:", "", 30);
		userEmail.setFont(FontSet.getSmallFont());
		gb.setConstraints(userEmail, gbc);
		add(userEmail);
		dummy = new Panel();
		// Only the filler gets vertical weight, so it alone grows when the panel is taller than
		// needed.
		gbc.weighty = 1.0;
		gb.setConstraints(dummy, gbc);
		add(dummy);
		update();
	}

	public void update()
	{
		userName.setValue(System.getProperty("user.fullname"));
		userEmail.setValue(System.getProperty("user.email"));
	}

	/* An empty name or email shows an error and keeps the old values. */
	public boolean ok()
	{
		// This is the live system property table, so the puts below change the values for the
		// whole process.
		Properties p = System.getProperties();
		String name = userName.getValue();
		// The name is checked before the email, so at most one error dialog appears, for the first
		// empty field.
		if ((name == null) || (name.length() <= 0))
		{
			parent.placePopWindow(new MessageDialog(parent, "Error: configuration", "Error: empty user name."));
			return false;
		}
		String email = userEmail.getValue();
		if ((email == null) || (email.length() <= 0))
		{
			parent.placePopWindow(new MessageDialog(parent, "Error: configuration", "Error: empty user email."));
			return false;
		}
		// Reached only when both checks pass.
		p.put("user.fullname", name);
		p.put("user.email", email);
		return true;
	}
}
