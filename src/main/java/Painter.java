import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of the menu: a list of rows (plain, label, slider, choice or placed slot) under a title,
 * or a grid page of the links menu. Keys go in through onKey, and update hands out the event they
 * made: { row, SELECT | CHANGE | BACK }.
 */
public final class Painter
{
	public static final int	SELECT		= 1;
	public static final int	BACK		= 2;
	public static final int	CHANGE		= 3;

	/** Row types. */
	public static final int	PLAIN		= 0;
	public static final int	LABEL		= 1;
	public static final int	SLIDER		= 2;
	public static final int	CHOICE		= 3;
	public static final int	SLOT		= 4;

	/** Row style in flags that hides the row; any other non-zero style only takes no focus. */
	public static final int	STYLE_HIDDEN	= 5;

	private static final int	PAD			= 6;

	public static Icon		defaultFont;

	public int[]			margins		= new int[4];
	public int				focus;
	public int				count;
	public int				kind;
	public int[]			values		= new int[0];
	public int[]			flags		= new int[0];
	public int[]			kinds		= new int[0];
	public int[]			widths		= new int[0];
	public int[]			commands	= new int[0];
	public Sprite[]			itemIcons	= new Sprite[0];
	public Sprite[]			secondIcons	= new Sprite[0];
	public int[]			sizes		= new int[0];
	public boolean			fixed;
	public int				lead;
	public int				trail;
	public int				minWidth;
	public int				offset;
	public boolean			padded;
	public int				lastSelection	= -1;
	public boolean			hasLink;
	public Sprite			link;

	/** The car-select view drawn under the title instead of rows. */
	public TrackView		body;

	private String[]		texts		= new String[0];
	private Image[][]		images		= new Image[0][];
	private int[]			types		= new int[0];
	private String[][]		choices		= new String[0][];
	private String[][]		lines		= new String[0][];
	private int				columns		= 1;
	private String			title;
	private Image			titleImage;
	private String			message;
	private Icon			titleFont;
	private Icon			itemFont;
	private Icon			focusFont;
	private int				x;
	private int				y;
	private int				width;
	private int				height;
	private int				scroll;
	private int[]			event;
	private boolean			dismissed;

	/** A grid page: rows, columns and whether column 0 holds an image. */
	public void configure(int rows, int columns, int imageColumn)
	{
		this.columns = columns;
		// Each cell is a row of its own: 3 rows of 2 columns make 6.
		setValue(columns, rows * columns, 0);
	}

	public void setTitle(String text, Image image, int align)
	{
		title = text;
		titleImage = image;
	}

	/** A cell of the grid page, in the given column. */
	public void addItem(int column, int span, String text, Image[] images, int align)
	{
		setItem(column, LABEL, text, images, -1);
	}

	/** Lays the page out for a width and height; wrap keeps whole words on a line. */
	public void place(int width, int height, boolean wrap)
	{
		setBounds(0, 0, width, height);
	}

	public void paintAt(Graphics g, int x, int y)
	{
		int oldX = this.x;
		int oldY = this.y;
		// The offset holds only for this paint; the panel's own position is put back after it.
		this.x = x + oldX;
		this.y = y + oldY;
		paint(g);
		this.x = oldX;
		this.y = oldY;
	}

	/** Hands out the event of the last key, once; ms runs the car-select view. */
	public int[] update(int ms)
	{
		if (body != null)
		{
			body.advanceTime(ms);
		}

		// Each event is handed out once; the next update gives null until another key.
		int[] result = event;
		event = null;
		return result;
	}

	public void reset()
	{
		event = null;
		dismissed = false;
		scroll = 0;

		// Focus goes back to the last selection if that row can still take it; otherwise it moves
		// to the next row that can.
		if (lastSelection >= 0 && lastSelection < count && isFocusable(lastSelection))
		{
			focus = lastSelection;
		}
		else if (focus >= count || !isFocusable(focus))
		{
			move(1);
		}
	}

