/*
 * Builds a sample Tree and shows it in a TreeViewer inside a 300 by 400 frame with an empty File
 * menu. The top node gets ten children, tree 0 to tree 9, and one extra leaf. Nested branches,
 * twigs and leaves go under tree 2, and three leaves each under tree 5 to tree 7. The top node is
 * opened before display.
 */
package inria.awt;

import inria.util.Tree;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;

public class Test
  {
    public static void main(String[] args)
      {
	Tree top = new Tree("Top level");
	Tree t = null, parent;
	for (int i=0; i < 10 ; i++)
	  {
	    parent = new Tree("tree "+i);
	    if (i == 2)
	      {
		// Added to the top node before tree 2 is appended, so this leaf sits between tree 1 and
		// tree 2.
		top.append(new Tree("leaf", 1));
		for (int j=1; j <= 7; j++)
		  {
		    t = new Tree("branch "+j);
		    parent.append(t);
		    // Branch 3 gets leaf and twig pairs for twigs 1 to 3. Branches 5 and 7 get one leaf
		    // each, and the other branches stay empty.
		    if (j==3)
		      {
			for (int k=1; k<=3; k++)
			  {
			    t.append( new Tree("leaf",1));
			    t.append( new Tree("twig "+k));
			  }
		      }
		    else if (j==5)
		      {
			t.append(new Tree("leaf",1));
		      }
		    else if (j==7)
		      {
			t.append(new Tree("leaf",1));
		      }
		  }
	      }
	    if (i <=7 && i>= 5)
	      {
		for (int j=1; j <=3; j++)
		  {
		    parent.append( new Tree("leaf",1));
		  }
	      }
	    top.append(parent);
	  }
	top.open();
	Frame f = new Frame("Java Test");
	TreeViewer tv = new TreeViewer(top);
	MenuBar mb = new MenuBar(); mb.add(new Menu("File"));

	f.add(tv);
	// setSize replaces the packed size with a fixed 300 by 400.
	f.pack(); f.setSize(300,400);
	f.show();
	// The menu bar is attached after the frame is already shown.
	f.setMenuBar(mb);
      }
  }
