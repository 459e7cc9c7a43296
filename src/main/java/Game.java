import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The glue between the menu and the race: the choices, the progress kept in the RecordStore, the
 * race loads, the race screens' ticks and keys, and the list screens.
 */
public final class Game
{
	public static final int		WORLDS			= 3;
	public static final int		TRACKS			= 4;
	public static final int		carCount		= Constants.shipStats.length;

	/** Load steps of the car-select screen: reset, scene, track, sprites 0, 1 and 4. */
	private static final int[]	SELECT_STEPS	= { 0, 1, 2, 6, 7, 10 };

	public static int			difficulty;
	public static int			selection;
	/** The car chosen; its row of Constants is handed to Ship. */
	public static int			startLevel;
	public static int			mode;
	public static int			gameType;
	public static int			trackIndex;
	public static int			unlockedCars;
	public static boolean		selectionLocked;
	public static boolean[][]	unlocked		= new boolean[WORLDS][TRACKS];
	public static String[][]	levelLabels		= new String[WORLDS][TRACKS];
	public static int[][]		raceCounts		= new int[WORLDS * TRACKS][carCount];
	public static int[]			finishCounts	= new int[WORLDS * TRACKS];
	public static int[]			bestTimes		= new int[WORLDS * TRACKS];
	public static int[]			topSpeeds		= new int[WORLDS * TRACKS];
	public static int[][]		bestScores		= new int[WORLDS * TRACKS][carCount];

	/** Track number in this run and the most tracks the run has held. */
	public static int			stage			= 1;
	public static int			maxStage		= 1;
	public static boolean		ready;
	public static boolean		done;
	public static boolean		complete;
	public static boolean		flashPending;
	public static boolean		pendingRace;

	public static boolean		leftPressed;
	public static boolean		rightPressed;
	public static boolean		restartFlag;
	private static boolean		exitPressed;
	private static boolean		retry;
	private static int			lastScore;
	/** RaceController.raceTime counts all tries; this is its value when the try began. */
	private static int			tryStart;

	static
	{
		for (int w = 0; w < WORLDS; w++)
		{
			for (int t = 0; t < TRACKS; t++)
			{
				levelLabels[w][t] = (w + 1) + "-" + (t + 1);
			}
		}

		// Order matters: clear sets the defaults, load overwrites them from the stored record if
		// there is one, and refresh derives the flags from the result.
		clear();
		load();
		refresh();
	}

	private static int level()
	{
		// Index into the per-track arrays: world 1, track 2 gives 1 * 4 + 2 = 6.
		return difficulty * TRACKS + selection;
	}

	private static int cars()
	{
		// Cars in a race grow with the world: 2, 3 and 4.
		return 2 + difficulty;
	}

	/** Load steps of loader key 2 (the race, only when a new race is pending), 5 (demo) and 11. */
	public static int optionValue(int key)
	{
		switch (key)
		{
			case 2:
				// With no race pending, the loader has 0 steps and nothing is built again.
				return pendingRace ? 13 : 0;
			case 5:
				return 12;
			default:
				return SELECT_STEPS.length;
		}
	}

	public static void setOptionValue(int key, int step)
	{
		// Step 12 is the last of the 13 race steps and starts the audio instead of a race command.
		if (key == 2 && step == 12)
		{
			RaceController.initAudio();
			return;
		}

		// Loader 11 maps its step through SELECT_STEPS, so only the listed steps run. Key 5 marks
		// the demo.
		RaceController.handleCommand(level(), key == 11 ? SELECT_STEPS[step] : step, cars(), cars() * 2, key == 5);
	}

	/** Leaving the race or the car select. */
	public static void releaseOption(int key)
	{
		if (key == 2)
		{
			leftPressed = false;
			rightPressed = false;
			RaceController.scene.stop();
		}
	}

