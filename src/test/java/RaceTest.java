/*
 * Loads real tracks and steps RaceController.updateRace in fixed frames, checking what each try
 * ends in and the rules beneath. updateRace returns 0 while a try runs, 1 once it is over, and 2
 * in the gap test where the train crashes. The load and run helpers are shared: load sets
 * difficulty and track and clears the keys, and run advances the race in 50 ms frames until a
 * result, a time limit or a track point. Other tests cover the records screens, frame-size
 * independence, the HUD progress marker, braking, replay, the speed combo, hard landings and
 * pausing on hide.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The race outcomes through RaceController.updateRace on real tracks, and the rules under them. */
public class RaceTest
{
	/**
	 * The level packs difficulty and track: difficulty is level / TRACKS and selection level %
	 * TRACKS, so level TRACKS + 1 gives difficulty 1, track 1.
	 */
	private static void load(int level)
	{
		Host.boot();
		Game.reset();
		Game.difficulty = level / Game.TRACKS;
		Game.selection = level % Game.TRACKS;
		Game.startLevel = 0;
		Game.gameType = 1;
		Game.refresh();

		// Feeds handleCommand steps 0 through 11 in order for this level before the race starts.
		for (int step = 0; step < 12; step++)
		{
			RaceController.handleCommand(level, step, 2, 4, false);
		}

		// Both flags are cleared afterwards so every test begins with neither throttle nor brake
		// held.
		Game.onKey(1, 37);
		Game.leftPressed = false;
		Game.rightPressed = false;
	}

	/** Runs until the try ends or the car passes point stopAt; returns updateRace's last result. */
	private static int run(int ms, int stopAt)
	{
		int result = 0;

		// Stops at the first nonzero result, after ms of 50 ms frames, or once segments[0] reaches
		// stopAt; callers pass 9999 to run until a result or the time limit.
		for (int t = 0; t < ms && result == 0 && RaceController.car.segments[0] < stopAt; t += 50)
		{
			result = RaceController.updateRace(50);
		}

		return result;
	}

	@Test
	public void throttleHeldFinishesAndUnlocksTheNextTrack()
	{
		load(0);
		Game.rightPressed = true;
		int ms = 0;

		for (; ms < 120000 && !RaceController.car.isComplete(); ms += 50)
		{
			assertEquals(0, RaceController.updateRace(50));
		}

		assertTrue(Game.unlocked[0][1]);
		int time = Game.bestTimes[0];
		// The best time falls within the last three frames: finishing after the frame that ends at
		// 30000 ms, it must lie between 29851 and 30000.
		assertTrue(time > ms - 150 && time <= ms);
		// Autoplay, then the try is over.
		assertEquals(1, run(120000, 9999));

		// The records lists show the try: one race and one finish, and its time.
		Host.show(17);
		// Races and finishes on track 1-1, both one.
		assertEquals(Screen.getString(16) + " 1-1: 1 / 1", Host.texts(Screen.panel)[0]);
		Host.show(20);
		// The time shown as seconds and tenths: 34567 ms gives 34567 / 1000 = 34 and 34567 / 100 %
		// 10 = 5, so "34.5".
		assertEquals(Screen.getString(16) + " 1-1: " + time / 1000 + "." + time / 100 % 10 + " " + Screen.getString(61), Host.texts(Screen.panel)[0]);
		// A track never finished shows "-".
		assertEquals(Screen.getString(16) + " 1-2: -", Host.texts(Screen.panel)[1]);
	}

	@Test
	public void brakingBeforeAGapDropsTheTrainIntoIt()
	{
		load(1);
		Game.rightPressed = true;
		// Full throttle until segments[0] reaches 30, then six 50 ms frames of brake, then
		// coasting for up to a minute.
		run(120000, 30);
		Game.rightPressed = false;
		Game.leftPressed = true;
		run(300, 9999);
		Game.leftPressed = false;
		assertEquals(2, run(60000, 9999));
		assertTrue(RaceController.car.isCrashed());
		assertTrue(Track.isGap(RaceController.recentCheckpoints[0]));
	}

	@Test
	public void aFrameOfSeveralStepsCountsEachStepsDistanceOnce()
	{
		// The same 3000 ms is run as sixty 50 ms frames and as twenty 150 ms frames; equal
		// distances mean a long frame's steps are each counted once.
		int[] travelled = new int[2];

		for (int run = 0; run < 2; run++)
		{
			load(0);
			Game.rightPressed = true;
			// The first frame, the one spent waiting for the key, is taken before the start
			// distance is read.
			RaceController.updateRace(50);
			int before = RaceController.distance;

			for (int t = 0; t < 3000; t += run == 0 ? 50 : 150)
			{
				RaceController.updateRace(run == 0 ? 50 : 150);
			}

			travelled[run] = RaceController.distance - before;
		}

		assertTrue(travelled[0] > 0);
		assertEquals(travelled[0], travelled[1]);
	}

