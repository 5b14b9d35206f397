/*
 * Draws text from bitmap font sheets and holds the game's language strings. loadFontSet builds a
 * normal and an alternate sheet for font 0 or 1. selectFont copies that font's sheets, cell size,
 * spacing and width table into static fields that wrapping, measuring and drawing read, so most
 * entry points call it first, while measureWidth uses whatever font was selected last. Text is
 * wrapped by wrapLines, measured per character and drawn one glyph at a time by clipping to a cell
 * of the sheet; a backslash escape selects special glyphs, tracked in escapeState. loadLanguage
 * fills the string table read by getString and the icon lookups.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer
{
	/**
	 * The selected font's sheets, written only by selectFont.
	 */
	private static Image normalImage=null, altImage=null;
	/**
	 * One entry per font index, filled by loadFontSet and setFontImages, so only font values 0 and
	 * 1 fit.
	 */
	private static Image[] sheets=new Image[2], altSheets=new Image[2];
	public static int lineSpacing=0;
	public static int[] lineSpacings=new int[2];
	public static Image smallStripe=null, stripe=null;
	
	public static byte[] charWidths; 

	
	/**
	 * One row per font; each entry is subtracted from charWidth to give a glyph's advance, so an
	 * entry of 2 with charWidth 11 advances 9 pixels and a negative entry widens the glyph.
	 */
	public static byte[][] charWidthTables = 
	{
		{ 7,6,7,1,2,1,2,8,2,2,3,2,7,6,6,0,2,5,2,2,2,3,3,3,2,2,6,6,9,9,4,4,-2,2,2,3,1,2,2,2,1,5,3,1,4,-1,1,2,2,2,2,4,3,1,2,-1,2,2,2,4,6,4,2,2,3,3,4,2,3,4,3,2,6,4,2,5,-1,2,3,2,3,4,4,4,2,3,-1,2,3,3,9,4,4,9,9,9,4,9,6,9,2,9,4,7,2,9,9,9,9,2,-2,-2},
		{ 1,2,-2,-2,-1,-2,-2,0,0,0,3,-2,1,-1,2,0,-1,0,-1,-1,-2,-1,-1,-1,-1,-1,2,3,0,3,3,-2,3,-2,-2,-2,-2,-2,-2,-2,-2,0,-1,-2,-1,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,0,0,0,-1,-1,-2,-2,-1,-2,-2,-1,-2,-2,2,0,-2,2,-2,-2,-2,-1,-2,0,-1,-1,-2,-1,-2,-2,-1,-1,-2,-2,0,3,3,3,-1,-2,-1,0,-2,2,-2,0,-2,-2,3,3,3,3,3,3}
	};
	public static int charWidth=11, lineHeight=12;
	public static int[] fontCharWidths=new int[2], lineHeights=new int[2];
	/**
	 * Restored as the clip at the end of drawGlyphs; both start at 0, so they are expected to hold
	 * the screen size once drawing starts.
	 */
	public static int clipHeight=0, clipWidth=0;
	
	private static String[] strings=null;
	private static String[] sourceKeys=null;

      /**
       * Set to 1 after a backslash and reset at the start of every measureWidth and drawGlyphs
       * call, so an escape never carries over between strings.
       */
      private static byte escapeState=0;


	public static void loadFontSet(byte font, int _charWidth, int _lineHeight, int _lineSpacing, String base, String normal, String alt)
	 throws IOException
	{
		ImageLoader imageLoader= new ImageLoader();
		imageLoader.loadPartOne(base+".hed");
		imageLoader.loadPartTwo(base+normal+".pal");
		imageLoader.loadPartThree(base+".dat");
		sheets[font]=imageLoader.buildImage();

		// The alternate sheet comes from the same loader after loading only a second palette file;
		// without one, both entries share the normal sheet.
		if(alt!=null)
		{
			imageLoader.loadPartTwo(base+alt+".pal");
			altSheets[font]=imageLoader.buildImage();
		}
		else
		{
			altSheets[font]=sheets[font];
		}
		setFontImages(font, _charWidth, _lineHeight, _lineSpacing, sheets[font], altSheets[font]);
	 }

	private static void setFontImages(byte font, int _charWidth, int _lineHeight, int _lineSpacing, Image image, Image altImage) throws IOException
	{	
		sheets[font]=image;
		if	(altImage==null) 	altSheets[font]=sheets[font];
		else  altSheets[font]=altImage;
		
		fontCharWidths[font]=_charWidth;
		lineHeights[font]=_lineHeight;
		lineSpacings[font]=_lineSpacing;

		selectFont(font);
		// The stripes are built once, on the first font set up; if building fails the trace is
		// printed and stripe stays null, which makes drawTextWithBackground skip the background.
		if(smallStripe==null)
		{
			try
			{
				Image smallStripeDark = Image.createImage("/D2/ingame_bg_streep_small_d.png");
				Image smallStripeLight = Image.createImage("/D2/ingame_bg_streep_small_l.png");
				smallStripe = Image.createImage(GameCanvas.screenWidth, smallStripeDark.getHeight());
				boolean drawDark=true;
				// Tiles alternate dark and light images across the screen width, stepping by the
				// dark tile's width.
				for(int i=0;i<smallStripe.getWidth();i+=smallStripeDark.getWidth())
				{
					if(drawDark) smallStripe.getGraphics().drawImage(smallStripeDark, i,0, Graphics.LEFT|Graphics.TOP);
					else smallStripe.getGraphics().drawImage(smallStripeLight, i,0, Graphics.LEFT|Graphics.TOP);
					drawDark=!drawDark;
				}

				Image stripeDark = Image.createImage("/D2/ingame_bg_streep_d.png");
				Image stripeLight = Image.createImage("/D2/ingame_bg_streep_l.png");
				stripe = Image.createImage(GameCanvas.screenWidth, stripeDark.getHeight());
				drawDark=true;
				for(int i=0;i<stripe.getWidth();i+=stripeDark.getWidth())
				{
					if(drawDark) stripe.getGraphics().drawImage(stripeDark, i,0, Graphics.LEFT|Graphics.TOP);
					else stripe.getGraphics().drawImage(stripeLight, i,0, Graphics.LEFT|Graphics.TOP);
					drawDark=!drawDark;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
		private static String replaceSubstring(String str,String pattern,String replace)
	{
		int s = 0;
		int e = 0;
		String result = "";
		
		e = str.indexOf(pattern, s);
		
		// Each match is replaced and the search resumes after it; for example the text a,
		// backslash, n, b with a line feed as replacement becomes a, line feed, b.
		while(e < str.length() && e > -1)
		{
			result += str.substring(s,e);
			result += replace;
			
			s = e+pattern.length();
	
			e = str.indexOf(pattern, s);
		}
		
		result += str.substring(s);
		
		return result;
	}

	public static void selectFont(byte font)
	{

		normalImage=sheets[font];
		altImage=altSheets[font];
		charWidth=fontCharWidths[font];
		lineHeight=lineHeights[font];
		charWidths = charWidthTables[font];
		lineSpacing=lineSpacings[font];
	}

	public static String[] wrapLinesFont1(String text, int width)
	{
		selectFont((byte)1);
		return wrapLines(text, width);
	}

	public static int measureTextHeight(String text,int width)
	{
		return measureHeight((byte)0,text, width);
	}

	private static int measureHeight(byte font, String text, int width)
	{
		selectFont(font);
		String[] lines=wrapLines(text, width);
		// Height is the line count times lineHeight plus lineSpacing: three lines with 12 and 2
		// give 42.
		return lines.length*lineHeight+lines.length*lineSpacing;
	
	}

	public static void drawWrappedCentered(String text, int x, int y, int width, int color, Graphics g)
	{

		drawWrappedText((byte)0, text, x, y, width, color, g);
	}

	private static void drawWrappedText(byte font, String text, int x, int y, int width, int color, Graphics g)
	{
		selectFont(font);
		String[] lines=wrapLines(text, width);
		for(int i=0;i<lines.length;++i) 
		{
       		// Each line is centred on x by shifting left half its measured width, using the font
       		// just selected.
       		int currX=x-measureWidth(lines[i])/2;
			drawTextWithFont(font, lines[i], currX, y+i*(lineHeight+lineSpacing), color, g);
		}
	}



	/**
	 * The literal two-character sequence backslash-n is turned into a line feed first. temp is
	 * sized to the text length plus one, which bounds the number of lines.
	 */
	private static String[] wrapLines(String text, int width)
	{
		int spaceIndex=0, currWidth=0, currLine=0;
		String currWord, currText;
		currText=new String();
		currWord=new String();
		String testStr=replaceSubstring(text, "\\n", (char)0x0A+"");
		String[] temp=new String[testStr.length()+1];
		temp[0]=new String("");
		int curr=0;

		while(curr<testStr.length())
		{
			char ch;
			ch=testStr.charAt(curr);
			// Overflow is checked before the character at curr is handled; the current word is
			// dropped and scanning restarts after the last space, so that word is measured again
			// on the next line. While a line has no finished word it never breaks, so a single
			// long word runs past the width.
			if(currWidth>width && !currText.equals("") )
			{
				// end line, restart after the last space
				curr=spaceIndex+1;
				temp[currLine]=currText;
				currLine++;
				temp[currLine]=new String("");
				currWidth=0;
				currText="";
				currWord="";
				continue;
			}
			else if(ch==' ')
			{
				// A space moves the finished word into currText; the space itself then starts the
				// next word, because it falls through to the append below.
				currText+=currWord;
				spaceIndex=curr;
				currWord="";
			}
			

			if(ch==0x0A || ch==0x0D)
			{
				if(ch==0x0D)
				{
					// cr
					temp[currLine]=currText+currWord;
					currLine++;
					temp[currLine]=new String("");
					currWidth=0;
					currText="";
					currWord="";
				}
				else if(ch==0x0A)
				{
					// lf
					temp[currLine]=currText+currWord;
					// Moving spaceIndex past the line feed keeps a later overflow from restarting
					// before this break.
					spaceIndex=curr+1;
					currLine++;
					temp[currLine]=new String("");
					currWidth=0;
					currText="";
					currWord="";
				}
			}
			else
			{
				currWord+=ch;
				// Widths are measured one character at a time, so a backslash counts as zero and
				// the character after it is measured as a plain glyph.
				currWidth+=measureWidth(""+ch);
			}
			curr++;
		
	
		}
		temp[currLine]=currText+currWord;

		// we have a temp array to wich the lines are added, now we resize to the amount !!!
		currLine++;
		String[] finalArray=new String[currLine];
		for(int i=0; i<finalArray.length; ++i)
		{
			finalArray[i]=temp[i];
		}
		return finalArray;
	}

	public static void drawText(String text, int x, int y, int color, Graphics g)
	{
		drawTextWithFont((byte)0, text, x, y, color, g);
	}

	public static void drawTextAltFont(String text, int x, int y, int color, Graphics g)
	{
		drawTextWithFont((byte)1, text, x, y, color, g);
	}
	
	private static void drawTextWithFont(byte font, String text, int x, int y, int color, Graphics g)
	{
		selectFont(font);

		// Color 1 selects the normal sheet; any other value selects the alternate sheet.
		if(color==1)
		{
			drawGlyphs(normalImage, x, y, text, g);
		}
		else
		{
			drawGlyphs(altImage, x, y, text, g);
		}
	}

	public static void drawTextWithBackground(String text, int x, int y, Graphics g)
	{
		if(stripe!=null)
		{
			// The stripe spans from 5 pixels left of the text to 1 pixel past its end and is drawn
			// from the clip's corner; the text then uses the alternate sheet.
			g.setClip(x-5, y,measureWidth(text)+6, stripe.getHeight());
			g.drawImage(stripe, g.getClipX(), g.getClipY(),Graphics.LEFT|Graphics.TOP);
		}
		drawText(text, x, y, 2, g);
	}

	private static void drawGlyphs(Image image, int x, int y, String text, Graphics g)
	{
		int imgHeight=0;
		try
		{
			imgHeight=image.getHeight();
			// Number of glyph cells stacked in one sheet column.
			final int rows=imgHeight/lineHeight;


			int currX = x, currY = y;
			int length=text.length();
			
			int charIdx=0;
			int offsetX=0,offsetY=0;
			escapeState=0;
			for(int i=0;i<length;i++)
			{
				offsetX=0;
				offsetY=0;
				char ch = text.charAt(i);
				charIdx=0;
				// An escaped backslash draws the backslash glyph itself.
				if(ch=='\\' && escapeState==1)
				{
					charIdx=ch-32;
					escapeState=0;
				}
					else if(escapeState==1)
					{
						// Escaped symbols map to special glyph indices 97 to 106; any other
						// escaped character keeps index 0.
						switch(ch)
						{
							case '$':charIdx=98;break; 
							case '#':charIdx=97;offsetX=-charWidth/3;break;
							case '%':charIdx=99;offsetX=charWidth/3;break;
							case '=':charIdx=102;offsetX=0;break;
							case '*':
								charIdx=104;offsetX=-1;
								break;
							case '>':
								charIdx=103;
								break;
							case '<':
								charIdx=101;
								offsetX=charWidth/4;
								offsetY=lineHeight;
								break;
							case ';':
								charIdx=100;
								break;
							case '}':
								charIdx=105;
								break;
							case '~':
								charIdx=106;
								offsetX=0;
								break;
						}
						// For these marks the height depends on the next character: before A to Z
						// they sit a full lineHeight higher, before b to z two pixels less, and at
						// the end of the string lineHeight minus 1.
						if(charIdx==97||charIdx==98||charIdx==99||charIdx==27||charIdx==28||charIdx==100||charIdx==105||charIdx==104||charIdx==106)
						{
							if(ch==';')
							{
								offsetY=-(lineHeight/2-1);
								offsetX=charWidth/4;
							}
							else if(ch=='<') 	offsetY=lineHeight-1;
							else if(i<text.length()-1)
							{
								if(text.charAt(i+1)>'@'&&text.charAt(i+1)<'[') offsetY=lineHeight-0;
								else  if(text.charAt(i+1)>'a'&&text.charAt(i+1)<'{') offsetY=lineHeight-2;
							}	
							else
							{
								offsetY=lineHeight-1;
							}
							// Marks 97 to 99 sit one pixel higher again than the other marks above
							// these letters.
							if((charIdx==97||charIdx==98||charIdx==99) && i<text.length()-1)
							{
								if(text.charAt(i+1)>'@'&&text.charAt(i+1)<'[') offsetY=lineHeight+1;
								else  if(text.charAt(i+1)>'a'&&text.charAt(i+1)<'{') offsetY=lineHeight-1;
							}
						}
						else if(ch=='='||ch=='>')
						{
							// These two marks reset escapeState, so the switch below advances
							// currX after them; the other escaped marks leave it at 1, which skips
							// the advance and lets the next glyph share the cell.
							offsetY=lineHeight/2-5;
							escapeState=0;
						}
					}
					else
					{
						if(escapeState==0)
						{
							if(ch=='\\')
							{
								escapeState=1;
								continue; // discard the escape symbol and continue with the character after it
							}
						}

						charIdx=text.charAt(i)-32;
						
						// A negative offsetY lowers the glyph: with lineHeight 12 these letters
						// drop 4 pixels, or on font 0's alternate sheet 1 pixel, and 2 for y.
						if(charIdx==71||charIdx==74||charIdx==80||charIdx==81||charIdx==89)//gjpqy
						{
							offsetY=-(lineHeight/3);
							// Reference comparison that holds when font 0 is selected, since
							// selectFont copies altSheets[font] into altImage.
							if(altImage==altSheets[0])
							{
								offsetY+=3;
								if(charIdx==80)
								{
									offsetY+=0;
								}
								else if(charIdx==89)
								{
									offsetY+=-1;
								}
							}
						}
					}

					// The sheet skips one index from 65 on, so lowercase letters and the special
					// marks all move down one cell; measureWidth applies the same shift.
					if(charIdx>=65)
					{
						charIdx--;
					}		
				
				if(altImage==altSheets[0])
				{
					if(ch=='&')
					{
						offsetY=-3;
					}
					else if(ch=='!')
					{
						offsetY=-3;
					}
				}
				
				// The sheet is laid out in columns of rows = imageHeight/lineHeight glyphs, so
				// charIdx/rows picks the column and charIdx%rows the row; with rows=10 and charIdx
				// 33 the cell is column 3, row 3.
				int cellX=charIdx/rows*charWidth;
				int sheetY=currY-charIdx%rows*lineHeight;
				int sheetX=currX-cellX;
				
				// The clip limits drawing to one cell while the whole sheet is drawn shifted so
				// the wanted glyph lands in it; the offsets move clip and sheet together.
				g.setClip(currX-offsetX,currY-offsetY,charWidth,lineHeight);
				g.drawImage(image, sheetX-offsetX, sheetY-offsetY, Graphics.LEFT|Graphics.TOP);
				switch(escapeState)
				{
					// Advance is charWidth minus the glyph's table entry, read at the shifted
					// index.
					case 0:currX+=charWidth-charWidths[charIdx];break;
					case 1:escapeState=0;break;
				}
			}
			g.setClip(0,0,clipWidth,clipHeight);
		}
		catch(Exception e)
		{
			// Any failure, such as an index beyond the width table, prints the trace and still
			// restores the clip.
			e.printStackTrace();
			g.setClip(0,0,clipWidth,clipHeight);
		}
	}
	public static int measureWidth(String text)
	{
		int width=0;
		int length=text.length();
		escapeState=0;
		for(int i=0;i<length;i++)
		{	
			// Mirrors drawGlyphs: a backslash and an escaped listed symbol add nothing, while an
			// escaped backslash is measured as a backslash glyph.
			if(text.charAt(i)=='\\' && escapeState==1)
			{	
				escapeState=0;
			}
			else if
			(
				(
					text.charAt(i)=='#'||
					text.charAt(i)=='*' ||
					text.charAt(i)=='%' ||
					text.charAt(i)=='}' ||
					text.charAt(i)=='~' ||
					text.charAt(i)=='$'||
					text.charAt(i)==';'||
					text.charAt(i)=='<' ||
					text.charAt(i)=='=' ||
					text.charAt(i)=='>'  
				)
				&&escapeState==1
			)
			{
				escapeState=0;
				continue;
			}
			else if(text.charAt(i)=='\\')
			{
				escapeState=1;
				continue;
			}
			else escapeState=0;
			
			// Characters from a upwards use the index shifted down by one, matching the sheet
			// layout.
			if(text.charAt(i)>='a')width+=charWidth-charWidths[text.charAt(i)-32-1];
			else width+=charWidth-charWidths[text.charAt(i)-32];
		}
		return width;
	}

	public static String getString(int index)
	{
		// Reads the table filled by loadLanguage; an index past its end gives an empty string.
		if(index >= strings.length)
		{
			return "";
		}
		return strings[index];
	}

	public static String lookupString(String key)
	{
		// Returns an empty string without a key table, the string at the matching key's index, or
		// the key itself when none matches.
		if(sourceKeys==null) 	return "";

		for(int i=0; i<sourceKeys.length; ++i)
		{ 
			if(key.equals(sourceKeys[i])) 	return strings[i];
		}
		return key;
	}



	public static void drawTextAtDefault(String text, Graphics g)
	{
		byte icon;
		// A title that is one of the listed language strings is drawn as a single icon cell
		// instead of as text.
		if((icon=findIconCode(text))!=-1)
		{
		     	drawIcon((byte)0,icon, GameCanvas.textX, GameCanvas.textY, 2, g);
		}
		else
		{
			drawTextWithBackground(text, GameCanvas.textX, GameCanvas.textY, g);
		}
	}

	public static void drawTextRightAligned(String text, Graphics g)
	{

		byte icon;
		if((icon=findIconCode(text))!=-1)
		{
			// The icon's right edge sits textX from the screen's right edge, one cell wide.
			drawIcon((byte)0,icon, (GameCanvas.screenWidth-GameCanvas.textX-charWidth), GameCanvas.textY, 2, g);
		}
		else
		{
			int width=measureWidth(text);

			drawTextWithBackground(text, (GameCanvas.screenWidth-GameCanvas.textX-width), GameCanvas.textY, g);
		}
	}

	public static byte findIconCode(String title)
	{
		int icon=-1;
		// == compares references, so only the String objects returned by getString match, not
		// equal copies; no match leaves -1.
		if		 (title==getString(19)) 	 			icon=97;
		else if(title==getString(21)) 	 		 	icon=97;
		else if(title==getString(20))		icon=111;
		else if(title==getString(17)) 	 			icon=97;
		else if(title==getString(76)) 				icon=97;
		else if(title==getString(77))		icon=111;
		else if(title==getString(82))			icon=83;
		else if(title==getString(81)) 				icon=69;
		else if(title==getString(83)) 		icon=55;
		else if(title==getString(84)) 					icon=97;


		return (byte)icon;
	}

	public static void drawIcon(byte font,byte icon, int x, int y, int color, Graphics g)
	{
		selectFont(font);
		Image img;
		if(color==2)	img=altImage;
		else img=normalImage;

		// the icon sheet holds 14 glyphs per row
		int row=icon/14;
		// Icon 97, for example, lands on row 6, column 13.
		int column=icon%14;
		
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		g.setClip(x,y,charWidth,lineHeight);
		g.drawImage(img, x-column*charWidth, y-row*lineHeight, Graphics.LEFT|Graphics.TOP);
		// Leaves the clip at the full screen for later drawing.
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	}
	
	public static void loadLanguage(String languageFile) throws Exception
	{
		Class tempClass = Class.forName("TextRenderer") ;
		InputStream is = tempClass.getResourceAsStream(languageFile);
		DataInputStream dis = new DataInputStream(is) ;
		//read language id (unused)
		Integer.parseInt(readLine(dis));
		// Exactly 120 entries are read; once the stream ends, readLine returns an empty string for
		// each remaining entry.
		strings = new String[120];
		for(int i = 0; i < strings.length; ++i){
			try{
				strings[i] = readLine(dis);
			}catch(Exception e){
				System.out.println("Read Language Data Exception: " + e.toString());
			}
		}
		dis.close();
	}
	
	private static String readLine(DataInputStream dis){
		char c = '\n';
		String s = "";
		while(true){
			try{
				// Each byte becomes one char, so multibyte encodings are not decoded; a read
				// failure, including end of stream, is treated as a line end.
				c = (char)dis.readByte();
			}catch(Exception e){
				System.out.println("err: " + e.toString());
				c = '\n';
			}
			if(c == '\n') break;
			s += c;
		}
		// trim also drops a carriage return left by CRLF line endings.
		return s.trim();
	}


}
