/*
 * Stand-in for the M3G renderer (JSR-184): the texture and blending a mesh is drawn with.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {

	CompositingMode compositingMode;
	Texture2D[] textures = new Texture2D[2];

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	public void setTexture(int unit, Texture2D texture) {
		textures[unit] = texture;
	}

	void collectReferences(Vector out) {
		if (compositingMode != null) {
			out.addElement(compositingMode);
		}
		for (int i = 0; i < textures.length; i++) {
			if (textures[i] != null) {
				out.addElement(textures[i]);
			}
		}
	}

	void copied() {
		textures = (Texture2D[]) textures.clone();
	}
}
