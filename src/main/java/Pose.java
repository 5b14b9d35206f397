/**
 * A point in the 3D scene: a position for particles and effect centres.
 */
public final class Pose {

	public float x, y, z;

	public Pose() {
	}

	/**
	 * Goes through set, so construction and later moves assign the fields the same way.
	 */
	public Pose(float x, float y, float z) {
		set(x, y, z);
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
