public final class Ship
{
	public TrackView	renderer;

	int				limitA;
	int				limitB;
	int				limitC;
	int				limitD;

	int				scaleE;
	int				scaleF;

	/**
	 * Compute the distance from the start position to the end position.
	 *
	 * @return the signed distance to the end position
	 */
	public final int remainingLength()
	{
		return endPos - startPos;
	}

	boolean hasStarted = false;
	boolean hasEnded = false;

	int sizeA = 1;
	int sizeB = 1;

	public int		capacity;
	int				count;
	int				stepIndex;
	int				cursor;
	public int		pivot;
	int				state;
	int				stateTicks;
	int				startPos;
	int				endPos;
	int				rangeA;
	int				rangeB;
	public byte[]	levels;
	public int		remaining;
	public int[]	angles;
	public int[]	weights;
	public int[]	offsets;
	public int[]	durations;
	public int		deltaX;
	public int		deltaY;
	public int		phase;
	public int		lowerBound;
	public int		magnitude;
	public int		heightLimit;

	public boolean	active		 = false;
	public boolean	visible		 = false;
	public boolean	paused;

	public int		tickCount;
	boolean			finished;
	public int table[][]	= new int[5][6];
	public int lastIndex	= 0;

	public int				index;

	public int				maxIndex;

	public int				currentAngle;
	public int				targetAngle;
	int						firstAngle;
	public int				limitScale;

	boolean					locked;
	boolean					reversed;
	boolean					flipped;
	int						ticks;
	int						maxTicks;
	int						lastTick;
	int						counter;

	public final int currentLevel()
	{
		// Caps the combined level at 9. With sizeA=1 and sizeB=1 this gives 1; with sizeA=5 and
		// sizeB=7 the sum of 11 is capped to 9.
		return Math.min(sizeB + sizeA - 1, 9);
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
		int speed;

		maxIndex = Track.pointCount - 8;
		speed = Track.ys[8];
		remaining = points;
		state = 0;
		stateTicks = 0;

		limitScale = 30 * 4096;
		cursor = 0;
		stepIndex = 0;

		levels = new byte[size];
		angles = new int[size];
		weights = new int[size];
		offsets = new int[size];
		deltaX = 0;
		deltaY = 0;
		durations = new int[size];
		phase = 0;
		lowerBound = -4096;
		magnitude = 0;
		active = true;
		paused = false;
		tickCount = 0;
		finished = false;
		index = 0;

		for (int i = 0; i < size; i++)
		{
			// Each element takes up to 2 points while points keeps dropping by 2, so levels clamp
			// at 0 once points runs out. With points=5 and size=4, levels are 2, 2, 1, 0.
			int c = Math.min(2, points);
			points -= 2;
			levels[i] = (byte) Math.max(0, c);
			// Element 0 sits at the start position and each later element sits 81920 (64 * 1280)
			// further back.
			angles[i] = -i * (64 * 1280) + Track.xs[8];
			weights[i] = speed;
			offsets[i] = 0;
			durations[i] = 8;
		}

		firstAngle = angles[0];

		int l = table.length;

		for (int i = 0; i < l; i++)
		{
			// The last row (i = l - 1) lands on the start position and earlier rows step back
			// 81920 each. Row 0 ends up 4 * 81920 behind.
			table[i][0] = (i - l + 1) * (64 * 1280) + Track.xs[8];
			table[i][1] = speed;
			table[i][2] = 0;
			table[i][3] = speed;
			table[i][5] = 0;
		}

		lastIndex = l - 1;
		capacity = size;
		count = size;
		// This must follow the fill loop because it reads angles[0] and weights[0]. State is 0
		// here, so the copy always happens.
		resetAngles();

		limitA = Constants.shipStats[shipType][0];
		limitB = Constants.shipStats[shipType][1];
		limitC = Constants.shipStats[shipType][2];
		limitD = Constants.shipStats[shipType][3];

		// Stats 4 and 5 are stored multiplied by 1024.
		scaleE = Constants.shipStats[shipType][4] << 10;
		scaleF = Constants.shipStats[shipType][5] << 10;
	}

	public final int consumed()
	{
		return count - capacity;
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

	/** Return true when the ship is in an active movement state. */
	public final boolean isMoving()
	{
		if (state == 1 || state == 2)
		{
			return true;
		} else
		{
			return false;
		}
	}

	final void resetAngles()
	{
		if (!isMoving())
		{
			currentAngle = angles[0];
			targetAngle = weights[0];
		}
	}

	public static final int blendAngle(int current, int target, int degrees)
	{
		int scaled;
		int radians;

		scaled = FixedMath.hypot(current, target);

		// A vector shorter than ratio(5, 10) keeps the caller's degrees instead of computing a
		// direction.
		if (scaled < FixedMath.ratio(5, 10))
		{
			return degrees;
		} else
		{
			radians = FixedMath.angleOf(FixedMath.divide(current, scaled), FixedMath.divide(target, scaled), false);
			// Maps a turn fraction at 4096 per turn to degrees, then offsets by 270. For example,
			// 1024 gives 90 + 270 = 360, which stays because only values above 360 wrap.
			degrees = 270 + (360 * radians >> 12);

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
		renderer.spawnParticles(angles[index], weights[index], levels[index], alive, index, false);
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
		// 40) this gives 116, and the largest value seen is kept in RaceController.penalty.
		magnitude = y + (13 * x >> 5);

		if (magnitude > RaceController.penalty)
		{
			RaceController.penalty = magnitude;
		}
	}
}
