package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * TextWrapper is an Enumeration that knows how to lay out text to fit
 * a specified width for a given font.
 */
public final class TextWrapper implements Enumeration
{
	private Font font;
	private String text;
	private int maxWidth;
	/**
	 * cursor marks the end of the next line and lineStart its start; elements remain while cursor
	 * is short of the text end.
	 */
	private int cursor = 0;
	private int textLength;
	private int lineStart = 0;

	public TextWrapper( Font font, String text, int maxWidth )
	{
		this.font = font;
		this.text = text;
		this.maxWidth = maxWidth;
		// A null text fails here, at construction.
		this.textLength = text.length();
	}

	public final boolean hasMoreElements()
	{
		if( (cursor < textLength)) return true;
		else return false;
	}

	public final Object nextElement()
		throws NoSuchElementException
	{
		try
		{
			int lineBreak    = findLineEnd();
			String nextLine  = text.substring(lineStart, lineBreak);
			lineStart        = lineBreak;

			// One space or newline at the break belongs to neither line; any further ones begin
			// the next line.
			if(text.length() > lineStart
				&& (text.charAt(lineStart) == ' ' || text.charAt(lineStart) == '\n'))
			{
				cursor += 1;
				lineStart += 1;
			}

			return nextLine;
		}
		catch( IndexOutOfBoundsException e )
		{
			throw new NoSuchElementException(e.getMessage());
		}
		catch( Exception e )
		{
			throw new NoSuchElementException(e.getMessage());
		}
	}

	/**
	* Finds the end of a single line of text and moves
	* the cursor there.
	*/
	private int findLineEnd()
	{
		int candidate = cursor;
		int marker = -1;

		// Grows candidate while the text from cursor fits, stopping at the first newline.
		while ((candidate < textLength)
			&& (font.stringWidth(text.substring(this.cursor, candidate)) <= maxWidth))
		{
			if(text.charAt(candidate) == ' ')
			{
				marker = candidate;
			}
			else if (text.charAt(candidate) == '\n')
			{
				marker = candidate;
				break;
			}

			candidate += 1;
		}

		// at the end of the string, if the rest fits
		if(candidate == textLength && font.stringWidth(text.substring(cursor)) <= maxWidth)
		{
			cursor = candidate;
		}
		else if(marker == cursor) // matched the cursor at or near the 1st char
		{
			cursor += 1;
		}
		else if(marker < cursor) // no break character found, cut at the width limit
		{
			// the text up to candidate is too wide: cut before its last character, taking at least one
			cursor = Math.max(candidate - 1, cursor + 1);
		}
		else // valid marker
		{
			cursor = marker;
		}

		return cursor;
	}

	/**
	 * Lines are spaced by the given font's height plus 1, while breaks come from the constructor's
	 * font. Returns the y below the last line. Consumes the enumeration, so a second call draws
	 * nothing.
	 */
	public final int drawWrapped( Graphics g, int x, int y, Font font, int anchor )
	{
		int lineHeight = font.getHeight() + 1;
		int top = y;

		while( hasMoreElements() )
		{
			String next = (String) nextElement();
			g.drawString( String.valueOf( next ), x, top, anchor );
			top += lineHeight;
		}

		return top;
	}
}