	/** Entering a race screen or one of the screens around it. */
	public static void onKey(int from, int to)
	{
		switch (to)
		{
			case 37:
				// A fresh try starts only when coming from screen 1 or after select(); coming back
				// from the pause popup keeps the try going.
				if (from == 1 || retry)
				{
					retry = false;
					gameType = 1;
					complete = false;
					RaceController.resetRace();
					// Kept so that finishRace can measure this try alone.
					tryStart = RaceController.raceTime;
				}
				break;
			case 40:
				gameType = 0;
				RaceController.startRace(false);
				break;
			case 41:
				gameType = 0;
				RaceController.resetRecording();
				break;
			case 65540:
				// The demo goes on with a fresh train on the next track, still holding right.
				selection = (selection + 1) % TRACKS;
				RaceController.handleCommand(level(), 2, cars(), cars() * 2, true);
				RaceController.restartRace();
				break;
			default:
				// Every other screen entered writes the progress to the RecordStore.
				save();
		}
	}

	/** One frame of a race screen: 1 pause, 2 try over, 3 demo over, 4 world done. */
	public static int keyAction(int ms)
	{
		// The race moves every frame, and the menu leaves the race screen's repaint to it.
		Session.dirty = true;
		int result = RaceController.updateRace(ms);
		boolean exit = exitPressed;
		exitPressed = false;

		if (RaceController.mode == 2)
		{
			return result != 0 || exit ? 2 : 0;
		}

		if (RaceController.mode == 4)
		{
			// In mode 4 the frame ends as 3 (demo over) on result 2 or when the car completes,
			// unless a soft key leaves first.
			return exit ? 2 : result == 2 || RaceController.car.isComplete() ? 3 : 0;
		}

		if (exit)
		{
			return 1;
		}

		// A try ended: keep the best score of this car on this track, and give 4 only for a finish
		// that completes the world.
		if (result != 0)
		{
			// Kept for screen 26, which shows it above the records.
			lastScore = RaceController.car.score;
			int best = bestScores[trackIndex][startLevel];
			bestScores[trackIndex][startLevel] = Math.max(best, lastScore);
			save();
			return result == 1 && done ? 4 : 2;
		}

		return 0;
	}

	public static void paintGame(Graphics g)
	{
		RaceController.paint(g);
	}

	/** Right is throttle and left the brake; a soft key leaves; any key cuts the autoplay short. */
	public static void handleInput(int key, int kind)
	{
		if (kind == 3)
		{
			exitPressed = true;
			return;
		}

		// During the autoplay (mode 3), any key press asks for a restart.
		if (kind == 0 && RaceController.mode == 3)
		{
			restartFlag = true;
		}

		int code = Screen.mapKey(key);

		if (code == 54)
		{
			// Held while the key is down: a press sets it and the release clears it.
			rightPressed = kind == 0;
		}
		else if (code == 52)
		{
			leftPressed = kind == 0;
		}
	}

	/** The live try reached the finish: unlock the next track and keep the records. */
	public static void finishRace()
	{
		complete = true;
		finishCounts[trackIndex]++;

		// The last track of a world opens the first track of the next world; the last track of the
		// last world opens nothing.
		if (selection + 1 < TRACKS)
		{
			unlocked[difficulty][selection + 1] = true;
		}
		else if (difficulty + 1 < WORLDS)
		{
			unlocked[difficulty + 1][0] = true;
		}

		int time = RaceController.raceTime - tryStart;

		// 0 means no time yet, so the first finish always sets it.
		if (bestTimes[trackIndex] == 0 || time < bestTimes[trackIndex])
		{
			bestTimes[trackIndex] = time;
		}

		// Scaled by 30 / 4096: a top speed of 40960 is stored as 300.
		topSpeeds[trackIndex] = Math.max(topSpeeds[trackIndex], RaceController.topSpeed * 30 >> 12);
		// refresh runs before save so that done and ready already see the new unlock.
		refresh();
		save();
	}

	/** Works out what follows from the progress: cars, the world done, the next track. */
	public static void refresh()
	{
		trackIndex = level();
		unlockedCars = 0;

		for (int w = 0; w < WORLDS; w++)
		{
			if (worldDone(w))
			{
				unlockedCars++;
			}
		}

		// Capped at carCount - 1, which is 2 with three cars, even when all three worlds are done.
		unlockedCars = Math.min(unlockedCars, carCount - 1);
		done = worldDone(difficulty);
		// The next track is open; the last track of a world never has a next one.
		ready = selection + 1 < TRACKS && unlocked[difficulty][selection + 1];
		selectionLocked = !unlocked[difficulty][selection];
	}

