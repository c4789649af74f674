/*
 * Modal confirmation dialog showing a message above OK and Dismiss buttons. The message is either
 * one centred label or one left-aligned label per array element. Showing it blocks the caller
 * until a button hides it. isOK then reports true only if OK was the last button pressed.
 */
package inria.awt;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SimpleAckDialog extends Dialog implements ActionListener
{
  BorderedPanel container;
  Button dismissButton, okButton;
  /**
   * Starts false. Dismiss also sets it back to false.
   */
  boolean ok = false;

  public SimpleAckDialog(Frame parent, String title, String msg)
    { super (parent, title, true); // modal
      container = new BorderedPanel();
      add(container);
      GridBagLayout gb = new GridBagLayout();
      container.setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      Label l = new Label(msg, Label.CENTER);
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      // Adds 30 pixels of internal padding in both directions around the message label.
      gbc.ipadx = 30; gbc.ipady = 30;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(l,gbc);
      container.add(l);

      Container buttons = new Panel();
      okButton = new Button("  OK  ");
      buttons.add(okButton);
      okButton.addActionListener(this);
      dismissButton = new Button("Dismiss");
      buttons.add(dismissButton);
      dismissButton.addActionListener(this);
      // Only ipady is changed. The button row keeps the label's fill, weights and 30-pixel ipadx.
      gbc.ipady = 10;
      gb.setConstraints(buttons,gbc);
      container.add(buttons);
    }

  public SimpleAckDialog(Frame parent, String title, String[] msg)
    { super (parent, title, true); // modal
      container = new BorderedPanel();
      add(container);
      GridBagLayout gb = new GridBagLayout();
      container.setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();

      // Constraints are reset on every pass, except that the first label gets 8 pixels of space
      // above it. Every label has weighty 1, so extra height is shared between the lines.
      for (int i=0; i<msg.length; i++)
      {
        Label l = new Label(msg[i]);
        if (i == 0) gbc.insets= new Insets(8,8,0,0);
        else gbc.insets = new Insets(0,8,0,0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(l,gbc);
        container.add(l);
     }

      Container buttons = new Panel();
      okButton = new Button("  OK  ");
      buttons.add(okButton);
      okButton.addActionListener(this);
      dismissButton = new Button("Dismiss");
      buttons.add(dismissButton);
      dismissButton.addActionListener(this);
      // The button row inherits the last label's constraints, including weighty 1 and the insets
      // (0,8,0,0). With an empty array, no labels are added and the button row uses default
      // constraints apart from ipady 10.
      gbc.ipady = 10;
      gb.setConstraints(buttons,gbc);
      container.add(buttons);
    }

  @Override
  public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() instanceof Button)
        {
	  if (e.getSource() == okButton)
	    {
	      ok = true;
	      setVisible(false);
	      // Returns at once, so the Dismiss test is skipped after OK.
	      return;
	    }
	  if (e.getSource() == dismissButton)
	    {
	      ok = false;
	      setVisible(false);
	    }
        }
    }

  public boolean isOK()
    {
      return ok;
    }
}
