/*
 * File menu with Clear Marker, Save As and Exit items, bound to the M, S and E shortcuts. Each
 * item forwards to the GUI's resetMarker, saveAs or quit.
 */
package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class FileMenu extends Menu implements ActionListener {
  GUI parent;
  MenuItem saveAs;
  MenuItem quit;
  MenuItem resetMarker;

  public FileMenu(GUI parent) {
    super("File");
    this.parent = parent;
    MenuShortcut ms;

    ms = new MenuShortcut(KeyEvent.VK_M);
    resetMarker = new MenuItem("Clear Marker", ms);
    resetMarker.addActionListener(this);
    add(resetMarker);

    addSeparator();

    ms = new MenuShortcut(KeyEvent.VK_S);  
    saveAs = new MenuItem("Save As...", ms);
    saveAs.addActionListener(this);
    this.add(saveAs);
   
    addSeparator();

    ms = new MenuShortcut(KeyEvent.VK_E);
    quit = new MenuItem("Exit", ms);
    quit.addActionListener(this);
    add(quit);
  }

  public void updateState() {}

  /**
   * Finds the chosen item by comparing the event source with the stored items; any other source is
   * ignored.
   */
  public void actionPerformed(ActionEvent e){
    if (e.getSource() instanceof MenuItem) {
       MenuItem mi = (MenuItem)e.getSource();

       if (mi == quit)
         parent.quit();
       else if (mi == saveAs)
            parent.saveAs();
       else if (mi == resetMarker)
            parent.resetMarker();
    } 
  }
}
