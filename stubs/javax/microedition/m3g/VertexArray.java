/*
 * Stand-in for the M3G renderer (JSR-184): vertex components in bytes or shorts.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	int vertexCount, componentCount, componentSize;
	byte[] bytes;
	short[] shorts;

	/**
	 * Unlike M3G, nothing is checked here; any componentSize but 1 gets shorts.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		vertexCount = numVertices;
		componentCount = numComponents;
		this.componentSize = componentSize;
		if (componentSize == 1) {
			bytes = new byte[numVertices * numComponents];
		} else {
			shorts = new short[numVertices * numComponents];
		}
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
	}
}
