/*
 * Stand-in for the M3G renderer (JSR-184): a node's translation, scale and general matrix.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	float[] translation = {0f, 0f, 0f};
	float[] scale = {1f, 1f, 1f};
	Transform transform = new Transform();

	/** Copies the matrix; a later change to the argument does not move this node. */
	public void setTransform(Transform t) {
		if (t == null) {
			transform.setIdentity();
		} else {
			transform.set(t);
		}
	}

	public void translate(float tx, float ty, float tz) {
		translation[0] += tx;
		translation[1] += ty;
		translation[2] += tz;
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void scale(float sx, float sy, float sz) {
		scale[0] *= sx;
		scale[1] *= sy;
		scale[2] *= sz;
	}

	void copied() {
		translation = (float[]) translation.clone();
		scale = (float[]) scale.clone();
		transform = new Transform(transform);
	}
}
