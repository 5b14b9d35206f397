/*
 * Reads three resources into reusable byte buffers and joins them, in the order one, two, three,
 * into a shared buffer that is either returned as bytes or decoded into an lcdui Image. Each load
 * method reads its whole stream through readToEnd and grows its buffer only when the new content
 * is longer. It records the real content size in the paired length field, because a buffer can be
 * longer than its content. All three parts must be loaded before either build method runs, since
 * both copy from every part array.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loader and image handler, loads and joins image parts.
 */
public final class ImageLoader {

	/**
	 * Can be longer than its content after a shorter reload; partOneLength counts the valid bytes
	 * and is the copy length the build methods use.
	 */
	public byte[] partOne = null;
	public int partOneLength = 0;

	public byte[] partTwo = null;
	public int partTwoLength = 0;

	public byte[] partThree = null;
	public int partThreeLength = 0;

	/**
	 * buildBytes returns this array itself, so its length can exceed joinedLength and the next
	 * build or load-and-build overwrites it.
	 */
	public byte[] joined = null;
	public int joinedLength = 0;

		public final void loadPartOne(String storeURL) throws IOException {

			InputStream is;
			DataInputStream dis;

			is = getClass().getResourceAsStream(storeURL);
			dis = new DataInputStream(is);

			// if amount read more than can store, create new
			byte[] bytes = readToEnd(dis);
			partOneLength = bytes.length;
			// Reallocates only when the content grew: a first 5000-byte load allocates 5000 bytes,
			// and a later 3000-byte load reuses that array with partOneLength 3000.
			if (partOne == null || partOne.length < partOneLength) {
				partOne= null;
				partOne = new byte[partOneLength];
			}
			System.arraycopy(bytes, 0, partOne, 0, partOneLength);
			dis.close();
			is = null;
			dis = null;
			// Asks for collection once the stream and temporary array are no longer referenced.
			System.gc();
			Runtime.getRuntime().gc();
		}

		public final void loadPartTwo(String storeURL) throws IOException {

			InputStream is;
			DataInputStream dis;

			is = getClass().getResourceAsStream(storeURL);
			dis = new DataInputStream(is);

			// if amount read more than can store, create new
			byte[] bytes = readToEnd(dis);
			partTwoLength = bytes.length;
			if (partTwo == null || partTwo.length < partTwoLength) {
				partTwo= null;
				partTwo = new byte[partTwoLength];
			}
			System.arraycopy(bytes, 0, partTwo, 0, partTwoLength);
			dis.close();
			is = null;
			dis = null;
			System.gc();
			Runtime.getRuntime().gc();
		}

		public final void loadPartThree(String storeURL) throws IOException {

			InputStream is;
			DataInputStream dis;

			is = getClass().getResourceAsStream(storeURL);
			dis = new DataInputStream(is);

			// if amount read more than can store, create new
			byte[] bytes = readToEnd(dis);
			partThreeLength = bytes.length;
			if (partThree == null || partThree.length < partThreeLength) {
				partThree= null;
				partThree = new byte[partThreeLength];
			}
			System.arraycopy(bytes, 0, partThree, 0, partThreeLength);
			dis.close();
			is = null;
			dis = null;
			System.gc();
			Runtime.getRuntime().gc();
		}

		public final byte[] buildBytes() throws IOException {
			// Parts are packed end to end: lengths 100, 200 and 50 give 350 bytes, with part two
			// at offset 100 and part three at offset 300.
			joinedLength = partOneLength + partTwoLength + partThreeLength;
			if (joined == null || joined.length < joinedLength) {
				joined = null;
				joined = new byte[joinedLength];
			}
			System.arraycopy(partOne, 0, joined, 0, partOneLength);
			System.arraycopy(partTwo, 0, joined, partOneLength, partTwoLength);
			System.arraycopy(partThree, 0, joined, partOneLength + partTwoLength, partThreeLength);
			joinedLength = partOneLength + partTwoLength + partThreeLength;
			return joined;
		}

		public final Image buildImage() throws IOException {
			joinedLength = partOneLength + partTwoLength + partThreeLength;
			if (joined == null || joined.length < joinedLength) {
				joined = null;
				joined = new byte[joinedLength];
			}
			System.arraycopy(partOne, 0, joined, 0, partOneLength);
			System.arraycopy(partTwo, 0, joined, partOneLength, partTwoLength);
			System.arraycopy(partThree, 0, joined, partOneLength + partTwoLength, partThreeLength);
			// Decodes only the first joinedLength bytes, so a stale tail left in a larger reused
			// buffer is ignored.
			return Image.createImage(joined, 0, joinedLength);
		}

		/**
		 * Reads the stream to its end: available() may report less than a packaged resource holds,
		 * and one read may return fewer bytes than asked for.
		 */
		private static byte[] readToEnd(InputStream is) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// read returns -1 at end of stream and may fill less than the 1024-byte chunk, so only
			// n bytes are written each time.
			for (int n = is.read(chunk); n != -1; n = is.read(chunk)) {
				bytes.write(chunk, 0, n);
			}
			return bytes.toByteArray();
		}

		public final void release() {
			partThree = null;
			partOne= null;
			joined= null;
			partTwo= null;
			joinedLength = 0;
			partThreeLength = 0;
			partTwoLength = 0;
		}
}
