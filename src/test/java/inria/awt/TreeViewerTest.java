/*
 * Builds a two-level tree in a TreeViewer inside a frame and drives it with mouse presses at row
 * offsets, checking the selection and whether the folder is open.
 */
package inria.awt;

import static org.junit.Assert.*;

import inria.util.Tree;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import org.junit.Test;

public class TreeViewerTest {

    static void click(TreeViewer tv, int row) {
	// The press lands 2 pixels below the top of the row; with a row height of 16, row 1 gives y
	// 18, at x 5.
	int y = row * tv.rowHeight() + 2;
	tv.dispatchEvent(new MouseEvent(tv, MouseEvent.MOUSE_PRESSED, 0, 0, 5, y, 1, false));
    }

    // The outline hides the root; a click on a folder opens or closes it, a click selects.
    @Test
    public void clickOpensClosesAndSelects() {
	Tree top = new Tree("Top level");
	Tree folder = new Tree("tree 0"), branch = new Tree("branch 1"), leaf = new Tree("leaf", 1);
	top.append(folder);
	folder.append(branch);
	top.append(leaf);
	Frame f = new Frame();
	TreeViewer tv = new TreeViewer(top);
	tv.setFont(new Font("Dialog", Font.PLAIN, 12));
	f.add(tv);
	f.setSize(200, 200);
	try {
	    f.validate();
	    assertNull(tv.getSelected());
	    // The root is hidden, so row 0 is the folder; opening it puts branch on row 1 and pushes
	    // leaf to row 2.
	    click(tv, 0);
	    assertSame(folder, tv.getSelected());
	    assertTrue(folder.isOpen());
	    click(tv, 1);
	    assertSame(branch, tv.getSelected());
	    click(tv, 2);
	    assertSame(leaf, tv.getSelected());
	    click(tv, 0);
	    assertFalse(folder.isOpen());
	    click(tv, 1);		// now the leaf's row
	    assertSame(leaf, tv.getSelected());
	    click(tv, 5);		// below the outline
	    assertSame(leaf, tv.getSelected());
	} finally {
	    f.dispose();
	}
    }
}
