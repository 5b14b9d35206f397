/*
 * Stand-in for the M3G renderer (JSR-184), which no served package provides: only the members
 * this game calls. It builds and links scene objects; nothing is ever drawn.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {

	int userID;

	/** The objects this one refers to directly; find walks them depth first. */
	void collectReferences(Vector out) {
	}

	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		Vector refs = new Vector();
		collectReferences(refs);
		for (int i = 0; i < refs.size(); i++) {
			Object3D found = ((Object3D) refs.elementAt(i)).find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Copies this object; a node's children are copied, appearances and textures are shared. */
	public Object3D duplicate() {
		try {
			Object3D copy = (Object3D) clone();
			copy.copied();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Called on a fresh shallow copy to make the state that is not shared its own. */
	void copied() {
	}

	/** No animation tracks are loaded, so there is nothing to update; no validity limit is set. */
	public int animate(int time) {
		return 0x7fffffff;
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
