import static org.junit.Assert.*;

import org.junit.Test;

/** The race outcomes through RaceController.updateRace on real tracks, and the rules under them. */
public class RaceTest
{
	private static void load(int level)
	{
		Host.start();
		Game.difficulty = level / Game.TRACKS;
		Game.selection = level % Game.TRACKS;
		Game.startLevel = 0;
		Game.gameType = 1;
		Game.refresh();

		for (int step = 0; step < 12; step++)
		{
			RaceController.handleCommand(level, step, 2, 4, false);
		}

		RaceController.resetRace();
		Game.leftPressed = false;
		Game.rightPressed = false;
	}

	/** Runs until the try ends or the car passes point stopAt; returns updateRace's last result. */
	private static int run(int ms, int stopAt)
	{
		int result = 0;

		for (int t = 0; t < ms && result == 0 && RaceController.car.durations[0] < stopAt; t += 50)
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
		assertEquals(1, run(120000, 9999));
		assertTrue(RaceController.car.isComplete());
		assertTrue(Game.unlocked[0][1]);
	}

	@Test
	public void brakingBeforeAGapDropsTheTrainIntoIt()
	{
		load(1);
		Game.rightPressed = true;
		run(120000, 30);
		Game.rightPressed = false;
		Game.leftPressed = true;
		run(300, 9999);
		Game.leftPressed = false;
		assertEquals(2, run(60000, 9999));
		assertTrue(RaceController.car.isMoving());
		assertTrue(Track.isGap(RaceController.recentCheckpoints[0]));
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
		int x = RaceController.car.angles[0];
		RaceController.startRace(false);
		// The live try spent its first frame waiting for the key, so the replay runs one frame less.
		run(3950, 9999);
		assertEquals(x, RaceController.car.angles[0]);
	}
}
