import static org.junit.Assert.*;

import org.junit.Test;

/** The car-select screen as the menu shows it: keys 4 and 6 cycle the cars, locked ones show no stats. */
public class CarSelectTest
{
	/**
	 * targetPercents is private, so it is read by reflection from the shown scene.
	 */
	private static int[] targets() throws Exception
	{
		java.lang.reflect.Field targets = TrackView.class.getDeclaredField("targetPercents");
		targets.setAccessible(true);
		return (int[]) targets.get(RaceController.scene);
	}

	@Test
	public void carsCycleBothWaysAndALockedCarHasEmptyBars() throws Exception
	{
		Host.boot();
		Game.reset();
		Game.refresh();
		Host.show(65537);
		assertSame(RaceController.scene, Screen.panel.body);
		assertArrayEquals(Constants.carStats[0], targets());

		// Key 4 from the first car wraps round to the last car, whose bars are all zero because it
		// is locked.
		Host.press('4');
		assertEquals(Game.carCount - 1, Game.startLevel);
		assertArrayEquals(new int[Constants.carStats[0].length], targets());
		Host.press('6');
		assertEquals(0, Game.startLevel);
		Host.press('6');
		assertEquals(1, Game.startLevel);
	}
}