	/** A key: kind 0 press, 1 release, 3 soft key (left is the positive one). */
	public void onKey(int key, int kind)
	{
		if (kind == 3)
		{
			// Screen.key turns the left soft key into key 1, which keyType maps to 0 and so to
			// SELECT. Any other soft key is BACK.
			event = new int[] { focus, Screen.keyType(key) == 0 ? SELECT : BACK };
			return;
		}

		int code = Screen.mapKey(key);

		// The car-select view gets every other key, releases included, and the rows see none.
		if (body != null)
		{
			body.onKey(kind, code);
			return;
		}

		if (kind != 0)
		{
			return;
		}

		if (code == 50 || code == 56)
		{
			move(code == 50 ? -1 : 1);
		}
		else if (code == 53)
		{
			event = new int[] { focus, SELECT };
		}
		else if ((code == 52 || code == 54) && focus < count && (types[focus] == SLIDER || types[focus] == CHOICE))
		{
			int step = code == 52 ? -1 : 1;
			// Sliders run 0..5 and choices 0..length-1, clamped with no wrap. CHANGE is sent even
			// when the value is held at an end.
			int max = types[focus] == SLIDER ? 5 : choices[focus].length - 1;
			values[focus] = Math.max(0, Math.min(max, values[focus] + step));
			event = new int[] { focus, CHANGE };
		}
	}

	private boolean isFocusable(int row)
	{
		// Rows that are empty, labels, hidden or given any style never take the focus.
		return row < count && texts[row] != null && types[row] != LABEL && flags[row] == 0;
	}

	private void move(int step)
	{
		// After count steps with no focusable row, focus is back where it started.
		for (int i = 0; i < count; i++)
		{
			// Adding count keeps the index positive when stepping up: focus 0 of 5 goes to 4.
			focus = (focus + step + count) % count;

			if (isFocusable(focus))
			{
				return;
			}
		}
	}

	/** A list of count rows; style 3 is a message with no focus. */
	public void setValue(int columns, int count, int style)
	{
		// Drops every row. sizes holds four ints per row: x, y, width and height.
		this.columns = Math.max(1, columns);
		this.count = count;
		texts = new String[count];
		images = new Image[count][];
		types = new int[count];
		commands = new int[count];
		choices = new String[count][];
		lines = new String[count][];
		values = new int[count];
		flags = new int[count];
		kinds = new int[count];
		widths = new int[count];
		itemIcons = new Sprite[count];
		secondIcons = new Sprite[count];
		sizes = new int[count << 2];
		focus = 0;
	}

	public void setItem(int row, int type, String text, Image[] images, int command)
	{
		// A row with only images gets an empty text, so it is still measured and painted.
		texts[row] = text == null && images != null ? "" : text;
		this.images[row] = images;
		types[row] = type;
		commands[row] = command;
	}

	/** A row that cycles through choices with left and right, starting at index. */
	public void setChoices(int row, String text, Image[] images, String[] choices, Image[] choiceImages, int index)
	{
		setItem(row, CHOICE, text, images, commands[row]);
		this.choices[row] = choices;
		values[row] = index;
	}

	/** A row drawn at its own offset from the panel's corner. */
	public void setSlot(int row, String text, Image[] images, int dx, int dy, int type)
	{
		setItem(row, SLOT, text, images, commands[row]);
		// A slot keeps this x and y, because measure only sets the position of rows that are not
		// slots.
		sizes[(row << 2)] = dx;
		sizes[(row << 2) + 1] = dy;
	}

	/** Slot 0 is the title, slot 1 a message under it. */
	public void setText(String text, Image image, int slot)
	{
		if (slot == 0)
		{
			title = text;
			titleImage = image;
		}
		else
		{
			message = text;
		}
	}

	public void setFonts(Icon title, Icon item, Icon focused)
	{
		titleFont = title;
		itemFont = item;
		focusFont = focused;
	}

	/** Kind 4 and 5 are popups sized to their content; others fill the screen. */
	public void setMode(int kind)
	{
		this.kind = kind;
	}

