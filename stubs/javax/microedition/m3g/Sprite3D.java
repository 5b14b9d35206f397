/*
 * Stand-in for the M3G renderer (JSR-184): a textured sprite node.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {

	boolean scaled;
	Image2D image;
	Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}

	void collectReferences(Vector out) {
		out.addElement(image);
		if (appearance != null) {
			out.addElement(appearance);
		}
	}
}
