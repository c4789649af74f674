package inria.util;

import java.util.Vector;

/**
 * A node of an n-ary tree holding a user object. Type 0 is a folder, type 1 an item leaf.
 * children() is the live Vector of child nodes, null until a child is appended.
 */
public class Tree {
    protected Object node;
    protected int type;
    protected Tree parent;
    protected Vector children;
    protected boolean open;

    public Tree(Object node) {
	this(node, 0);
    }

    public Tree(Object node, int type) {
	this.node = node;
	this.type = type;
    }

    public void append(Tree child) {
	if (children == null)
	    children = new Vector();
	children.addElement(child);
	child.parent = this;
    }

    public void remove(Tree child) {
	if (children != null && children.removeElement(child))
	    child.parent = null;
    }

    public void clear() {
	if (children != null)
	    children.removeAllElements();
    }

    public Vector children() { return children; }

    public boolean isEmpty() {
	return children == null || children.isEmpty();
    }

    public Tree getParent() { return parent; }

    public Object getNode() { return node; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public void open() { open = true; }

    public void close() { open = false; }

    public boolean isOpen() { return open; }

    public String toString() {
	return node.toString();
    }
}
