/*
 * Stand-in for the M3G renderer (JSR-184): a scene graph node with its parent and flags.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

	Node parent;
	boolean renderingEnabled = true;
	boolean pickingEnabled = true;
	float alphaFactor = 1f;
	int scope = -1;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public void setPickingEnable(boolean enable) {
		pickingEnabled = enable;
	}

	public void setAlphaFactor(float alpha) {
		if (alpha < 0f || alpha > 1f) {
			throw new IllegalArgumentException("alpha " + alpha);
		}
		alphaFactor = alpha;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	void copied() {
		super.copied();
		parent = null;
	}
}
