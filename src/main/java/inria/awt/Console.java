/*
 * Message pane made of a read-only scrolling text area above a row of buttons, used either
 * embedded or, when popup is true, inside its own Frame with an added Close button. print and
 * println append text, Clear empties it, and an optional ConsoleListener hears about clearing and
 * about the frame being shown or hidden.
 */
package inria.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Console window to display messages during execution:

public class Console extends BorderedPanel implements ActionListener {

  Frame top;
  TextArea msg;
  Button clear;
  Button close;
  ConsoleListener clistner;

  public Console(boolean popup) {
    this(popup, "");
  }

  public Console(boolean popup, String title) {
    GridBagLayout owr = new GridBagLayout();
    setLayout(owr);
    GridBagConstraints owc = new GridBagConstraints();

    // The text area takes all spare space; the button panel below has zero weights, so it keeps
    // its natural height.
    msg = new TextArea("", 20, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
    owc.fill = GridBagConstraints.BOTH;
    owc.weightx = 1.0;
    owc.weighty = 1.0;
    owc.gridx = 0;
    owc.gridy = 0;
    owc.gridwidth = GridBagConstraints.REMAINDER;
    owc.gridheight = GridBagConstraints.RELATIVE;
    owr.setConstraints(msg, owc);
    add(msg);
    msg.setEditable(false);

    Panel bp = new Panel();
    owc.weightx = 0.0;
    owc.weighty = 0.0;
    owc.gridx = GridBagConstraints.RELATIVE;
    owc.gridy = GridBagConstraints.RELATIVE;
    owc.gridwidth = GridBagConstraints.REMAINDER;
    owc.gridheight = 1;
    owr.setConstraints(bp, owc);
    add(bp);
    clear = new Button("Clear");
    bp.add(clear);
    clear.addActionListener(this);

    // Without popup, top stays null: there is no Close button and setVisible does nothing.
    if (popup) {
      close = new Button("Close");
      bp.add(close);
      close.addActionListener(this);
      top = new Frame(title);
      top.setBackground(Color.lightGray);
      top.add(this);
      // The window is fixed at 400 by 300. It is not packed here: a TextArea's font cannot change
      // once its peers exist (the X11 peer recurses without end), and the callers set the font next.
      top.setSize(400, 300);
    }
  }

  public void print(String text) {
    msg.append(text);
  }

  public void println(String text) {
    msg.append(text + "\n");
  }

  public void clear() {
    msg.setText("");
    if (clistner != null) {
      clistner.cleared();
    }
  }

  /**
   * Close only hides the frame, so the text is still there when it is shown again.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == clear) {
      clear();
    } else if (source == close && top != null) {
      setVisible(false);
    }
  }

  /**
   * Acts on the enclosing frame rather than this panel, then tells the listener, if any, whether
   * it was shown or hidden.
   */
  public void setVisible(boolean set) {
    if (top != null) {
      top.setVisible(set);
      if (clistner != null) {
        if (set) {
          clistner.shown();
        } else {
          clistner.hidden();
        }
      }
    }
  }

  public void setListener(ConsoleListener l) {
    clistner = l;
  }

}