	private static boolean worldDone(int world)
	{
		for (int t = 0; t < TRACKS; t++)
		{
			// A world is done only when each of its tracks was finished at least once.
			if (finishCounts[world * TRACKS + t] == 0)
			{
				return false;
			}
		}

		return true;
	}

	/** Forgets all progress: only the first track is open. */
	public static void reset()
	{
		// The cleared state replaces the stored record at once.
		clear();
		save();
	}

	private static void clear()
	{
		for (int w = 0; w < WORLDS; w++)
		{
			for (int t = 0; t < TRACKS; t++)
			{
				int i = w * TRACKS + t;
				// Only track 1-1 starts open.
				unlocked[w][t] = i == 0;
				finishCounts[i] = 0;
				bestTimes[i] = 0;
				topSpeeds[i] = 0;

				for (int c = 0; c < carCount; c++)
				{
					raceCounts[i][c] = 0;
					bestScores[i][c] = 0;
				}
			}
		}

		difficulty = 0;
		selection = 0;
		startLevel = 0;
	}

	/** The secret code opens every track. */
	public static void triggerSecret()
	{
		for (int w = 0; w < WORLDS; w++)
		{
			for (int t = 0; t < TRACKS; t++)
			{
				unlocked[w][t] = true;
			}
		}

		refresh();
		save();
	}

	public static void showNext()
	{
		if (selection + 1 < TRACKS)
		{
			selection++;
			maxStage++;
		}

		refresh();
	}

	public static void back()
	{
		if (selection > 0)
		{
			selection--;
			// maxStage never drops below 1.
			maxStage = Math.max(1, maxStage - 1);
		}

		refresh();
	}

	/** The next race entry starts a fresh try. */
	public static void select()
	{
		retry = true;
	}

	/** Leaves the run. */
	public static void cancel()
	{
		retry = false;
		pendingRace = false;
		stage = 1;
		maxStage = 1;
	}

	public static String worldName(int world)
	{
		return Screen.getString(67 + world);
	}

	public static String tierName(int world, int level)
	{
		return worldName(world) + " " + Screen.getString(16) + " " + levelLabels[world][level];
	}

	/** 0 not finished, 1 finished, 2 and 3 for a best score over 2000 and 5000. */
	public static int medalFrame(int world, int level)
	{
		int i = world * TRACKS + level;
		int best = 0;

		for (int c = 0; c < carCount; c++)
		{
			best = Math.max(best, bestScores[i][c]);
		}

		// The thresholds are strict: a best score of exactly 2000 still gives frame 1.
		return finishCounts[i] == 0 ? 0 : best > 5000 ? 3 : best > 2000 ? 2 : 1;
	}

	private static String trackName(int t)
	{
		return Screen.getString(16) + " " + levelLabels[difficulty][t] + Screen.getSeparator(2);
	}

	/** Screen 28: the tracks of the world, locked ones marked, with their medals. */
	public static void setAudioItem(Painter panel, int value, int type)
	{
		panel.setValue(value, TRACKS, type);

		for (int t = 0; t < TRACKS; t++)
		{
			panel.setItem(t, Painter.PLAIN, Screen.getString(16) + " " + levelLabels[difficulty][t], null, 2);
			panel.kinds[t] = unlocked[difficulty][t] ? 0 : 1;
			// The medal sprite is cached on the first load, so the resource is read once for all
			// the rows.
			Sprite medal = new Sprite(Resources.load(65621, true), false);
			medal.setFrame(medalFrame(difficulty, t));
			panel.secondIcons[t] = medal;
		}
	}

