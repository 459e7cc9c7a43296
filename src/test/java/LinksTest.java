/*
 * Drives the menu through the headless host to check the more-games link pages and the ad panel's
 * effect on the menu. The first test reads the links parsed from the JAD's option 5. The second
 * pages through the links with keys 4 and 6, opens an entry with 5 and leaves with -7. The third
 * feeds each paid result into the ad panel and checks the menu label that results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The more-games pages built from the JAD's option 5, and the ad screens. */
public class LinksTest
{
	/**
	 * These are the query parameters every expected link ends with.
	 */
	private static final String	TAIL	= "&clk=0&car=dcthrill&lng=en";

	@Test
	public void option5GivesOnePagePerLinkWithTheMissingParametersAdded()
	{
		Host.boot();
		Screen.openLink("en");
		Host.show(32);
		// "a!.!!.!b&aid=7!.!none": the empty segment has no link, and "none" no page.
		assertArrayEquals(new String[] { "http://127.0.0.1/games?id=1&aid=YOUR_APP_ID" + TAIL, "nolink",
				"http://127.0.0.1/games?id=2&aid=7" + TAIL }, MenuScreen2.itemLabels);

		Host.press('5');
		assertEquals(MenuScreen2.itemLabels[0], Host.lastUrl);
		// Opening a link hands its url to the browser and returns to screen 0.
		assertEquals(0, Screen.screen);
	}

	@Test
	public void pagesWrapBothWaysAndTheEmptyEntryShowsTheNoLinkPanel()
	{
		Host.boot();
		Host.show(33);
		Host.press('4');
		// Key 4 from index 0 wraps to the last index, 2. Key 6 twice then goes 2 → 0 → 1.
		assertEquals(2, MenuScreen2.selectedIndex);
		Host.press('6');
		Host.press('6');
		assertEquals(1, MenuScreen2.selectedIndex);

		Host.lastUrl = null;
		Host.press('5');
		// Index 1 is the empty entry: pressing 5 shows the no-link panel as index -2 and opens no
		// url.
		assertEquals(-2, MenuScreen2.selectedIndex);
		assertNull(Host.lastUrl);
		Host.press('5');
		assertEquals(1, MenuScreen2.selectedIndex);
		Host.press(-7);
		assertEquals(0, Screen.screen);
	}

	@Test
	public void onlyAPaidAdResultRemovesTheAds()
	{
		MenuScreen menu = Host.boot();
		AdPanel ad = Screen.getAdPanel();
		int[] results = { 2, 3, 4 };

		for (int i = 0; i < results.length; i++)
		{
			ad.show();
			ad.paidResult = results[i];
			assertEquals(-2, menu.handleKey(38, 5000));
			// Only result 4 swaps label 3 from string 80 to string 93.
			assertEquals(Screen.getString(results[i] == 4 ? 93 : 80), menu.getLabelText(3, 80, 0));
		}

		// This leaves paidResult at 2 instead of the loop's last value, 4.
		ad.paidResult = 2;
	}
}
