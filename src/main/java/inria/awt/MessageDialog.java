/*
 * Non-modal dialog that shows read-only text in a text area without scrollbars, above a single OK
 * button that hides and disposes it. The text and string-array constructors build a 10-row by
 * 40-column area and append their content, the array form adding a newline after each element.
 * append can add more text at any time.
 */
package inria.awt;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageDialog extends Dialog implements ActionListener
{
	/**
	 * Created by the field initializer, which runs after the Dialog constructor and before the
	 * constructor body adds it to the dialog.
	 */
	BorderedPanel container = new BorderedPanel();
  TextArea msg;
  Button okButton;

  public MessageDialog(Frame parent, String title, String text)
  { this(parent, title, 10,40);
    append(text);
  }

  // One line per string.
  public MessageDialog(Frame parent, String title, String[] text)
  { this(parent, title, 10,40);
    for (int i = 0; i < text.length; i++)
      append(text[i] + "\n");
  }

  public MessageDialog(Frame parent, String title, int rows, int cols)
    { super(parent, title, false);
      add(container);
      GridBagLayout gb = new GridBagLayout();
      container.setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      // Weight 1 lets the text area take all extra space. weighty is reset to 0 below, so the
      // button row keeps its preferred height.
      gbc.weighty = 1.0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      // The initial text is empty; the convenience constructors fill it only after the layout is
      // built.
      msg = new TextArea("",rows, cols, TextArea.SCROLLBARS_NONE);
      gbc.insets = new Insets(4,4,4,4);
      gb.setConstraints(msg,gbc);
      container.add(msg);
      
      msg.setEditable(false);
      
      Container buttons = new Panel();
      okButton = new Button("  OK  ");
      buttons.add(okButton);
      okButton.addActionListener(this);
      gbc.weighty=0;
      gb.setConstraints(buttons,gbc);
      container.add(buttons);
    }

  public void append(String s)
  {
    msg.append(s);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() instanceof Button)
    {
      if (e.getSource() == okButton)
      {
        setVisible(false);
        // Releases the window's native resources after hiding it, so each instance is meant for a
        // single display.
        dispose();
      }
    }
  }

}
