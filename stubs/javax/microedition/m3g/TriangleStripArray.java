/*
 * Stand-in for the M3G renderer (JSR-184): triangle strips given by explicit indices.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	int[] indices;
	int[] stripLengths;

	/**
	 * Unlike M3G, empty stripLengths and indices outside 0 to 65535 are not rejected.
	 */
	public TriangleStripArray(int[] indices, int[] stripLengths) {
		int total = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			if (stripLengths[i] < 3) {
				throw new IllegalArgumentException("strip length " + stripLengths[i]);
			}
			total += stripLengths[i];
		}
		if (indices.length < total) {
			throw new IllegalArgumentException("too few indices");
		}
		this.indices = (int[]) indices.clone();
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