	/** Records where the HUD draws one sprite's image. */
	private static final class Marker extends javax.microedition.lcdui.Graphics
	{
		/**
		 * The first image drawn is latched; later draws move x only when they draw that same
		 * image.
		 */
		javax.microedition.lcdui.Image	image;
		int								x;

		public void drawRegion(javax.microedition.lcdui.Image src, int sx, int sy, int w, int h, int t, int dx, int dy, int anchor)
		{
			if (image == null || image == src)
			{
				image = src;
				x = dx;
			}
		}
	}

	/**
	 * Drawing the marker into a fresh Marker latches its image, so the HUD call records where the
	 * marker lands for car x.
	 */
	private static int markerAt(Sprite marker, int x)
	{
		Marker g = new Marker();
		marker.draw(g, 0, 0);
		RaceController.car.xs[0] = x;
		RaceController.scene.renderHud(g);
		return g.x;
	}

	@Test
	public void theProgressMarkerRunsFromTheStartPointToTheEndPoint() throws Exception
	{
		load(0);
		// posSlotSprite is private, so it is read by reflection.
		java.lang.reflect.Field field = TrackView.class.getDeclaredField("posSlotSprite");
		field.setAccessible(true);
		Sprite marker = (Sprite) field.get(RaceController.scene);
		int start = Track.xs[8];
		int end = Track.xs[RaceController.car.finishIndex];
		int left = markerAt(marker, start);
		int right = markerAt(marker, end);
		// Start and finish must lie more than 20 pixels apart on the HUD.
		assertTrue(right > left + 20);
		// As far before the end point as the start point lies past the track's first point.
		int before = markerAt(marker, end - start);
		assertTrue(before > left && before < right);
	}

	@Test
	public void brakeStopsTheCar()
	{
		load(0);
		Game.rightPressed = true;
		run(3000, 9999);
		assertTrue(RaceController.car.magnitude > 0);
		Game.rightPressed = false;
		Game.leftPressed = true;
		run(3000, 9999);
		assertEquals(0, RaceController.car.magnitude);
	}

	@Test
	public void recordedInputReplaysTheSameRide()
	{
		load(0);
		Game.rightPressed = true;
		run(4000, 9999);
		int x = RaceController.car.xs[0];
		RaceController.startRace(false);
		// The live try spent its first frame waiting for the key, so the replay runs one frame less.
		run(3950, 9999);
		// Replaying from the start must bring the car to the same x as the live try.
		assertEquals(x, RaceController.car.xs[0]);
	}

	@Test
	public void aSpeedComboRisesOncePerSpellAboveHeatHigh()
	{
		load(1);
		Game.rightPressed = true;
		// A spell starts when magnitude reaches heatHigh while armed and rearms only once
		// magnitude falls to heatLow or below, so hovering near heatHigh counts once.
		boolean armed = true;
		int expected = 0;
		int rises = 0;
		int level = RaceController.car.speedCombo;

		for (int t = 0; t < 20000 && !RaceController.car.isComplete(); t += 20)
		{
			RaceController.updateRace(20);
			int magnitude = RaceController.car.magnitude;

			if (magnitude >= Constants.heatHigh && armed)
			{
				expected++;
				armed = false;
			}
			else if (magnitude <= Constants.heatLow)
			{
				armed = true;
			}

			// Counts every frame in which speedCombo went up.
			rises += RaceController.car.speedCombo > level ? 1 : 0;
			level = RaceController.car.speedCombo;
		}

		// At least one spell must occur, or the equality below would prove nothing.
		assertTrue(expected > 0);
		assertEquals(expected, rises);
	}

	@Test
	public void aHardLandingCostsACarAndTheTryGoesOn()
	{
		load(5);
		Game.rightPressed = true;
		// On track 5 the try still ends with result 1, with capacity left at 1 and the car not
		// crashed.
		assertEquals(1, run(120000, 9999));
		assertEquals(1, RaceController.car.capacity);
		assertFalse(RaceController.car.isCrashed());
	}

	@Test
	public void hidingTheCanvasPausesTheRace()
	{
		Host.boot();
		Game.pendingRace = true;
		Screen.go(1);
		// Twenty frames after a pending race is requested, the race screen 37 is up.
		Host.frames(20);
		assertEquals(37, Screen.screen);
		Screen.view.hideNotify();
		Host.frames(2);
		// Within two frames of hideNotify the screen changes to 24.
		assertEquals(24, Screen.screen);
	}
}
