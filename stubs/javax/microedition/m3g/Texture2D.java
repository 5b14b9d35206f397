/*
 * Stand-in for the M3G renderer (JSR-184): a texture holds its image, whose sides must be powers
 * of two.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Object3D {

	Image2D image;

	public Texture2D(Image2D image) {
		setImage(image);
	}

	/** An empty texture, as the scene file loader makes before any image is set. */
	Texture2D() {
	}

	public void setImage(Image2D image) {
		if (image == null) {
			throw new NullPointerException();
		}
		// There is no maximum size check, unlike M3G.
		if (!powerOfTwo(image.width) || !powerOfTwo(image.height)) {
			throw new IllegalArgumentException("texture size " + image.width + "x" + image.height);
		}
		this.image = image;
	}

	private static boolean powerOfTwo(int n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	void collectReferences(Vector out) {
		if (image != null) {
			out.addElement(image);
		}
	}
}
