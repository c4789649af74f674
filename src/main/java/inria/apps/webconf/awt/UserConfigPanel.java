package inria.apps.webconf.awt;

import inria.awt.AttributeEditor;
import inria.awt.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Properties;

/**
 * This class contains the panel with the User Configuration Panel.
 * A window is displayed with all the user parameters available, in
 * this case, the user `name' and `mail'.
 *
 * The values are read from and stored into the system properties
 * `user.rtpname' and `user.email'.
 */

public class UserConfigPanel extends Panel
{
	GUI parent;
	AttributeEditor userName;
	AttributeEditor userEmail;
	Panel dummy;

	/* Creates the panel and lays out its fields */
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
		userName.setFont(GUI.smallFont);
		gbc.insets = new Insets(6, 0, 0, 0);
	       	gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(userName, gbc);
		add(userName);
		userEmail = new AttributeEditor("Email:", "", 30);
		userEmail.setFont(GUI.smallFont);
	       	gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(userEmail, gbc);
		add(userEmail);
		dummy = new Panel();
		// The filler takes all extra height, keeping both fields at the top.
		gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(dummy, gbc);
		add(dummy);
	}

	/* Fills the fields from the system properties */
	public void update()
	{

		// getProperty returns null when the property is not set.
		userName.setValue(System.getProperty("user.rtpname"));
		userEmail.setValue(System.getProperty("user.email"));
	}
	
	/* Commits the result for User Parameters by setting the property */
	public boolean ok()
	{
		// These are the live system properties, so put() is seen by later System.getProperty
		// calls.
		Properties p = System.getProperties();
		String name, email;
		boolean userinfoChanged = false;

		name = userName.getValue();
		// The name is checked before the email, both before either is set; either being null or
		// empty shows a dialog and returns false.
		if ((name == null) || (name.length() <= 0))
		{
			MessageDialog sd = new MessageDialog(parent, "Error: configuration", "Error: empty user name.");
			parent.placePopWindow(sd);		
			return false;		
		}
		
		email = userEmail.getValue();
		if ((email == null) || (email.length() <= 0))
		{
			MessageDialog sd = new MessageDialog(parent, "Error: configuration", "Error: empty user email.");
			parent.placePopWindow(sd);		
			return false;		
		}

		// The "user.rtpname" property is set only if the value changed.
		if (!name.equals(p.getProperty("user.rtpname")))
		{
				p.put("user.rtpname", name);
				userinfoChanged = true;	
		}

		// The "user.email" property is set only if the value changed.
		if (!email.equals(p.getProperty("user.email")))
		{
			p.put("user.email", email);
			userinfoChanged = true;
		}
		// initUserInfo() runs only when at least one value actually changed.
		if (userinfoChanged)
		parent.mainObj.initUserInfo();
		return true;
	}
}
