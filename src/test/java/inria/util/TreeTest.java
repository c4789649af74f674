package inria.util;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class TreeTest {

    @Test
    public void edits() {
	Tree root = new Tree("root");
	Tree a = new Tree("a"), leaf = new Tree("leaf", 1);
	assertNull(a.children());
	assertTrue(root.isEmpty());
	root.append(a);
	a.append(leaf);
	assertSame(root, a.getParent());
	assertNull(root.getParent());
	assertEquals(1, leaf.getType());
	assertEquals("a", a.toString());
	Vector live = a.children();
	a.remove(leaf);
	assertNull(leaf.getParent());
	assertSame(live, a.children());
	assertTrue(a.isEmpty() && live.isEmpty());
	a.append(new Tree("b"));
	root.clear();
	assertTrue(root.isEmpty());
	assertNotNull(root.children());
    }
}
