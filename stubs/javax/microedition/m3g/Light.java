/*
 * Stand-in for the M3G renderer (JSR-184): a light keeps its values; nothing is lit.
 */
package javax.microedition.m3g;

public class Light extends Node {

	int color = 0xffffff;
	int mode = 129;
	float intensity = 1f;

	public void setColor(int rgb) {
		color = rgb & 0xffffff;
	}

	/**
	 * Any mode is accepted; M3G checks it.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
