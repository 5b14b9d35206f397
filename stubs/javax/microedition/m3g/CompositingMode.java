/*
 * Stand-in for the M3G renderer (JSR-184): blending values, kept only.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	int blending = 68;
	float alphaThreshold;

	/**
	 * Any mode is accepted; M3G checks it.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}

	public void setAlphaThreshold(float threshold) {
		if (threshold < 0f || threshold > 1f) {
			throw new IllegalArgumentException("threshold " + threshold);
		}
		alphaThreshold = threshold;
	}
}
