/*
 * Stand-in for the M3G renderer (JSR-184): a 4x4 row-major matrix with the operations the game
 * uses, composed as M3G composes them (each post-operation multiplies on the right).
 */
package javax.microedition.m3g;

public class Transform {

	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	Transform(Transform other) {
		set(other);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1f : 0f;
		}
	}

	void set(Transform other) {
		System.arraycopy(other.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void postMultiply(Transform other) {
		multiply(other.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	public void postScale(float sx, float sy, float sz) {
		multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
	}

	/** Rotation by angle degrees about the axis (ax, ay, az), which need not be unit length. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis with a nonzero angle just returns here, while M3G throws
		// IllegalArgumentException.
		if (angle == 0f || len == 0f) {
			return;
		}
		ax /= len;
		ay /= len;
		az /= len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
		multiply(new float[] {
			t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
			t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
			t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
			0, 0, 0, 1});
	}

	private void multiply(float[] r) {
		float[] out = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				float sum = 0f;
				for (int k = 0; k < 4; k++) {
					sum += m[row * 4 + k] * r[k * 4 + col];
				}
				out[row * 4 + col] = sum;
			}
		}
		System.arraycopy(out, 0, m, 0, 16);
	}
}
