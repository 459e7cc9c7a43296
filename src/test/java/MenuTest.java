/*
 * Drives the menu engine through Host's boot, show, press and frame helpers and checks the state
 * Screen ends in. It covers language and volume across a reboot, key mapping, the secret code
 * typed in order, text wrapping, and screens left by timers and keys. Each test starts by booting
 * or starting the host itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu engine as DCThrill joins it: settings, language, keys, the secret code, wrapping, exits. */
public class MenuTest
{
	@Test
	public void languageAndVolumeChosenInTheOptionsSurviveARestart()
	{
		Host.boot();
		Host.show(4);
		Screen.setVolume(2);
		// Key -7 leaves the options screen for screen 0, as the assert below checks.
		Host.press(-7);
		assertEquals(0, Screen.screen);
		Host.show(9);
		// On screen 9 the keys '8' then '5' pick the language the next assert expects: German.
		Host.press('8');
		Host.press('5');
		assertEquals("Optionen", Screen.getString(4));

		// These changes are made outside the options screens, and the asserts after the boot below
		// expect the German label and volume 2 chosen earlier.
		Screen.openLink("en");
		Screen.setVolume(5);
		Host.boot();
		assertEquals("Optionen", Screen.getString(4));
		assertEquals(2, Screen.getVolume());
		// Switches back to English so later tests see English strings.
		Screen.openLink("en");
		assertEquals("Options", Screen.getString(4));
	}

	@Test
	public void keysMapToTheirKeypadDigits()
	{
		Host.start();
		int[] actions = { Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN };
		// The ASCII codes of '2', '4', '5', '6' and '8', in the same order as the actions above.
		int[] codes = { 50, 52, 53, 54, 56 };

		for (int i = 0; i < actions.length; i++)
		{
			assertEquals(codes[i], Screen.mapKey(Screen.view.getKeyCode(actions[i])));
		}

		// A digit key passes through unchanged.
		assertEquals('7', Screen.mapKey('7'));
	}

	@Test
	public void theSecretCodeOpensEveryTrackOnlyWhenTypedInOrder()
	{
		Host.boot();
		Game.reset();
		Game.refresh();
		Host.show(0);
		String code = "262783799";

		// Typing the code backwards first shows that the right digits in the wrong order unlock
		// nothing.
		for (int i = code.length() - 1; i >= 0; i--)
		{
			Host.press(code.charAt(i));
		}

		assertFalse(Game.unlocked[2][3]);

		for (int i = 0; i < code.length(); i++)
		{
			Host.press(code.charAt(i));
		}

		assertTrue(Game.unlocked[2][3]);
		// Clears the unlocks so they do not carry into other tests.
		Game.reset();
	}

	@Test
	public void wrappedLinesFitTheWidthAndKeepEveryWord()
	{
		Host.boot();
		String text = "Ride the coaster to the flag and hold right\nto speed up";
		// The width of the first three words, so the text must break into several lines.
		int width = DCThrill.font.stringWidth("Ride the coaster");
		String[] lines = Painter.wrapText(text, width, 0, 0, true);
		StringBuffer joined = new StringBuffer();

		for (int i = 0; i < lines.length; i++)
		{
			assertTrue(lines[i], DCThrill.font.stringWidth(lines[i]) <= width);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}

		// The explicit newline ends a line at "right", so "to speed up" stays whole on the last
		// line.
		assertEquals("right", lines[lines.length - 2].substring(lines[lines.length - 2].lastIndexOf(' ') + 1));
		// Joining the lines with single spaces must give back the text with its newline as a
		// space, so no word was dropped or split.
		assertEquals(text.replace('\n', ' '), joined.toString());
	}

	@Test
	public void screensLeaveByTheExitsThatHandleKeyReturns()
	{
		Host.boot();
		Screen.go(30);
		Host.frames(70);
		// The logo's -2 leads through jump 7 to the ad, which closes by itself after three seconds.
		assertEquals(34, Screen.screen);
		Host.frames(70);
		assertEquals(31, Screen.screen);

		Host.show(41);

		// Bounded at 2400 frames so the test fails rather than hangs if the demo never ends.
		for (int i = 0; i < 2400 && Screen.screen == 41; i++)
		{
			Host.frames(1);
		}

		// The demo train reached the end: -3 goes on to the next track.
		assertEquals(65540, Screen.screen);
		Host.frames(2);
		Host.press(-7);
		// A soft key gives -2, to the main menu.
		assertEquals(0, Screen.screen);
	}
}
