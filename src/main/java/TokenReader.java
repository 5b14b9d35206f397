import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Token-based file reader that separates values (tab, space, comma), and lines
 */
public final class TokenReader {
	
	// resource handler
	public DataInputStream input;	
	
	// looping vars
	private boolean endOfFile;
	
	public char ch;

	/**
	 * Constructor for file lines/token parsing
	 * @param filename
	 */
	public TokenReader(String filename) {
		InputStream is= this.getClass().getResourceAsStream(filename);
		input= new DataInputStream(is);
		endOfFile=false;
	}
	
	/**
	 * Reads a whitespace, comma or line-separated integer. 
	 */
	public final int readInt() throws IOException {		
		return Integer.parseInt(readToken());
	}
	
	/**
	 * Reads a whitespace, comma or line-separated float.
	 */
	public final float readFloat() throws IOException {
		return Float.parseFloat(readToken());
	}

	/**
	 * reads chars to new-line and trims to new string, returns.
	 * <p />
	 * @return String
	 * @throws IOException
	 */
	public final String readLine() throws IOException {
		StringBuffer text= new StringBuffer();

		// set to null
		ch='\0';
		// After end of input every later call returns null.
		if(endOfFile)return null;
		// read to line ending, or end-of-file
		while(true) {
			try {
				ch= readChar();
			} catch (Exception e) {
				endOfFile=true;
				return text.toString().trim(); // return string that is left (until from loop)
			}
			
			// read until CR and LF
			if(ch=='\r') {
				if ((ch= readChar())=='\n') {
					// Blank lines are skipped instead of returned.
					if (!text.toString().trim().equals("")) {
						return text.toString().trim();
					}
				}
			} else { // accept all else
				text.append(ch);
			}
		}
	}
	
	/**
	 * Reads a whitespace,comma or line-delimited token.
	 */
	private String readToken() throws IOException {
		StringBuffer text = new StringBuffer();
		ch= '\0';
		if (endOfFile)
			return null;
		while (true) {
			try {
				ch = readChar();
			} catch (Exception e) {
				endOfFile = true;
				// At end of input the final token is returned even if empty, so readInt on it
				// throws NumberFormatException.
				return text.toString().trim();  // return anything read until now.
			}
			// space, comma or tab is terminator
			if (ch==' '||ch==','||ch== '\t') {
				return text.toString().trim();
			} else {
				if (ch == '\r') {
					// A CR LF with nothing before it is skipped; a CR not followed by LF drops
					// both characters.
					if ((ch = readChar()) != '\n' || text.toString().trim().equals("")) {
						continue;
					} else {
						return text.toString().trim();
					}
				}
				text.append(ch);
			}
		}
	}
	
	private char readChar() throws IOException {
		ch='\0';
		// Each byte becomes one char, so only single-byte text reads correctly.
		ch= (char)input.readByte();
		return ch;
	}
	
	/**
	 * Readbyte.
	 */
	public final byte readByte() throws IOException {
		return Byte.parseByte(readToken());
	}
	
	/**
	 * Closes the underlying stream.
	 * @throws IOException
	 */
	public final void close() throws IOException {
		input.close();
		input= null;
	}
}
