/*
 * Stand-in for the M3G renderer (JSR-184). This Loader does not read the binary M3G format: it
 * reads the game's placeholder scene file, a text list of objects, one a line:
 *   Class userID [holderID]
 * The holder is an object listed earlier: a Group or World holds a node, a Mesh holds its
 * Appearance, an Appearance its Texture2D, a World its Background. The roots come first in the
 * returned array.
 */
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Loader {

	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("not found: " + name);
		}
		Hashtable byId = new Hashtable();
		Vector roots = new Vector();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line);
				if (!tokens.hasMoreTokens()) {
					continue;
				}
				String kind = tokens.nextToken();
				Object3D object = create(kind);
				object.userID = Integer.parseInt(tokens.nextToken());
				if (tokens.hasMoreTokens()) {
					Object holder = byId.get(Integer.valueOf(tokens.nextToken()));
					if (holder == null) {
						throw new IOException("holder not listed before: " + line);
					}
					attach((Object3D) holder, object);
				} else {
					roots.addElement(object);
				}
				byId.put(Integer.valueOf(object.userID), object);
			}
		} catch (RuntimeException e) {
			throw new IOException("bad scene line: " + e);
		} finally {
			reader.close();
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private static Object3D create(String kind) throws IOException {
		if (kind.equals("World")) return new World();
		if (kind.equals("Group")) return new Group();
		if (kind.equals("Mesh")) return new Mesh(new VertexBuffer(), null, null);
		if (kind.equals("Light")) return new Light();
		if (kind.equals("Camera")) return new Camera();
		if (kind.equals("Appearance")) return new Appearance();
		if (kind.equals("Texture2D")) return new Texture2D();
		if (kind.equals("Background")) return new Background();
		throw new IOException("unknown class " + kind);
	}

	private static void attach(Object3D holder, Object3D object) {
		if (object instanceof Node) {
			((Group) holder).addChild((Node) object);
		} else if (object instanceof Appearance) {
			((Mesh) holder).setAppearance(0, (Appearance) object);
		} else if (object instanceof Texture2D) {
			((Appearance) holder).setTexture(0, (Texture2D) object);
		} else {
			((World) holder).setBackground((Background) object);
		}
	}
}
