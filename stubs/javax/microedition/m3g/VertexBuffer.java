/*
 * Stand-in for the M3G renderer (JSR-184): positions and colours of a mesh.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {

	VertexArray positions;
	VertexArray colors;
	float positionScale = 1f;
	float[] positionBias;

	/**
	 * Unlike M3G, positions without three components are not rejected.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		positionScale = scale;
		positionBias = bias;
	}

	public void setColors(VertexArray colors) {
		this.colors = colors;
	}

	void collectReferences(Vector out) {
		if (positions != null) {
			out.addElement(positions);
		}
		if (colors != null) {
			out.addElement(colors);
		}
	}
}
