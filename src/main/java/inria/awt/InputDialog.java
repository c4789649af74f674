/*
 * Modal dialog that asks for one line of text below a prompt label, with OK and Dismiss buttons.
 * Showing it blocks the caller until a button hides it. The caller then reads isOK to learn which
 * button was pressed and getInput for the text. setInput can fill in the field before the dialog
 * is shown.
 */
package inria.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class InputDialog extends Dialog implements ActionListener
{
  Button dismiss, ok;
  TextField input;
  /**
   * Only the two buttons change this. OK sets it to true and Dismiss resets it to false, so a
   * reused dialog reports the latest choice.
   */
  boolean status = false;

  public InputDialog(Frame parent, String title, String label)
  { super(parent, title, true); // modal

    setLayout(new BorderLayout());
    Container borderpanel = new inria.awt.BorderedPanel();
    add(borderpanel);
    GridBagLayout gb = new GridBagLayout();
    borderpanel.setLayout(gb);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    // Four pixels of space above and at both sides of each row, none below.
    gbc.insets = new Insets(4,4,0,4);

    // REMAINDER makes the label, the text field and the button panel each fill a full row of their
    // own, stacked top to bottom.
    gbc.gridwidth=GridBagConstraints.REMAINDER;
    Label l = new Label(label);
    gb.setConstraints(l,gbc);
    borderpanel.add(l);

    input = new TextField(30);
    gb.setConstraints(input,gbc);
    borderpanel.add(input);

    Container buttons = new Panel();
    ok = new Button("  OK  ");
    buttons.add(ok);
    ok.addActionListener(this);
    dismiss = new Button("Dismiss");
    buttons.add(dismiss);
    dismiss.addActionListener(this);
    gb.setConstraints(buttons,gbc);
    borderpanel.add(buttons);

    }

  public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() instanceof Button)
        {
	  if (e.getSource() == ok)
	    {
	      status = true;
	      setVisible(false);
	      // Returns at once, so the Dismiss test is skipped after OK.
	      return;
	    }
	  if (e.getSource() == dismiss)
	    {
	      status = false;
	      setVisible(false);
	    }
        }
    }

  public boolean isOK()
    {
      return status;
    }

  public void setInput(String s)
    {
      input.setText(s);
    }

  public String getInput()
    {
      return input.getText();
    }

}
