/*
 * Stand-in for the M3G renderer (JSR-184): an image for textures and sprites, kept by size.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format;
	int width;
	int height;

	/** image is an lcdui Image, as on a phone. */
	public Image2D(int format, Object image) {
		// M3G also allows ALPHA and LUMINANCE.
		if (format != RGB && format != RGBA) {
			throw new IllegalArgumentException("format " + format);
		}
		this.format = format;
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}
}
