import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the sprite resources. Resource "/&lt;id&gt;.spr" holds one animation: a word count, the
 * animation's words (see Sprite), the length of its PNG image and the image.
 */
public final class Resources
{
	private static final Hashtable	cache	= new Hashtable();

	/** One animation; a true flag keeps it for later loads. */
	public static Object[] load(int id, boolean flag)
	{
		return loadSet(new int[] { id }, flag);
	}

	/** One animation per id, -1 skipped: { short[][] words, Image[] images }. */
	public static Object[] loadSet(int[] ids, boolean flag)
	{
		int count = 0;

		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] != -1)
			{
				count++;
			}
		}

		short[][] words = new short[count][];
		Image[] images = new Image[count];
		count = 0;

		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] != -1)
			{
				// With flag false, nothing is cached and the resource is read again on each load.
				Object[] one = (Object[]) cache.get(new Integer(ids[i]));

				if (one == null)
				{
					one = read(ids[i]);

					if (flag)
					{
						cache.put(new Integer(ids[i]), one);
					}
				}

				words[count] = (short[]) one[0];
				images[count++] = (Image) one[1];
			}
		}

		// Only ids other than -1 get entries, in order: { 5, -1, 7 } gives two.
		return new Object[] { words, images };
	}

	private static Object[] read(int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream("/" + id + ".spr"));
			short[] words = new short[in.readShort()];

			for (int i = 0; i < words.length; i++)
			{
				words[i] = in.readShort();
			}

			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			in.close();

			return new Object[] { words, Image.createImage(png, 0, png.length) };
		}
		catch (IOException e)
		{
			// Read errors become unchecked, so callers need no catch.
			throw new RuntimeException("sprite " + id + ": " + e);
		}
	}
}
