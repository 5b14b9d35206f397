/*
 * Stand-in for the M3G renderer (JSR-184): one submesh with its vertices, strips and appearance.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {

	VertexBuffer vertices;
	IndexBuffer triangles;
	Appearance[] appearances = new Appearance[1];

	/**
	 * Unlike M3G, which throws NullPointerException, null vertices or triangles are accepted here.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
		this.vertices = vertices;
		this.triangles = triangles;
		appearances[0] = appearance;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	void collectReferences(Vector out) {
		if (vertices != null) {
			out.addElement(vertices);
		}
		if (triangles != null) {
			out.addElement(triangles);
		}
		if (appearances[0] != null) {
			out.addElement(appearances[0]);
		}
	}

	void copied() {
		super.copied();
		appearances = (Appearance[]) appearances.clone();
	}
}
