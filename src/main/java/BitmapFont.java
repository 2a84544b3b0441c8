/*
 * Draws text from one horizontal strip image of glyphs, using a table of each glyph's x offset in
 * the strip, indexed by character code minus 32. The constructor loads the image and then the
 * table. drawText shows one glyph at a time through a clip, and measureWidth sums the same widths
 * so drawCentered can centre a line. layoutText centres a block of '|'-separated lines in the game
 * screen's panel.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont 
{

	public static int guard14 = 28375;
	public static int guard15 = 44878;
	public static int guard16 = 7145;
	public static int guard17 = 31437;

public TeamUpMidlet midlet;
public int lineHeight;
public int spacing = 3;
/**
 * X position of each glyph in the strip, for codes 32 upward; a glyph's width is the next offset
 * minus its own.
 */
public short[] glyphOffsets;
/** The font image */
public Image fontImage;

public BitmapFont(TeamUpMidlet midlet)
{
	this.midlet = midlet;

	try {
		fontImage = Image.createImage("/ffont.png");
	} catch (IOException e) {
		e.printStackTrace();
	}   

	loadOffsets();

	if (fontImage != null) {
		// If the image failed to load, lineHeight stays 0.
		lineHeight = fontImage.getHeight();
	}
}

/** Loads the bitmap font's character offsets from the data file "/font_offsets" */
private void loadOffsets()
{
    if( guard15 != SplashCanvas.checksums[15] ) return;
    try {
        DataInputStream dis = new DataInputStream( Class.forName("BitmapFont").getResourceAsStream("/font_offsets") );
        // The file starts with the entry count, followed by that many big-endian shorts.
        glyphOffsets = new short[ dis.readShort() ];
        for(int i = 0; i < glyphOffsets.length; i++){
            glyphOffsets[i] = dis.readShort(); // read the offset
        }
        dis.close();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

/** Draws a string; '|' starts a new line. Returns the y below the last line. */
public final int drawText(Graphics graphics, String str, int x, int y, int type)
{
        if( guard15 != SplashCanvas.checksums[15] ) return 0;
	if (graphics == null || fontImage == null) { 
		return 0; 
	}

        int cx;
        int cy;
        int cw;
        int ch;
        int clipX;
        int clipY;
	int c;
        int o = 0;
	int pos = 0;
        int w = 0;
	cx = x;
	// The strip is drawn shifted up by type whole line heights, so type selects a vertical band of
	// the image.
	int rowY = type * lineHeight;
	while (pos < str.length()) {						
		cy = y;
		c = str.charAt(pos++);               
		if (c == '|') {						            
			y += (lineHeight + spacing);							  
			cx = x;                                              
                        continue; 
                }
                c -= 32;
                                                                 
		if(c<0 || c>=glyphOffsets.length) {		
                        // Codes outside the table are not drawn; the pen only moves on by
                        // glyphOffsets[0].
                        cx += glyphOffsets[0]; // advance for characters outside the font
			continue;
		} else if (c<glyphOffsets.length-1) {		
			o = glyphOffsets[c];
			// With offsets {0, 4, 9} and a 15-pixel-wide image, code 33 gives o 4 and w 5, and
			// code 34, the last entry, gives o 9 and w 15 - 9 = 6.
			w = glyphOffsets[c+1] - o;						
		} else if (c==glyphOffsets.length-1) {		
			// The last glyph runs to the right edge of the strip.
			o = glyphOffsets[c];
			w = fontImage.getWidth() - o;			
		}
             
		// store existing clip
		clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                cw = graphics.getClipWidth();
                // The clip is saved here and restored after drawing, so each glyph's narrow clip
                // does not limit later drawing by the caller.
                ch = graphics.getClipHeight();
                // clip to character width
                graphics.setClip(cx, cy, w, lineHeight);                                   
                // draw font image offset by the character offset
                graphics.drawImage(fontImage, cx-o, cy-rowY, 0);
                // restore original clip
                graphics.setClip(clipX, clipY, cw, ch);
                // One blank pixel column separates glyphs, and measureWidth adds the same 1.
                cx += (w + 1);

	}
	// The result is one line step below the last line drawn.
	return y + lineHeight + spacing;	
}

public final void drawCentered(Graphics g, String text, int x, int y, int type)
{
    if( guard16 != SplashCanvas.checksums[16] ) return;
	if (g == null) { return; }
	// Halving the measured width puts the line's middle at x, so a width of 21 starts the text at
	// x - 10.
	drawText(g, text, x - (measureWidth(text) >> 1), y, type);
}
    
public final int measureWidth(String str)
{
        if( guard15 != SplashCanvas.checksums[15] ) return 0;
        int length = str.length();
	if(str != null)
	{
                int width = 0;
		// Measures the string as a single line: '|' counts as an ordinary character, and codes
		// below 32 add nothing.
		for(int i = 0; i < length; i++) 
                {
			// Widths follow drawText: characters past the table advance by glyphOffsets[0].
			if(str.charAt(i)-32 >= glyphOffsets.length)
                        {
                            width += glyphOffsets[0];
                        }
			else if(str.charAt(i)-32 >= 0) 
                        {
                            // charAt(i)-31 is the next glyph's index, and the last glyph ends at
                            // the image width, so with the table above code 34 adds 15 - 9 + 1 =
                            // 7.
                            width += ((str.charAt(i)-31 < glyphOffsets.length ? glyphOffsets[str.charAt(i)-31] : fontImage.getWidth()) - glyphOffsets[str.charAt(i)-32] + 1);
                        }
		}
		return width;
	}
	throw new NullPointerException("String can't be null");
}

public final int[] layoutText(Graphics graphics, String str, int x, int y, int type)
{
    if( guard16 != SplashCanvas.checksums[16] ) return null;
	int lines = 1;
	int top;
	
	for(int i=0; i<str.length(); i++)
	{
		// The line count starts at 1, and each '|' adds one more line.
		if( str.charAt(i) == '|' ) lines++;
	}
			
	// Centres the lines in panelHeight below textY: panelHeight 100, 2 lines, lineHeight 12 and
	// spacing 3 give (100 - 30) / 2 = 35.
	top = ((midlet.gameScreen.panelHeight-(lines*(lineHeight+spacing)))/2)+midlet.gameScreen.textY;
                    
	// Returns the top used together with the y that drawText reports below the last line.
	return new int[] { top, drawText(graphics, str, x, top, type) };
}
}
