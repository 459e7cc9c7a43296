public final class Ship
{
	public TrackView	renderer;

	int				climbThrust;
	int				thrust;
	int				drag;
	int				brake;

	int				crashSpeed;
	int				hardLandingSpeed;

	/**
	 * The score gained in the last step.
	 *
	 * @return the signed change of score
	 */
	public final int scoreGain()
	{
		return score - previousScore;
	}

	boolean throttlePressed = false;
	boolean brakePressed = false;

	int speedCombo = 1;
	int airCombo = 1;

	public int		capacity;
	int				carsBefore;
	int				stepIndex;
	int				cursor;
	public int		carLostStep;
	int				state;
	int				stateTicks;
	int				previousScore;
	int				score;
	int				targetScore;
	int				scorePenalty;
	public byte[]	boosters;
	public int		boosterCount;
	public int[]	xs;
	public int[]	ys;
	public int[]	headings;
	public int[]	segments;
	public int		deltaX;
	public int		deltaY;
	public int		normalX;
	public int		normalY;
	public int		magnitude;
	public int		impact;

	public boolean	onTrack		 = false;
	public boolean	braking		 = false;
	public boolean	aloft;

	public int		airSteps;
	boolean			landingPending;
	public int table[][]	= new int[5][6];
	public int lastIndex	= 0;

	public int				index;

	public int				finishIndex;

	public int				followX;
	public int				followY;
	int						previousX;
	public int				longestStep;

	boolean					speedComboCounted;
	boolean					airComboCounted;
	boolean					scoreBlocked;
	int						ticks;
	int						comboKind;
	int						measuredX;
	int						measuredY;

	public final int comboLevel()
	{
		// Caps the combined level at 9. With speedCombo=1 and airCombo=1 this gives 1; with
		// speedCombo=5 and airCombo=7 the sum of 11 is capped to 9.
		return Math.min(airCombo + speedCombo - 1, 9);
	}

	public final boolean isDone()
	{
		if (isComplete())
		{
			return true;
		} else if (state != 0 && stateTicks * 20 > 1500)
		{
			return true;
		}

		return false;
	}

	public Ship(int size, int points, int slot, int shipType)
	{
		int startY;

		finishIndex = Track.pointCount - 8;
		startY = Track.ys[8];
		boosterCount = points;
		state = 0;
		stateTicks = 0;

		longestStep = 30 * 4096;
		cursor = 0;
		stepIndex = 0;

		boosters = new byte[size];
		xs = new int[size];
		ys = new int[size];
		headings = new int[size];
		deltaX = 0;
		deltaY = 0;
		segments = new int[size];
		normalX = 0;
		normalY = -4096;
		magnitude = 0;
		onTrack = true;
		aloft = false;
		airSteps = 0;
		landingPending = false;
		index = 0;

		for (int i = 0; i < size; i++)
		{
			// Each element takes up to 2 points while points keeps dropping by 2, so boosters clamp
			// at 0 once points runs out. With points=5 and size=4, boosters are 2, 2, 1, 0.
			int c = Math.min(2, points);
			points -= 2;
			boosters[i] = (byte) Math.max(0, c);
			// Element 0 sits at the start position and each later element sits 81920 (64 * 1280)
			// further back.
			xs[i] = -i * (64 * 1280) + Track.xs[8];
			ys[i] = startY;
			headings[i] = 0;
			segments[i] = 8;
		}

		previousX = xs[0];

		int l = table.length;

		for (int i = 0; i < l; i++)
		{
			// The last row (i = l - 1) lands on the start position and earlier rows step back
			// 81920 each. Row 0 ends up 4 * 81920 behind.
			table[i][0] = (i - l + 1) * (64 * 1280) + Track.xs[8];
			table[i][1] = startY;
			table[i][2] = 0;
			table[i][3] = startY;
			table[i][5] = 0;
		}

		lastIndex = l - 1;
		capacity = size;
		carsBefore = size;
		// This must follow the fill loop because it reads xs[0] and ys[0]. State is 0
		// here, so the copy always happens.
		follow();

		climbThrust = Constants.shipStats[shipType][0];
		thrust = Constants.shipStats[shipType][1];
		drag = Constants.shipStats[shipType][2];
		brake = Constants.shipStats[shipType][3];

		// Stats 4 and 5 are stored multiplied by 1024.
		crashSpeed = Constants.shipStats[shipType][4] << 10;
		hardLandingSpeed = Constants.shipStats[shipType][5] << 10;
	}

	public final int carsLost()
	{
		return carsBefore - capacity;
	}

	public final boolean isComplete()
	{
		if (state == 3)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/** Return true when the ship has crashed (states 1 and 2). */
	public final boolean isCrashed()
	{
		if (state == 1 || state == 2)
		{
			return true;
		} else
		{
			return false;
		}
	}

	final void follow()
	{
		if (!isCrashed())
		{
			followX = xs[0];
			followY = ys[0];
		}
	}

	public static final int headingOf(int x, int y, int degrees)
	{
		int scaled;
		int turn;

		scaled = FixedMath.hypot(x, y);

		// A vector shorter than ratio(5, 10) keeps the caller's degrees instead of computing a
		// direction.
		if (scaled < FixedMath.ratio(5, 10))
		{
			return degrees;
		} else
		{
			turn = FixedMath.angleOf(FixedMath.divide(x, scaled), FixedMath.divide(y, scaled), false);
			// Maps a turn fraction at 4096 per turn to degrees, then offsets by 270. For example,
			// 1024 gives 90 + 270 = 360, which stays because only values above 360 wrap.
			degrees = 270 + (360 * turn >> 12);

			if (degrees > 360)
			{
				degrees -= 360;
			}

			return degrees;
		}
	}

	static final int lerpAngle(int a, int b, int t)
	{
		int inv = 4096 - t;
		int diffA = Math.abs(b - a);

		// Shifts one angle by 360 so the blend takes the short way round. A weight of t=4096
		// returns a. For a=350, b=10, t=2048 the result is 0, and results can be negative.
		if (diffA > 180)
		{
			if (b > a)
			{
				b -= 360;
			} else
			{
				a -= 360;
			}
		}

		return (a * t + b * inv) >> 12;
	}

	final void render(int index, boolean alive)
	{
		renderer.spawnParticles(xs[index], ys[index], boosters[index], alive, index, false);
	}

	final void updateMagnitude()
	{
		int x = Math.abs(deltaX);
		int y = Math.abs(deltaY);
		int t;

		if (x > y)
		{
			t = y;
			y = x;
			x = t;
		}

		// Approximates the length as the larger component plus 13/32 of the smaller one. For (100,
		// 40) this gives 116, and the largest value seen is kept in RaceController.topSpeed.
		magnitude = y + (13 * x >> 5);

		if (magnitude > RaceController.topSpeed)
		{
			RaceController.topSpeed = magnitude;
		}
	}
}
