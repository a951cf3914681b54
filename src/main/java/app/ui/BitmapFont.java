/*
 * Loads a bitmap font from a byte array: a few signed-byte metrics, a count, then a table mapping
 * each character to a sequence id, with the remaining bytes handed to AnimatedSprite. After
 * loading, the table is sorted by character so findGlyph can binary search it, and every drawing
 * and measuring method resolves characters through that search, with a space handled as a fixed
 * advance. Text is drawn glyph by glyph, moving the pen by each frame width plus spacing. wrapText
 * splits text into {first index, last index, pixel width} triples that the boxed and scrolling
 * renderers consume, and wavePhase and scrollTime are shared state those renderers read.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	
	/**
	 * Parallel arrays: entry i maps a character to its sprite sequence id, and both are always
	 * reordered together.
	 */
	private char[] glyphChars;
	private short[] glyphIds;
	public AnimatedSprite glyphs;

  /**
   * Metrics are read with readByte, so each lies in -128..127.
   */
  public int height;
	
	public int descent;
	
	/* extra spacing between characters */
	public  int spacing;
	
	/* width of a blank space character.	*/
  public  int spaceWidth;

	
	/* Current angle in the sine wave wobble effect.*/
	public int wavePhase=0;
	
	/* Used for scroll effect */
	public int scrollTime=0;

	public static  BitmapFont load(byte[] data)
	{
    return parseFont(data);
	}
	
 private static  BitmapFont parseFont(byte[] data)
	{
		// Counts the bytes consumed so the sprite data can be read from the first byte after the
		// table; for example 10 glyphs give 5 + 4 + 10*4 = 49.
		int pos = 0;
		int i=0;

		BitmapFont font=new BitmapFont();
		try 
		{
      ByteArrayInputStream inputStream=new ByteArrayInputStream(data);
      DataInputStream input =new DataInputStream(inputStream);
	
			/* Skip the header byte */
			input.readByte();
      pos+=1;
			
			/* Read in the font settings */
			 
			font.height=input.readByte();
      pos+=1;

			
			font.descent=input.readByte();
      pos+=1;

			
			font.spacing=input.readByte();
      pos+=1;

			
			font.spaceWidth=input.readByte();
      pos+=1;

			/* Read in the no. of characters */
			int length=input.readInt();
      pos+=4;

			font.glyphChars=new char[length];
			font.glyphIds=new short[length];
			
			for(i=0;i<length;i++)
			{
        font.glyphChars[i]=input.readChar();
        pos+=2;

				font.glyphIds[i]=input.readShort();
        pos+=2;

			}
			
			// The sprite is built from the same buffer, starting at offset pos.
			font.glyphs=new AnimatedSprite(data,pos);
			
			/* Finally, prepare the font so binary searching will work... */
			font.sortGlyphs();
		} 
		catch (Exception e) 
		{
			// Any read failure is only printed; the partly filled font is still returned, with
			// unread fields left at their defaults.
			e.printStackTrace();
		}
		
		return font;
	}
	
	 private void sortGlyphs()
	{
		quickSort(0,	(glyphChars.length-1));
	}
	
	 /**
	  * Partitions around the middle character and swaps chars and ids in step, so each character
	  * keeps its own id; duplicates end up adjacent and findGlyph returns whichever it reaches
	  * first.
	  */
	 private void quickSort(int l,int	r)
	{				
		int	i=l;
		int	j=r;
		char	v=glyphChars[(l+r)/2];
	
		do
		{
			while((glyphChars[i]<v)&&(i<r))	
      {
          i++;
      }
			while((v<glyphChars[j])&&(j>l))	
      {
          j--;
      }
			if(i<=j)
			{	
				char cy=glyphChars[i];
				glyphChars[i]=glyphChars[j];
				glyphChars[j]=cy;

				short cz=glyphIds[i];
				glyphIds[i]=glyphIds[j];
				glyphIds[j]=cz;

				i++;
				j--;
			}
		}while(i<=j);
		if(l<j)	
    {  	
        quickSort(l,j);
    }
		if(i<r)
    {	  
        quickSort(i,r);
    }
	}
	
	 public final void setColor(int color)
	{
		glyphs.setPalette( color);
	}
	
	 public final boolean drawBoxed(Graphics g,String text,int x,int y,int width,int height,int align,byte scroll)
	{
		return drawBoxed(g,text.toCharArray(),x,y,width,height,align,scroll);
	}
	
	 public final boolean drawBoxed(Graphics g,char[] text,int x,int y,int width,int height,int align,byte scroll)
	{
		// Text is first wrapped to the box width; the result says whether the scroll animation has
		// finished.
		return drawRingLines(g,text,x,y,width,height,align,wrapText(text,width),scroll);
	}
	
	 public final int drawAligned(Graphics g,String text,int x,int y,int align)
	{
		return drawAligned(g,text.toCharArray(),x,y,align);
	}
	
	/*
	 * Draws text aligned with the given anchor point and returns its width.
	 */
	 public final int drawAligned(Graphics g,char[] text,int x,int y,int align)
	{
		// w stays 0 for left alignment, and also when the measured width is 0; both cases take the
		// accumulating branch below.
		int w=0;
		int i=0;
		
		// TOP shifts down by height, BOTTOM up by descent, VCENTER down by half the height; RIGHT
		// right-aligns and HCENTER centers horizontally.
		if((align&Graphics.TOP)!=0)	
    {
        y+= height;
    }
		else
		if((align&Graphics.BOTTOM)!=0)	
    {
        y-= descent;
    }
		else
		if((align&Graphics.VCENTER)!=0)	
    {
        y+=((height+ 0)/ 2);
    }
		
		if((align&Graphics.RIGHT)!=0)
		{
			w=measureText(text);
			x-=w;
		}
		else
		if((align&Graphics.HCENTER)!=0)
		{
			w=measureText(text);
			x-=(w/2);
		}
		
			/* Left-aligned text: width is accumulated while drawing. */		
		if(w==0)
		{
			for(i=0;i<text.length;i++)	
      {	    
          // The pen position is x + w, so w ends as the drawn width including trailing spacing.
          w+=(drawGlyph(g,text[i],x + w, y)+spacing);
      }
		}
		/* Right or centered text: width already measured. */
		else
		{
			for(i=0;i<text.length;i++)	
      {    
          // Here x itself advances, and the returned w is the measured width, which has no
          // trailing spacing.
          x+=(drawGlyph(g,text[i],x, y)+spacing);
      }
		}
		return w;
	}
	
	/* Draw labels and values, centeres at xTotal, with horizontal spacing.*/
	 public final void drawCenteredPairs(Graphics g,String[] names,int y1,String[] values,int y2,
			int spacing,int xTotal)
	{
		// The parameter spacing first holds the total width to fill, not the field, and is then
		// reused as the gap.
		int i=0,x=0;
		int lw=0;
		
		for(i=0;i<names.length;i++)
    {
        // Only the first character of each name is measured, both here and when laying out each
        // slot.
        lw+=charAdvance(names[i].charAt(0));
    }
    
		
		// At least two names are needed, because the gap divides by names.length-1. For example, a
		// total of 100 and three names whose first characters are 10 wide give gaps of (100-30)/2
		// = 35, so lw becomes 100 and x starts at xTotal-50.
		spacing=(spacing -lw)/(names.length-1);
		
		lw=((names.length-1)*spacing);
		
		for(i=0;i<names.length;i++)
    {
        lw+=charAdvance(names[i].charAt(0));
    }
    
    
		x=xTotal-(lw/2);
		
		y1+=(height/2);
		y2+=(height/2);

//		Temp color
    int slot =1;
    // The palette is saved so it can be restored after all pairs are drawn.
    int prev=glyphs.currentPalette;


//		Draw labels and values (top, horizontally centered).
		for(i=0;i<names.length;i++)
		{

      // Each pair is centered horizontally on its label slot, with the top edge at y.
      drawAligned(g,names[i].toCharArray(),x+(charAdvance(names[i].charAt(0))>>1),y1,Graphics.HCENTER | Graphics.TOP);
			// The value is centred on the same slot centre as its label, on the second row.
			drawAligned(g,values[i].toCharArray(),x+(charAdvance(names[i].charAt(0))>>1),y2,Graphics.HCENTER | Graphics.TOP);
			x+=charAdvance(names[i].charAt(0))+spacing;
		}

//		Restore color
    setColor(prev);

	}
	
	 public final void drawCentered(Graphics g,char[] text,int x,int y)
	{
		int i=0;
		// The height sums the glyph heights, with spaces counting 1 and missing glyphs 0, so the
		// one-pixel gaps added in the loop are left out when centring on y.
		int h=measureInk(text);
		
		/* Vertically Center */
		y-=(h>>1);
		
		for(i=0;i<text.length;i++)
		{
			// Each glyph is centred on x and stacked downward, 1 pixel below the previous glyph.
			h=drawGlyphCentered(g,text[i],x,y);
			y+=1;
			y+=h;
		}
	}
	
	/*
	 * Draws text in a sine wave.
	 */
	 public final int drawWavy(Graphics g,char[] text,int x,int y,int align)
	{
		int w=0;
		int i=0;
		final int WAVE_WIDTH=5;
		final int WAVE_STEP=4;
		
		if((align&Graphics.TOP)!=0)	
    {
        y+= height;
    }
		else
		if((align&Graphics.BOTTOM)!=0)	
    {
        y-= descent;
    }
		else
		if((align&Graphics.VCENTER)!=0)	
    {
        y+=((height+ 0)/ 2);
    }
		
		if((align&Graphics.RIGHT)!=0)
		{
			w=measureText(text);
			x-=w;
		}
		else
		if((align&Graphics.HCENTER)!=0)
		{
			w=measureText(text);
			x-=(w/2);
		}
		
			/* Left-aligned text: drawn without the wave. */		
		if(w==0)
		{
			for(i=0;i<text.length;i++)	
      {	
          w+=(drawGlyph(g,text[i],x + w, y)+spacing);
      }
		}
		/* Right or centered text: drawn along the wave. */
		else
		{
			for(i=0;i<text.length;i++)
			{
		
				// wavePhase persists across calls, so each frame continues the wave where the last
				// one stopped.
				wavePhase+=WAVE_STEP;
				
				// The vertical offset is the lookup value times 5, shifted right by 10; a lookup
				// of 1024 gives 5 pixels.
				x+=(drawGlyph(g,text[i],x,(y+(int)((GameMath.sineLookup(wavePhase)*WAVE_WIDTH)>>10)))+spacing);
			}
		}
		return w;
	}
	
	 public final boolean drawScrollingLines(Graphics g,char[] text,
			short[][] lineOffsets,
			int x,int y,int width,int align,
			int startLine,int maxLines, byte scrollType)
	{
		boolean end = false; // indicates when end of scrolling text has been reached
		int i=0;
		int lineX = 0;
		int tWidth=0;
		final int wSin=128,step=10;
		int angle=wavePhase;
		int endReached = -1;
		int xStart=x;
		
		int maxw = -1;
		
		// maxLines becomes an exclusive end index, clamped to the number of lines.
		maxLines+=startLine;


		if(maxLines>lineOffsets.length)	
    {
        maxLines=lineOffsets.length;
    }
		
		y+=height;
		
		if((align&Graphics.RIGHT)!=0)
		{
			x+=width;
		}
		else
		if((align&Graphics.HCENTER)!=0)
    {
        x+=(width/2);
    }	
		
		lineX = x;
		
		for(i=startLine;i<maxLines;i++)
		{					
			// angle starts at wavePhase and drops by 10 per line, so each line trails the one
			// above it.
			angle-=step;
			
			if(scrollType==1)
      {
          // Type 1 clamps the angle to 0..90 and type 0 clamps it to 270..360, shifting the line
          // left by the lookup times 128, shifted right by 10.
          lineX = (int)(x-(GameMath.sineLookup(angle<0?0:(angle>90?90:angle))*wSin>>10));
      }
			else
			if(scrollType==0)
      {
          lineX = (int)(x-(GameMath.sineLookup(angle>360?360:(angle<270?270:angle))*wSin>>10));
      }
			
      /* Last line is handled separately in reader style 5 */
      if(i == lineOffsets.length-1 && ReaderScreen.style == 5)
      {
          tWidth = 89+lineOffsets[i][2];
    
          if(scrollType==2)
          {
            // The line slides left from x 128 by tWidth over each 500 units of scrollTime;
            // scrollTime 250 with tWidth 189 gives 128-94 = 34.
            lineX = 128-((scrollTime%500) * tWidth/500);
            
            maxw = drawLine(g,text,lineX,y,Graphics.LEFT | Graphics.TOP,lineOffsets[i]);
          }
          else
          {
            tWidth = 89+lineOffsets[i][2];
            // Combines the sine offset with the same time-based slide as the scrollType 2 case.
            lineX = 128-(int)((GameMath.sineLookup(angle<0?0:(angle>90?90:angle))*tWidth)>>10);
            lineX-=((scrollTime%500) * tWidth/500);
            maxw = drawLine(g,text,lineX,y,Graphics.LEFT | Graphics.TOP,lineOffsets[i]);
          }
      }
      else
      {
        // Lines of zero width are skipped, and endReached then keeps the previous line's value.
        if(lineOffsets[i][2]!=0)         
        endReached = drawLine(g,text,lineX,y,align,lineOffsets[i]);
      }



			// maxw tracks the rightmost pen position reached by any drawn line.
			if(endReached>maxw)
				maxw = endReached;
			
			y+=descent+height;
		}
		
		// Type 1 ends once every line's right edge is left of the starting x; other types end when
		// the last line's angle reaches 360.
		if(scrollType == 1)
			end = (maxw < xStart);
		else if ( angle >=360) 
			end = true;
		
		return end;
	}

	 private boolean drawRingLines(Graphics g,char[] text,int x,int y,int width,int height,int align,
			short[][] lineOffsets, byte scrollType)
	{
		boolean end = false; // indicates when end of scrolling text has been reached
    // The number of lines that fit is the box height divided by the font height, capped below at
    // the number of wrapped lines.
    int visibleLines=(height/this.height);
		int i=0;
		int lineX = 0;
		final int wSin=128,step=10;
		int angle=wavePhase;
		int endReached = -1, tWidth = 0;
		
		int maxw = -1;

		int xtemp=x;

		if( lineOffsets.length < visibleLines)	
    {
        visibleLines=lineOffsets.length;
    }
		
		// A single line takes only the font height; more lines take height plus descent each, so
		// height 10, descent 2 and three lines give 36.
		int linesHeight=visibleLines*(visibleLines==1?this.height:(this.height+descent));

		if((align&Graphics.BOTTOM)!=0)	
    {
        y-=linesHeight;
    }
		else if((align&Graphics.VCENTER)!=0)	
    {
        y+=this.height+((height-linesHeight)>>1);
    }
		else						
    {
        y+=this.height;
    }

		if((align&Graphics.RIGHT)!=0)
		{
			x+=width;
		}
		else
		if((align&Graphics.HCENTER)!=0)
			x+=(width/2);
		
		lineX = x;
		
		for(i=0;i<visibleLines;i++)
		{					
			
				if(scrollType==0)
				{
					angle-=step;
					// For type 0 the lookup result is kept in tWidth, and its final value decides
					// the end test below.
					tWidth = (int)GameMath.sineLookup(angle>360?(360):(angle));
					lineX = x-((tWidth*128)>>10);
				}				
				else if(scrollType==1)
				{
					angle-=step;
					lineX = (int)(x-(GameMath.sineLookup(angle<0?0:angle)*wSin>>10));
				}

				if(lineOffsets[i][2]!=0)
				{
					// A line is drawn only while its angle is below 90 or above 240.
					if (angle<90||angle>240)
						endReached = drawLine(g,text,lineX,y,align,lineOffsets[i]);
				}
                        
                       if(endReached>maxw)
                                maxw = endReached;
			
			y+=descent+(this.height);
		}
		
		// Type 0 ends when the last line's lookup is 0; other types end when no line reached past
		// the starting x.
		if(scrollType==0)
		{
	
			if(tWidth == 0)
				end = true;
		}
		else if ( maxw <= xtemp)
			end = true;
		
		return (end);
	}
	
	 /**
	  * Draws text[lineOffsets[0]] through text[lineOffsets[1]] inclusive, shifted left by the
	  * stored width for RIGHT or half of it for HCENTER, and returns the pen x after the last
	  * glyph.
	  */
	 private int drawLine(Graphics g,char[] text,int x,int y,int align,short[] lineOffsets)
	{
		int i=0;
		int lx=x;
		
		if((align&Graphics.RIGHT)!=0)
			lx-=lineOffsets[2];
		else
		if((align&Graphics.HCENTER)!=0)
			lx-=(lineOffsets[2]/2);
		
		for(i=lineOffsets[0];i<(lineOffsets[1]+1);i++)	
    {
        lx+=(drawGlyph(g,text[i],lx, y)+spacing);
    }
		
		return lx;
	}
	
	 /**
	  * Returns the pen advance: spaceWidth for a space, 0 for a character with no glyph, otherwise
	  * the glyph's frame width.
	  */
	 private int drawGlyph(Graphics g,char c,int x,int y)
	{
		int glyphIndex=0;
		
		if(c==' ')	
    {
        /* Non printing so just advance the pen */
        return spaceWidth;
    }
		else
		{		
			if((glyphIndex = findGlyph(c,0,(glyphChars.length-1)))==-1)
      {
          return 0;
      }
			glyphs.drawSequence(g,glyphIds[glyphIndex],x,y,(byte)0);
			return glyphs.getFrameWidth(glyphIds[glyphIndex]);
		}
	}
	
	 private int drawGlyphCentered(Graphics g,char c,int x,int y)
	{
		int glyphIndex=0;

		if((glyphIndex = findGlyph(c,0,(glyphChars.length-1)))==-1)
    {
        return 0;
    }
		glyphs.drawSequence(g,glyphIds[glyphIndex],x-(glyphs.getFrameWidth(glyphIds[glyphIndex])>>1),y,(byte)0);
		// The frame height is returned so the caller can stack glyphs vertically.
		return glyphs.getFrameHeight(glyphIds[glyphIndex]);
	}
	
	 public final short[][] wrapText(char[] text,int width)
	{
		// pos is a char, so indices run from 0 to 65535.
		char pos=0;

		Vector vLines=new Vector();
		short[] line=new short[3];
		short[][] wrapped=null;
		
		line[0]=0;
		line[1]=0;
		line[2]=0;
		
		while(pos < text.length)
		{
			/* Get the next word and it's width */
			int word_w=0;
			// Scans one word up to a space or newline, adding each character's advance plus
			// spacing.
			while(pos < text.length)			
			{
				char cmp=text[pos];
				if((cmp=='\n')||(cmp==' '))	
        {
            break;
        }
				word_w += (charAdvance(text[pos])+spacing);
				pos++;
			}
		
			/* Is it the first word on the line? */
			if(line[2]==0) 
			{
				// line[1] is the inclusive index of the word's last character.
				line[1]=(short)(pos-1);
				line[2]+=word_w;
			}
			/* word + a preceding space will fit on the current
			 * line?
			 */
			else if((line[2]+spaceWidth+spacing+word_w)<width) 
			{
				line[1]=(short)(pos-1);
				line[2]+=(word_w+spaceWidth+spacing);
			}
			/* Line break needed! */
			else 
			{
				vLines.addElement(line);
				line=new short[3];
				// The new line starts two past the previous line's last character, which skips one
				// separator.
				line[0]=(short)(((short[])vLines.elementAt(vLines.size()-1))[1]+2);
				line[1]=(short)(pos-1);
				line[2]=(short)word_w;
			}
			/* Hard line break? */
			if((pos < text.length)&&(text[pos]=='\n'))
			{
				vLines.addElement(line);
				line=new short[3];
				// After a hard break the next line starts just after the newline, with zero width.
				line[0]=(short)(pos+1);
				line[1]=(short)(pos+1);
				line[2]=0;
			}	
			/* Skip the separator */
			pos++;
		}
		
		/* Enforce bounds */
		if(line[0]>(text.length-1))	
    {
        line[0]=(short)(text.length-1);
    }
		if(line[1]>(text.length-1))	
    {
        line[1]=(short)(text.length-1);
    }
		if(line[0]<0)						
    {
        line[0]=0;
    }
		if(line[1]<0)						
    {
        line[1]=0;
    }
		
		/* Last line of text */
		vLines.addElement(line);

		/* Copy lines into an array and free the vector! */		
		wrapped=new short[vLines.size()][];
		
		for(int i=0;i<vLines.size();i++)
		{		
			short[] sFrom=(short[])vLines.elementAt(i);	
			short[] sTo=wrapped[i]=new short[3];

			sTo[0]=sFrom[0];
			sTo[1]=sFrom[1];
			
      // Each character added its own spacing, so the trailing one is removed; "ab" with widths 5
      // and 6 and spacing 1 stores 12 rather than 13.
      sTo[2]=(short)(sFrom[2]>=spacing?(sFrom[2]-spacing):0);
		}
		
		return wrapped;
	}
	
	/**
	 * Get the text width of a given string using this font.
	 */
	 public final int measureText(char[] text)
	{		
		// Empty text measures 0; otherwise the first character adds no spacing, which matches the
		// trimmed widths from wrapText.
		if(text.length<1) 
    {
        return 0;
    }
		
		int i=0;
		int w=0;
		
		w+=charAdvance(text[i]);
		
		for(i=1;i<text.length;i++)
    {
        w+=(charAdvance(text[i])+spacing);
    }
		
		return w;
	}
	
	 private int measureInk(char[] text)
	{
		int w=0;
		
		w+=charInk(text[0]);
		
		for(int i=1;i<text.length;i++)	
    {
        w+=(charInk(text[i])+0);
    }
		
		return w;
	}
	
	 private int charAdvance(char c)
	{
		int glyphIndex=0;
		
		/* Non-printing chars have fixed advances */
		if(c==' ')
    {
        return spaceWidth;
    }
		
		/* Find glyph and return its advance width */
		if((glyphIndex = findGlyph(c,0,(glyphChars.length-1)))<0)
    {
        return 0;
    }
		return glyphs.getFrameWidth(glyphIds[glyphIndex]);
	}
	
	 /**
	  * Spaces count as 1 pixel high, characters with no glyph count 0, and others count their
	  * frame height.
	  */
	 private int charInk(char c)
	{
		int h=0,glyphIndex=0;
		
		h=1;	/* Bounding box always 1 pixel high */
		
		/* Non-printing chars have a fixed height */
		if(c==' ')	
    {
        return h;
    }
		
		/* Find glyph and return its height */
		if((glyphIndex = findGlyph(c,0,(glyphChars.length-1)))<0)
    {
        return 0;
    }
		return glyphs.getFrameHeight(glyphIds[glyphIndex]);
	}
	
 /**
  * Recursive binary search over the sorted glyphChars within inclusive bounds l..r; it returns the
  * index, or -1 when the range empties.
  */
 private int findGlyph(char ch,int l,int r)
	{
        if(r<l)
        {
            return -1;
        }
        int m=(l+r)/2;
        
        if(glyphChars[m]==ch)
        {
            return m;
        }
        else
        {
          if(ch<glyphChars[m])
          {
              return findGlyph(ch,l,m-1);
          }
          else
          {
              return findGlyph(ch,m+1,r);
          }
        }
	}
}
