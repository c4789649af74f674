/*
 * Displays a channel's cached pages as a tree. Below an invisible root sits one node for the
 * channel, under it one node per URL root from Utilities.getURLRoot, and below those one node per
 * path segment. setChannel clears and rebuilds the tree when the channel changes, while
 * updateIndex rebuilds it under the existing channel node. generateTree first prunes leaves whose
 * rebuilt URL is no longer cached, then adds any missing nodes for each frame in the channel's
 * table of contents. getSelectedURL rebuilds a URL from the selected node with the same joining
 * rule that clean uses.
 */
package inria.apps.caster.awt;

import inria.awt.TreeViewer;
import inria.gib.awt.ChannelTOC;
import inria.gib.file.FileChannelServer;
import inria.util.Tree;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.util.StringTokenizer;
import java.util.Vector;

public class TreeDisplayer extends TreeViewer {
    private FileChannelServer chan;
    private ChannelTOC toc;
    private int curIndex = -1;
    private boolean showEmbedded = false;

    public TreeDisplayer() {
	super(new Tree("root"));
    }

    public void setChannel(FileChannelServer aChan) {
	// Compared by identity, so passing the current channel again keeps the tree as it is. Passing
	// null empties the tree, and updateIndex then returns early.
	if (chan != aChan) {
	    chan = aChan;
	    // another channel gets a channel node of its own
	    tree.clear();
	    updateIndex();
	}
    }
    
    public void updateIndex() {
	if (chan == null)
	    return;
	
	Tree root = tree;
	Tree rootChannel;
	// The first call for a channel creates and opens its node. Later calls reuse the root's first child.
	if (root.isEmpty()) {
	    rootChannel = new Tree(chan);
	    root.append(rootChannel);
	    rootChannel.open();
	} else
	    rootChannel = (Tree)root.children().elementAt(0);
	generateTree(rootChannel);
	repaint();
    }

    public void generateTree(Tree rootTree) {

	// An empty or null table of contents clears every node under the channel node, including ones
	// whose pages are still cached.
	Vector frames = chan.getTOC(true);

	if (frames == null || frames.size() <= 0) {
	    rootTree.clear();
	    return;
	}
	
	// prune the roottree
	Vector children = rootTree.children();
	if (children != null) {
	    // Walks backwards so that removing an element does not shift a not-yet-visited child into
	    // the current slot.
	    for (int i = children.size()-1; i >= 0; i--) {
		Tree tree = (Tree)children.elementAt(i);
		if (clean(tree) == false)
		    children.removeElement(tree);
	    }
	}

	// generate tree from frames
	for (int i = 0; i < frames.size(); i++) {
	    WebFrame frame = (WebFrame)frames.elementAt(i);
	    String url = frame.getURL();
	    String root = Utilities.getURLRoot(url);
	    // check if the root exists
	    Tree rootNode = lookupRoot(rootTree, root);
	    if (rootNode == null) {
		// create it
		rootNode = new Tree(root);
		rootTree.append(rootNode);
	    }
	    String path = url.substring(root.length());
	    if (path != null && path.length() != 0) {
		Tree itemTree = createPath(rootNode, path);
		// mark the node as an item leaf
		itemTree.setType(1);
	    }
	}
    }

    /**
     * Returns whether a subtree should stay. A node with a children vector stays only if some
     * child stays. A leaf stays only if the channel still caches the URL rebuilt from its
     * ancestors.
     */
    private boolean clean(Tree tree) {
	Vector children = tree.children();
	boolean keep = false;

	if (children != null) {
	    for (int i = 0; i < children.size(); i++) {
		Tree child = (Tree)children.elementAt(i);
		
		if (clean(child) == true)
		    keep = true;
		else {
		    tree.remove(child);
		    // we've just removed one element from children
		    i--;
		}
	    }
	    return keep;
	}
	
	// the tree is at the end
	// compute the full path
	StringBuffer url = new StringBuffer();
	url.append(tree.toString());
	Tree parent = tree.getParent();

	while (parent.getParent() != null && parent.getParent().getParent() != null) {
	    if (!parent.toString().endsWith("/") && !url.toString().startsWith("/") && url.length() > 0) {
		url.insert(0, "/");
	    }
	    url.insert(0, parent.toString());
	    parent = parent.getParent();
	}

	if (chan.isCached(url.toString()))
	    keep = true;
	return keep;
    }

    /**
     * Finds the direct child of the invisible root whose node object is this exact channel,
     * compared by identity.
     */
    private Tree lookupChannel(FileChannelServer chan) {
	Vector nodes = tree.children();
	if (nodes == null)
	    return null;
	for (int i = 0; i < nodes.size(); i++) {
	    Tree node = (Tree)nodes.elementAt(i);
	    if (node.getNode() == chan)
		return node;
	}
	return null;
    }

    /**
     * Matches URL root nodes by the string form of their node object. No match means the caller
     * creates a new one.
     */
    private Tree lookupRoot(Tree rootTree, String root) {
	Vector children = rootTree.children();
	if (children == null)
	    return null;
	for (int i = 0; i < children.size(); i++) {
	    Tree childTree = (Tree)children.elementAt(i);
	    if (childTree.getNode().toString().equals(root))
		return childTree;
	}
	return null;
    }

    private Tree createPath(Tree parent, String path) {
	// A bare "/" would tokenize to nothing and return the root node itself. Instead it gets, or
	// reuses, a child literally named "/".
	if (path.equals("/")) {
	    return lookup(parent, path);
	}
	StringTokenizer st = new StringTokenizer(path, "/");
	Tree child = parent;
	// StringTokenizer skips empty segments, so "a//b" yields only a and b. Because each step finds
	// or creates its node, rerunning with the same path reuses the existing nodes.
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    child = lookup(child, token);
	}
	return child;
    }

    /**
     * Returns the child whose node's string equals target. If there is none, it appends a new
     * child with that name and returns it.
     */
    private Tree lookup(Tree parent, String target) {
	Vector children = parent.children();
	if (children != null) {
	    for (int i = 0; i < children.size(); i++) {
		Tree child = (Tree)children.elementAt(i);
		if (child.getNode().toString().equals(target))
		    return child;
	    }
	}
	Tree child = new Tree(target);
	parent.append(child);
	return child;
    }

    public String getSelectedURL() {
	Tree node = getSelected();
	if (node == null)
	    return null;
	StringBuffer url = new StringBuffer();
	// Selecting the channel node or the invisible root leaves the loop unrun and returns an empty
	// string. No selection at all returns null.
	while (node.getParent() != null && node.getParent().getParent() != null) {
	    String token = node.toString();
	    if (!token.endsWith("/") && !url.toString().startsWith("/") && url.length() > 0)
		url.insert(0, "/");
	    url.insert(0, token);
	    node = node.getParent();
	}
	return url.toString();
    }
}