	public void select(int row)
	{
		if (row < count)
		{
			focus = row;
		}
	}

	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		measure(width, height, true);
	}

	private Icon font(Icon font)
	{
		return font != null ? font : defaultFont;
	}

	/** Wraps each row to width and records the rows' sizes. */
	public void measure(int width, int height, boolean wrap)
	{
		Icon font = font(itemFont);
		// Each row is wrapped to the panel width less four pads, and never to less than 16.
		int inner = width - 4 * PAD;
		int top = 0;
		minWidth = 4 * PAD;
		offset = 0;
		lead = title != null ? font(titleFont).stringWidth(title) + 2 * PAD : 0;
		trail = titleImage != null ? titleImage.getWidth() + PAD : 0;

		for (int i = 0; i < count; i++)
		{
			if (texts[i] == null || flags[i] == STYLE_HIDDEN)
			{
				continue;
			}

			// Sliders and choices are measured with a placeholder value so there is room for the
			// value drawn later.
			String text = types[i] == SLIDER || types[i] == CHOICE ? texts[i] + ": 00000" : texts[i];
			lines[i] = wrapText(text, Math.max(inner, 16), 0, 0, true, font);
			// widths[i] serves as the row's least width.
			int w = widths[i];

			for (int l = 0; l < lines[i].length; l++)
			{
				w = Math.max(w, font.stringWidth(lines[i][l]));
			}

			if (images[i] != null && images[i].length > 0 && images[i][0] != null)
			{
				w += images[i][0].getWidth() + PAD;
			}

			int h = Math.max(lines[i].length * font.getHeight(), images[i] != null && images[i].length > 0 && images[i][0] != null ? images[i][0].getHeight() : 0) + PAD;

			// Only non-slot rows are stacked one under another.
			if (types[i] != SLOT)
			{
				sizes[i << 2] = 0;
				sizes[(i << 2) + 1] = top;
				top += h;
			}

			sizes[(i << 2) + 2] = w;
			sizes[(i << 2) + 3] = h;
		}
	}

	private int titleHeight()
	{
		return title == null && titleImage == null ? 0 : Math.max(font(titleFont).getHeight(), titleImage != null ? titleImage.getHeight() : 0) + PAD;
	}

	/** The height the panel needs at width, at most maxHeight. */
	public int fitHeight(int width, int maxHeight)
	{
		measure(width, maxHeight, true);
		// Title, two pads, each stacked row and the wrapped message lines, capped at maxHeight.
		int h = titleHeight() + 2 * PAD;

		for (int i = 0; i < count; i++)
		{
			if (lines[i] != null && types[i] != SLOT)
			{
				h += sizes[(i << 2) + 3];
			}
		}

		if (message != null)
		{
			h += wrapText(message, width - 2 * PAD, 0, 0, true, font(itemFont)).length * font(itemFont).getHeight();
		}

		return Math.min(h, maxHeight);
	}

	public void dismiss()
	{
		dismissed = true;
	}

	public void paint(Graphics g)
	{
		if (dismissed)
		{
			return;
		}

		g.setClip(x, y, width, height);

		if (kind == 4 || kind == 5)
		{
			g.setColor(0xffffe0);
			g.fillRect(x, y, width, height);
			g.setColor(0x203060);
			g.drawRect(x, y, width - 1, height - 1);
		}

		int top = y + margins[0] + PAD / 2;
		int left = x + margins[1] + PAD;

		if (titleImage != null)
		{
			g.drawImage(titleImage, left, top, Graphics.TOP | Graphics.LEFT);
		}

		// The link sprite takes the place of the title text.
		if (link != null)
		{
			link.draw(g, x + width / 2, top);
		}
		else if (title != null)
		{
			font(titleFont).drawString(g, title, titleImage != null ? left + trail : x + width / 2, top, Graphics.TOP | (titleImage != null ? Graphics.LEFT : Graphics.HCENTER));
		}

		top += titleHeight();

		if (body != null)
		{
			// With a body, neither the message nor the rows are drawn.
			body.renderTrack(g, top);
			return;
		}

		if (message != null)
		{
			String[] text = wrapText(message, width - 2 * PAD, 0, 0, true, font(itemFont));

			for (int l = 0; l < text.length; l++, top += font(itemFont).getHeight())
			{
				font(itemFont).drawString(g, text[l], x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// Rows scroll so that the focused row stays inside the panel.
		if (focus < count && lines[focus] != null)
		{
			// If the focused row ends below the panel, the view scrolls down by the overflow: a
			// row ending at 230 in a panel ending at 200 scrolls 30 more. A row above the top
			// scrolls up to its own top.
			int bottom = top + sizes[(focus << 2) + 1] + sizes[(focus << 2) + 3] - scroll;

			if (bottom > y + height)
			{
				scroll += bottom - (y + height);
			}
			else if (top + sizes[(focus << 2) + 1] - scroll < top)
			{
				scroll = sizes[(focus << 2) + 1];
			}
		}

		for (int i = 0; i < count; i++)
		{
			if (lines[i] != null)
			{
				paintRow(g, i, left, top - scroll);
			}
		}

		// The clip is widened again for whatever is drawn after the panel.
		g.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
	}

	private void paintRow(Graphics g, int i, int left, int top)
	{
		int rowX = types[i] == SLOT ? x + sizes[i << 2] : left;
		int rowY = top + sizes[(i << 2) + 1];
		int rowWidth = x + width - rowX - margins[1] - PAD;
		boolean focused = i == focus && isFocusable(i);
		Icon font = font(focused ? focusFont : itemFont);

		if (focused)
		{
			g.setColor(0xcc4000);
			// The bar is 2 pixels shorter than the row, leaving a gap to the next row.
			g.fillRect(rowX - PAD / 2, rowY, rowWidth + PAD, sizes[(i << 2) + 3] - 2);
		}

		if (itemIcons[i] != null)
		{
			itemIcons[i].draw(g, rowX, rowY);
		}

		if (images[i] != null && images[i].length > 0 && images[i][0] != null)
		{
			g.drawImage(images[i][0], rowX, rowY, Graphics.TOP | Graphics.LEFT);
			rowX += images[i][0].getWidth() + PAD;
		}

		int align = types[i] == LABEL || columns > 1 ? Graphics.LEFT : Graphics.HCENTER;
		int textX = align == Graphics.LEFT ? rowX : rowX + rowWidth / 2;
		String[] text = lines[i];

		if (types[i] == SLIDER || types[i] == CHOICE)
		{
			// Built at paint time from the current value, so a change shows without measuring
			// again.
			text = new String[] { texts[i] + ": " + (types[i] == SLIDER ? "<" + values[i] + ">" : "<" + choices[i][values[i]] + ">") };
		}

		for (int l = 0; l < text.length; l++)
		{
			font.drawString(g, text[l], textX, rowY + PAD / 2 + l * font.getHeight(), Graphics.TOP | align);
		}

		if (kinds[i] == 1)
		{
			// A locked row is crossed out.
			g.setColor(0x808080);
			// Screen.tick also ignores a SELECT on such a row.
			g.drawLine(rowX, rowY + sizes[(i << 2) + 3] / 2, rowX + rowWidth, rowY + sizes[(i << 2) + 3] / 2);
		}

		if (secondIcons[i] != null)
		{
			secondIcons[i].draw(g, x + width - margins[1] - PAD - secondIcons[i].getWidth(), rowY);
		}
	}

	public static String[] wrapText(String text, int width, int start, int maxLines, boolean breakLines)
	{
		return wrapText(text, width, start, maxLines, breakLines, defaultFont);
	}

	/** Breaks text from start into lines no wider than width; maxLines 0 keeps them all. */
	private static String[] wrapText(String text, int width, int start, int maxLines, boolean breakLines, Icon font)
	{
		Vector result = new Vector();
		String line = "";
		int i = start;

		while (i < text.length() && (maxLines == 0 || result.size() < maxLines))
		{
			int end = i;

			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
			{
				end++;
			}

			String word = text.substring(i, end);
			String joined = line.length() == 0 ? word : line + " " + word;

			// The first word of a line is always kept, so a word wider than width gets a line of
			// its own and is never cut.
			if (font.stringWidth(joined) > width && line.length() > 0)
			{
				result.addElement(line);
				line = word;
			}
			else
			{
				line = joined;
			}

			// With breakLines false, a newline acts as a space.
			if (end < text.length() && text.charAt(end) == '\n' && breakLines)
			{
				result.addElement(line);
				line = "";
			}

			i = end + 1;
		}

		// Text past maxLines is dropped.
		if (line.length() > 0 && (maxLines == 0 || result.size() < maxLines))
		{
			result.addElement(line);
		}

		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	/** Fills (x1, y1) to (x2, y2) with bands of the given height, from colour c1 to c2. */
	public static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int c1, int c2, int band)
	{
		// Keeps the span at 1 or more when y2 <= y1. The last band is cut short so it ends at y2.
		int span = Math.max(1, y2 - y1);

		for (int y = y1; y < y2; y += band)
		{
			g.setColor(FixedMath.lerpColor(c1, c2, y - y1, span));
			g.fillRect(x1, y, x2 - x1, Math.min(band, y2 - y));
		}
	}
}
