/*
 * Every paint and click first rebuilds the outline through layoutRows, which flattens the visible
 * nodes into rows and depths and sizes the scrollbar. paint then draws only the rows that fall
 * inside the view, into an offscreen image. click maps a y position plus the scroll offset to a
 * row. The rows and depths vectors are shared between these paths and are read and rebuilt under
 * the instance lock.
 */
package inria.awt;

import inria.util.Tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Draws a Tree as an indented outline. The root itself is hidden: its children are the top
 * level. Folders (type 0) open and close on a click, items (type 1) are leaves; a click selects
 * the node under the mouse (getSelected()). A scrollbar appears when the outline is taller than
 * the view. Call repaint() after changing the tree.
 */
public class TreeViewer extends Panel implements AdjustmentListener {

  protected Tree tree;
  protected Tree selected;
  /**
   * Its value is the pixel offset of the top of the view into the whole outline.
   */
  Scrollbar scroll = new Scrollbar(Scrollbar.VERTICAL);
  /**
   * Parallel vectors: depths.elementAt(i) is the indent level of rows.elementAt(i).
   */
  Vector rows = new Vector();	// visible nodes, in drawing order
  Vector depths = new Vector();	// their indent levels
  /**
   * Pixels of indent per depth level.
   */
  int indent = 16;
  /**
   * Reused until the drawing area changes size.
   */
  Image offScr;

