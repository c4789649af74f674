package inria.apps.tuner.awt;

import inria.awt.TreeViewer;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;
import inria.util.Tree;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Shows the subscribed channels as a tree: a hidden root, a node per subscribed channel, then URL
 * roots, then path segments. Item leaves get type 1.
 */
public class TreeDisplayer extends TreeViewer {
    private ChannelClientManager chanman;

    public TreeDisplayer(ChannelClientManager chanman) {
	super(new Tree("root"));
	this.chanman = chanman;
    }

    /**
     * Keeps one node per subscribed channel, in the manager's order, and rebuilds the items under
     * each.
     */
    public synchronized void updateList() {
	Vector clients = chanman.getFileChannelClients();
	Vector nodes = tree.children();
	if (nodes != null) {
	    for (int i = nodes.size()-1; i >= 0; i--) {
		Tree node = (Tree)nodes.elementAt(i);
		if (clients.indexOf(node.getNode()) < 0)
		    tree.remove(node);
	    }
	}
	for (int i = 0; i < clients.size(); i++) {
	    FileChannelClient cli = (FileChannelClient)clients.elementAt(i);
	    Tree node = lookupChannel(cli);
	    if (node == null) {
		node = new Tree(cli);
		tree.append(node);
		node.open();
	    }
	    generateTree(node, cli);
	}
    }

    public void showSubscribedList() {
	repaint();
    }

    private void generateTree(Tree rootTree, FileChannelClient chan) {
	Vector frames = chan.getTOC(true);

	// A null or empty TOC clears the whole subtree.
	if (frames == null || frames.size() <= 0) {
	    rootTree.clear();
	    return;
	}

	// prune what is no longer cached
	Vector children = rootTree.children();
	if (children != null) {
	    for (int i = children.size()-1; i >= 0; i--) {
		Tree tree = (Tree)children.elementAt(i);
		if (clean(tree, chan) == false)
		    rootTree.remove(tree);
	    }
	}

	for (int i = 0; i < frames.size(); i++) {
	    WebFrame frame = (WebFrame)frames.elementAt(i);
	    String url = frame.getURL();
	    String root = Utilities.getURLRoot(url);
	    if (root == null)
		continue;
	    Tree rootNode = lookup(rootTree, root);
	    String path = url.substring(root.length());
	    if (path.length() != 0) {
		Tree itemTree = createPath(rootNode, path);
		itemTree.setType(1);
	    }
	}
    }

    /**
     * Returns true if the subtree holds a cached leaf, and removes uncached leaves and emptied
     * branches.
     */
    private boolean clean(Tree tree, FileChannelClient chan) {
	Vector children = tree.children();
	boolean keep = false;

	if (children != null) {
	    for (int i = 0; i < children.size(); i++) {
		Tree child = (Tree)children.elementAt(i);
		if (clean(child, chan) == true)
		    keep = true;
		else {
		    tree.remove(child);
		    i--;
		}
	    }
	    return keep;
	}

	// a leaf: rebuild its URL up to the channel node
	StringBuffer url = new StringBuffer();
	url.append(tree.toString());
	Tree parent = tree.getParent();
	while (parent.getParent() != null && parent.getParent().getParent() != null) {
	    if (!parent.toString().endsWith("/") && !url.toString().startsWith("/") && url.length() > 0)
		url.insert(0, "/");
	    url.insert(0, parent.toString());
	    parent = parent.getParent();
	}
	return chan.isCached(url.toString());
    }

    private Tree lookupChannel(FileChannelClient chan) {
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

    private Tree createPath(Tree parent, String path) {
	// A path of "/" gives no tokens, so it gets its own "/" node.
	if (path.equals("/"))
	    return lookup(parent, path);
	StringTokenizer st = new StringTokenizer(path, "/");
	Tree child = parent;
	while (st.hasMoreTokens())
	    child = lookup(child, st.nextToken());
	return child;
    }

    /**
     * Returns the child named target, creating and appending it if none exists.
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
}
