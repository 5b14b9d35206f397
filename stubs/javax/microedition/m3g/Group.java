/*
 * Stand-in for the M3G renderer (JSR-184): a node that holds child nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

	Vector children = new Vector();

	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		// Unlike M3G, an ancestor of this group is not refused.
		if (child == this || child.parent != null || child instanceof World) {
			throw new IllegalArgumentException("node cannot be added here");
		}
		children.addElement(child);
		child.parent = this;
	}

	/** A node that is not a child of this group is ignored, as M3G defines it. */
	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) {
			child.parent = null;
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	void collectReferences(Vector out) {
		for (int i = 0; i < children.size(); i++) {
			out.addElement(children.elementAt(i));
		}
	}

	void copied() {
		super.copied();
		Vector own = new Vector();
		for (int i = 0; i < children.size(); i++) {
			Node child = (Node) ((Node) children.elementAt(i)).duplicate();
			child.parent = this;
			own.addElement(child);
		}
		children = own;
	}
}