  public TreeViewer(Tree root) {
    tree = root;
    setLayout(new BorderLayout());
    add(scroll, BorderLayout.EAST);
    scroll.setVisible(false);
    scroll.addAdjustmentListener(this);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        click(e.getY());
      }
    });
  }

  public Tree getSelected() {
    return selected;
  }

  public Dimension getPreferredSize() {
    return new Dimension(200, 200);
  }

  /**
   * Each row is the font height plus 2 pixels of spacing.
   */
  int rowHeight() {
    return getFontMetrics(getFont()).getHeight() + 2;
  }

  // Collects the visible nodes below t: all children of the hidden root, and the children of
  // open folders.
  void collect(Tree t, int depth) {
    Vector children = t.children();
    if (children == null)
      return;
    for (int i = 0; i < children.size(); i++) {
      Tree c = (Tree)children.elementAt(i);
      rows.addElement(c);
      depths.addElement(Integer.valueOf(depth));
      if (c.getType() == 0 && c.isOpen())
        collect(c, depth + 1);
    }
  }

  synchronized void layoutRows() {
    rows.removeAllElements();
    depths.removeAllElements();
    if (tree != null)
      collect(tree, 0);
    // Example: 12 rows of 16 pixels give a total of 192; in a 150-pixel view the scrollbar shows,
    // and its value can go up to 192 - 150 = 42.
    int total = rows.size() * rowHeight();
    int view = getSize().height;
    boolean show = total > view;
    // The panel is validated only when visibility flips, so the BorderLayout gives the scrollbar
    // its width back or takes it away.
    if (show != scroll.isVisible()) {
      scroll.setVisible(show);
      validate();
    }
    // The old value is clamped so that a shrunken outline does not leave the view past its end;
    // with no scrollbar the offset is 0.
    int value = show ? Math.min(scroll.getValue(), total - view) : 0;
    scroll.setValues(value, view, 0, show ? total : view);
    // A block step scrolls one view minus one row, so one row stays in sight; Math.max keeps the
    // step at least 1 when the view is shorter than a row.
    scroll.setBlockIncrement(Math.max(view - rowHeight(), 1));
    scroll.setUnitIncrement(rowHeight());
  }

  void click(int y) {
    Tree t;
    // The rows are rebuilt first so that the click maps onto the current tree and scroll value.
    layoutRows();
    synchronized (this) {
      // Example: a click at y = 40 with a scroll value of 32 and 16-pixel rows selects row (40 +
      // 32) / 16 = 4.
      int row = (y + scroll.getValue()) / rowHeight();
      if (row < 0 || row >= rows.size())
        return;
      t = (Tree)rows.elementAt(row);
    }
    // Any node becomes selected; folders are also toggled open or closed.
    selected = t;
    if (t.getType() == 0) {
      if (t.isOpen())
        t.close();
      else
        t.open();
    }
    repaint();
  }

  public void adjustmentValueChanged(AdjustmentEvent e) {
    repaint();
  }

  /**
   * Skipping the background clear avoids flicker, because paint covers the whole area from the
   * offscreen image.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    layoutRows();
    Dimension d = getSize();
    // The drawing width leaves out the scrollbar when it is shown.
    int w = d.width - (scroll.isVisible() ? scroll.getSize().width : 0);
    if (w <= 0 || d.height <= 0)
      return;
    if (offScr == null || offScr.getWidth(null) != w || offScr.getHeight(null) != d.height)
      offScr = createImage(w, d.height);
    Graphics og = offScr.getGraphics();
    og.setColor(getBackground());
    og.fillRect(0, 0, w, d.height);
    og.setFont(getFont());
    FontMetrics fm = og.getFontMetrics();
    int h = rowHeight();
    int top = scroll.getValue();
    synchronized (this) {
      // Drawing starts at the first row that is at least partly visible and stops once a row's top
      // is below the view. Example: top = 40 and h = 16 start at row 2, drawn at y = -8, half
      // hidden.
      for (int i = top / h; i < rows.size() && i * h - top < d.height; i++) {
        paintRow(og, fm, (Tree)rows.elementAt(i), ((Integer)depths.elementAt(i)).intValue(),
                 i * h - top, h, w);
      }
    }
    og.dispose();
    g.drawImage(offScr, 0, 0, this);
  }

  void paintRow(Graphics g, FontMetrics fm, Tree t, int depth, int y, int h, int w) {
    // A 4-pixel margin plus the indent of this depth.
    int x = 4 + depth * indent;
    int cy = y + h / 2;
    if (t.getType() == 0) {
      // open/close box, shown when the folder has children
      if (!t.isEmpty()) {
        // A folder with no children gets no box, since there is nothing to open.
        g.setColor(Color.gray);
        g.drawRect(x, cy - 4, 8, 8);
        g.setColor(Color.black);
        g.drawLine(x + 2, cy, x + 6, cy);
        // A closed folder gets the vertical bar that turns the minus into a plus.
        if (!t.isOpen())
          g.drawLine(x + 4, cy - 2, x + 4, cy + 2);
      }
      // folder
      g.setColor(new Color(230, 200, 90));
      g.fillRect(x + 12, cy - 4, 12, 9);
      g.fillRect(x + 12, cy - 6, 5, 2);
      g.setColor(Color.darkGray);
      g.drawRect(x + 12, cy - 4, 12, 9);
    } else {
      // document
      g.setColor(Color.white);
      g.fillRect(x + 14, cy - 6, 9, 12);
      g.setColor(Color.darkGray);
      g.drawRect(x + 14, cy - 6, 9, 12);
      g.drawLine(x + 16, cy - 2, x + 21, cy - 2);
      g.drawLine(x + 16, cy + 1, x + 21, cy + 1);
    }
    // The label starts 30 pixels past the indent, clear of the box and the icon.
    int tx = x + 30;
    String label = t.toString();
    if (t == selected) {
      g.setColor(new Color(0, 0, 128));
      // The highlight runs 2 pixels beyond the text on each side and leaves 1 pixel above and
      // below inside the row.
      g.fillRect(tx - 2, y + 1, fm.stringWidth(label) + 4, h - 2);
      g.setColor(Color.white);
    } else {
      g.setColor(Color.black);
    }
    // The text is centred vertically: with h = font height + 2 the baseline lands at y + 1 +
    // ascent.
    g.drawString(label, tx, y + (h - fm.getHeight()) / 2 + fm.getAscent());
  }
}
