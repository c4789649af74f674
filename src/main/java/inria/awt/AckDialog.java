package inria.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// A simple modal Dialog with a message and two buttons. Useful to
// acknowledge (OK/NO?) some question; the host checks isOK() afterwards.

public class AckDialog extends Dialog implements ActionListener {

  BorderedPanel container;
  TextArea msg;
  Button dismissButton;
  Button okButton;
  /**
   * Only the OK button sets this to true, and Dismiss sets it back to false.
   */
  boolean ok = false;

  public AckDialog(Frame parent, String title, int rows, int cols) {
    // Modal: setVisible(true) blocks the caller until OK or Dismiss hides the dialog, so isOK()
    // can be read right after it returns.
    super(parent, title, true);

    // Some layout constraints so that only one component will be put
    // on each row:

    container = new BorderedPanel();
    add(container);
    GridBagLayout owr = new GridBagLayout();
    container.setLayout(owr);
    GridBagConstraints owc = new GridBagConstraints();
    owc.fill = GridBagConstraints.BOTH;
    owc.weightx = 1.0;
    owc.weighty = 1.0;
    // With REMAINDER every component ends its row, so the message and the button panel stack
    // vertically.
    owc.gridwidth = GridBagConstraints.REMAINDER;
  
    msg = new TextArea("", rows, cols, TextArea.SCROLLBARS_NONE);
    owc.insets = new Insets(4, 4, 4, 4);
    owr.setConstraints(msg, owc);
    container.add(msg);
    // The message is read-only and is filled only through append().
    msg.setEditable(false);

    // Try to set up the buttons:

    Panel bp = new Panel();
    okButton = new Button("  OK  ");
    bp.add(okButton);
    okButton.addActionListener(this);
    dismissButton = new Button("Dismiss");
    bp.add(dismissButton);
    dismissButton.addActionListener(this);
    owr.setConstraints(bp, owc);
    container.add(bp);
  }

  public AckDialog(Frame parent, String title, String m) {
    // The default size is a 6-row by 40-column message area.
    this(parent, title, 6, 40);
    append(m);
  }

  public AckDialog(Frame parent, String title, String m[]) {
    super(parent, title, true);

    // Some layout constraints so that only one component will be put
    // on each row:

    container = new BorderedPanel();
    add(container);
    GridBagLayout owr = new GridBagLayout();
    container.setLayout(owr);
    GridBagConstraints owc = new GridBagConstraints();
    owc.fill = GridBagConstraints.BOTH;
    owc.weightx = 1.0;
    owc.weighty = 1.0;
    owc.gridwidth = GridBagConstraints.REMAINDER;

    for(int i = 0; i < m.length; i++) {
      Label l = new Label(m[i]);
      // The first label gets an 8-pixel top gap from the border, and later lines are packed with
      // no vertical gap. An empty array leaves only the buttons.
      if (i == 0) {
        owc.insets = new Insets(8, 8, 0, 0);
      } else {
        owc.insets = new Insets(0, 8, 0, 0);
      }
      owr.setConstraints(l, owc);
      container.add(l);
    }

    // Try to set up the buttons:

    Panel bp = new Panel();
    okButton = new Button("OK") ;
    bp.add(okButton);
    okButton.addActionListener(this);
    dismissButton = new Button("Dismiss");
    bp.add(dismissButton);
    dismissButton.addActionListener(this);
    // This adds 10 pixels to the button row's minimum height.
    owc.ipady = 10;
    owr.setConstraints(bp, owc);
    container.add(bp);
  }

  public void append(String m) {
    msg.append(m);
  }

  public void actionPerformed(ActionEvent e) {
    // Only the two buttons created here are matched, by identity.
    if (e.getSource() instanceof Button) {
      if (e.getSource() == okButton) {
        ok = true;
        setVisible(false);
      } else if (e.getSource() == dismissButton) {
        ok = false ;
        setVisible(false);
      }
    }
  }

  public boolean isOK() {
    return ok;
  }

}