	/** Screen 17: races and finishes per track; screen 25 (value 1 here too): races per car. */
	public static void setCountItem(Painter panel, int value, int type)
	{
		// Screen 25 sums each car's races over all 12 tracks; otherwise each track's races are
		// summed over the cars.
		boolean perCar = Screen.screen == 25;
		panel.setValue(value, perCar ? carCount : TRACKS, type);

		for (int i = 0; i < panel.count; i++)
		{
			int races = 0;

			for (int j = 0; j < (perCar ? WORLDS * TRACKS : carCount); j++)
			{
				races += perCar ? raceCounts[j][i] : raceCounts[difficulty * TRACKS + i][j];
			}

			String name = perCar ? Screen.getString(64 + i) + Screen.getSeparator(2) : trackName(i);
			String finishes = perCar ? "" : " / " + finishCounts[difficulty * TRACKS + i];
			panel.setItem(i, Painter.LABEL, name + races + finishes, null, -1);
		}
	}

	/** Screen 20: the best time of each track. */
	public static void setTimeItem(Painter panel, int value, int type)
	{
		panel.setValue(value, TRACKS, type);

		for (int t = 0; t < TRACKS; t++)
		{
			int time = bestTimes[difficulty * TRACKS + t];
			// Times are in ms: 12345 shows as "12.3" followed by the unit string.
			String text = time == 0 ? "-" : time / 1000 + "." + time / 100 % 10 + " " + Screen.getString(61);
			panel.setItem(t, Painter.LABEL, trackName(t) + text, null, -1);
		}
	}

	/** Screen 29: the top speed of each track. */
	public static void setSpeedItem(Painter panel, int value, int type)
	{
		panel.setValue(value, TRACKS, type);

		for (int t = 0; t < TRACKS; t++)
		{
			panel.setItem(t, Painter.LABEL, trackName(t) + topSpeeds[difficulty * TRACKS + t] + " " + Screen.getString(62), null, -1);
		}
	}

	/**
	 * Screen 65537 is the car select, drawn by the race scene; screen 26 shows the try's score and
	 * each car's record on the track.
	 */
	public static void setCarItem(Painter panel, int value, int type)
	{
		if (Screen.screen == 65537)
		{
			// No rows: the race scene draws the car select as the panel body.
			panel.setValue(value, 0, type);
			panel.body = RaceController.scene;
			RaceController.scene.reset();
			RaceController.scene.configureBlend();
			return;
		}

		panel.setValue(value, carCount, type);
		panel.setText(Screen.getString(75) + Screen.getSeparator(2) + lastScore, null, 1);

		for (int c = 0; c < carCount; c++)
		{
			panel.setItem(c, Painter.PLAIN, Screen.getString(64 + c) + Screen.getSeparator(2) + raceCounts[trackIndex][c] + " / "
					+ bestScores[trackIndex][c], null, 28);
		}

		// Focuses the car used in the last race.
		panel.select(startLevel);
	}

	private static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Per track: a boolean, three ints, then two ints per car, which is 37 bytes, or 444
			// for all tracks. load reads the same order, so changing WORLDS, TRACKS or the car
			// count makes old records read wrongly.
			for (int i = 0; i < WORLDS * TRACKS; i++)
			{
				out.writeBoolean(unlocked[i / TRACKS][i % TRACKS]);
				out.writeInt(finishCounts[i]);
				out.writeInt(bestTimes[i]);
				out.writeInt(topSpeeds[i]);

				for (int c = 0; c < carCount; c++)
				{
					out.writeInt(raceCounts[i][c]);
					out.writeInt(bestScores[i][c]);
				}
			}

			Screen.saveBytes("progress", bytes.toByteArray(), 1);
		}
		catch (IOException e)
		{
		}
	}

	private static void load()
	{
		byte[] data = Screen.loadBytes("progress");

		// No record yet: the values from clear() stay.
		if (data == null)
		{
			return;
		}

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// A record that ends early keeps what was read, and the rest keeps clear()'s values.
			for (int i = 0; i < WORLDS * TRACKS; i++)
			{
				unlocked[i / TRACKS][i % TRACKS] = in.readBoolean();
				finishCounts[i] = in.readInt();
				bestTimes[i] = in.readInt();
				topSpeeds[i] = in.readInt();

				for (int c = 0; c < carCount; c++)
				{
					raceCounts[i][c] = in.readInt();
					bestScores[i][c] = in.readInt();
				}
			}
		}
		catch (IOException e)
		{
		}
	}
}
