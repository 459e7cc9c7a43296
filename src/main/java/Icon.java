/*
 * Draws strings in one font and colour. When outline is not -1, drawString first draws the string
 * four times in the outline colour, one pixel left, right, up and down, and then the main colour
 * on top, which gives a one-pixel border.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font in one colour, with an optional outline colour (-1 for none). */
public final class Icon
{
	private final Font	font;
	private final int	color;
	private final int	outline;

	public Icon(Font font, int color, int outline) throws IOException
	{
		// A missing font is reported as an IOException at construction, so drawing never has to
		// check for it.
		if (font == null)
		{
			throw new IOException("no font");
		}

		this.font = font;
		this.color = color;
		this.outline = outline;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(font);

		if (outline != -1)
		{
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}

		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	public int stringWidth(String s)
	{
		return font.stringWidth(s);
	}
}
