/*
 * Stand-in for the M3G renderer (JSR-184): the scene root with its camera and background.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {

	Camera activeCamera;
	Background background;

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	Camera getActiveCamera() {
		return activeCamera;
	}

	/**
	 * Package-private here; public in M3G.
	 */
	void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}

	void collectReferences(Vector out) {
		super.collectReferences(out);
		if (background != null) {
			out.addElement(background);
		}
	}
}
