import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-based image with one or more animations. An animation's words are a frame count, then
 * per frame: the image rectangle (x, y, w, h), the pivot (x, y), then N and N records of five words
 * (id, x, y, w, h) that mark anchors and areas on the frame.
 */
public final class Sprite
{
	/** Time each frame shows, in ms. */
	private static final int	FRAME_TIME	= 100;

	private final short[][]		animations;
	private final Image[]		images;
	private final int[][]		frameOffsets;
	private int					animation;
	private int					frame;
	private int					time;
	private boolean				loop;

	public Sprite(Object[] data, boolean loop)
	{
		animations = (short[][]) data[0];
		images = (Image[]) data[1];
		frameOffsets = new int[animations.length][];

		for (int a = 0; a < animations.length; a++)
		{
			short[] words = animations[a];
			// words[0] is the frame count; each offset is the index in words where that frame's
			// record starts.
			int[] offsets = frameOffsets[a] = new int[words[0]];
			int cursor = 1;

			for (int f = 0; f < offsets.length; f++)
			{
				offsets[f] = cursor;
				// A frame takes 7 words (rectangle 4, pivot 2, N 1) plus 5 per record, so a frame
				// with N = 2 spans 17 words.
				cursor += 7 + 5 * words[cursor + 6];
			}
		}

		this.loop = loop;
	}

	public void setAnimation(int anim, int frame, boolean loop)
	{
		animation = anim;
		this.loop = loop;
		// A negative frame starts from the first one.
		setFrame(frame < 0 ? 0 : frame);
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
		time = 0;
	}

	public int getFrame()
	{
		return frame;
	}

	public int getFrameCount()
	{
		return frameOffsets[animation].length;
	}

	/** Moves on by ms; at the last frame it wraps when looping, else it stays there. */
	public void animate(int ms)
	{
		// Only whole FRAME_TIME steps advance; the rest carries over. For example, 30 ms held plus
		// 250 ms moves two frames and keeps 80 ms.
		for (time += ms; time >= FRAME_TIME; time -= FRAME_TIME)
		{
			if (frame < getFrameCount() - 1)
			{
				frame++;
			}
			else if (loop)
			{
				frame = 0;
			}
		}
	}

	public short[] getData()
	{
		return animations[animation];
	}

	/** Index in getData() of the current frame's record count N. */
	public int getFrameOffset()
	{
		// Plus 6 skips the rectangle and pivot words to reach N.
		return frameOffsets[animation][frame] + 6;
	}

	private int word(int index)
	{
		return animations[animation][frameOffsets[animation][frame] + index];
	}

	public int getWidth()
	{
		return word(2);
	}

	public int getHeight()
	{
		return word(3);
	}

	public int getPivotX()
	{
		return word(4);
	}

	/** Draws the current frame with its pivot at (x, y). */
	public void draw(Graphics g, int x, int y)
	{
		// One image serves all frames of an animation; subtracting the pivot puts it at (x, y).
		g.drawRegion(images[animation], word(0), word(1), word(2), word(3), 0, x - word(4), y - word(5), Graphics.TOP | Graphics.LEFT);
	}
}
