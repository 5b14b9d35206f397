/*
 * Stand-in for the M3G renderer (JSR-184): it keeps the target, viewport, camera and lights as a
 * phone's renderer does, and checks that calls come in a valid order, but it draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Graphics3D {

	private static Graphics3D instance;

	private Object target;
	private int viewportX, viewportY, viewportWidth, viewportHeight;
	private Camera camera;
	private final Transform cameraTransform = new Transform();
	private final Vector lights = new Vector();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		bindTarget(target, true, 0);
	}

	/**
	 * Any non-null target binds, and depthBuffer and hints are ignored; M3G accepts only Graphics,
	 * Image2D or Image and otherwise throws IllegalArgumentException.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) {
			throw new NullPointerException();
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("viewport " + width + "x" + height);
		}
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) {
			cameraTransform.setIdentity();
		} else {
			cameraTransform.set(transform);
		}
	}

	/**
	 * The transform is dropped here; M3G keeps it with the light.
	 */
	public int addLight(Light light, Transform transform) {
		if (light == null) {
			throw new NullPointerException();
		}
		lights.addElement(light);
		return lights.size() - 1;
	}

	/** background null clears to black; nothing is drawn either way. */
	public void clear(Background background) {
		requireTarget();
	}

	public void render(World world) {
		requireTarget();
		if (world.getActiveCamera() == null) {
			throw new IllegalStateException("no active camera");
		}
	}

	public void render(Node node, Transform transform) {
		requireTarget();
		if (node == null) {
			throw new NullPointerException();
		}
		if (camera == null) {
			throw new IllegalStateException("no camera");
		}
	}

	private void requireTarget() {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}
}
