/*
 * Builds Sprites from data loaded by Resources.load or Resources.loadSet and checks the frame
 * records found at getFrameOffset, how animate treats the looping flag, and that loadSet skips ids
 * of -1. The host is started once, before all the tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites read as TrackView reads them: frame records, animation and sets. */
public class SpriteTest
{
	@BeforeClass
	public static void host()
	{
		Host.start();
	}

	@Test
	public void frameOffsetLeadsToTheFramesRecords()
	{
		Sprite hud = new Sprite(Resources.load(65602, false), false);
		hud.setFrame(1);
		short[] data = hud.getData();
		int cursor = hud.getFrameOffset();
		// The record at the frame offset is checked at offsets 0, 2 and 7.
		assertEquals(3, data[cursor]);
		assertEquals(14, data[cursor + 2]);
		assertEquals(24, data[cursor + 7]);
		// Three resources load as one set, and frame 8 is read from it.
		Sprite car = new Sprite(Resources.loadSet(new int[] { 65587, 65591, 65598 }, false), true);
		car.setFrame(8);
		data = car.getData();
		cursor = car.getFrameOffset();
		assertEquals(2, data[cursor]);
		assertEquals(1, data[cursor + 6]);
	}

	@Test
	public void animateWrapsOnlyWhenLooping()
	{
		Sprite looping = new Sprite(Resources.load(65612, false), true);
		// Looping animation wraps back to frame 0 after 250 ms.
		looping.animate(250);
		assertEquals(0, looping.getFrame());
		Sprite once = new Sprite(Resources.load(65614, false), false);
		once.animate(1000);
		// Without looping the animation stops on its last frame.
		assertEquals(once.getFrameCount() - 1, once.getFrame());
		once.setAnimation(0, -1, false);
		assertEquals(0, once.getFrame());
	}

	@Test
	public void loadSetSkipsMinusOne()
	{
		Sprite particles = new Sprite(Resources.loadSet(new int[] { 65592, 65601, -1 }, false), false);
		particles.setAnimation(1, 5, false);
		assertEquals(32, particles.getFrameCount());
		// Only the two real ids produce entries.
		assertEquals(2, ((short[][]) Resources.loadSet(new int[] { -1, 65592, -1, 65601 }, false)[0]).length);
	}
}
