/*
 * Integer fixed-point math in which 4096 stands for 1.0, plus helpers for packed colors.
 * initTables fills three lookup tables that sin, cos, angleOf, hypot and isqrt read, so it must
 * run before any of them or they hit a null array. angleOf folds a vector into the first quadrant
 * and reads the arcsine table. hypot squares with multiply and takes the root with isqrt.
 * blendColor converts both colors to packed HSV, blends them with lerpColor and converts the
 * result back to RGB. All state is static and shared by every caller.
 */
import java.util.Random;

public final class FixedMath
{
	private static final Random random = new Random();
	private static int              sqrt2Fixed = 2896;
	private static int              piFixed = 25736;
	/**
	 * Arcsine table in 4096ths of a turn, with indices 0..127 spread over x from 0 to sqrt2Fixed.
	 */
	private static int[]            curveTable;
	private static int              angleCount;
	private static short[]          sinTable;
	private static short[]          sqrtTable;

	public static final void initTables()
	{
		int bitsIn;
		int bytesOutBitMod;
		int curve;
		int points;
		int curvePositive;
		int divisor;

		angleCount = 360;
		sinTable = new short[360];
		curvePositive = 4096;
		bytesOutBitMod = 0;
		// Rotation step per degree in 12-bit units: (62830 << 12) / 3600000 truncates to 71.
		divisor = (62830 << 12) / (angleCount * 10000);

		// first quadrant of the sine table by incremental rotation
		for (int line = 0; line < angleCount / 4; ++line)
		{
			// Cosine starts at 4096 and sine at 0, and the sine is stored before each step, so
			// entry 0 is 0.
			sinTable[line] = (short) bytesOutBitMod;
			curvePositive -= bytesOutBitMod * divisor >> 12;
			bytesOutBitMod += curvePositive * divisor >> 12;
		}

		for (int line = angleCount / 4; line < angleCount; ++line)
		{
			if (line < angleCount / 2)
			{
				// Mirrors the first quadrant, so entry 90 copies entry 89 and entry 179 copies
				// entry 0.
				sinTable[line] = sinTable[angleCount / 4 - 1 - (line - angleCount / 4)];
			} else
			{
				// The second half negates the first, giving sin(180 + a) = -sin(a).
				sinTable[line] = (short) (-sinTable[line - angleCount / 2]);
			}
		}

		curveTable = new int[128];

		// arcsine series, scaled to a fraction of a full turn
		for (int line = 0; line < 128; ++line)
		{
			// Maps indices 0..127 linearly onto 0..sqrt2Fixed, the same range that angleOf maps
			// back to an index.
			points = divide(multiply(sqrt2Fixed, line << 12), 128 << 12);
			int square = multiply(points, points);
			int cube = multiply(square, points);
			int fifth = multiply(cube, square);
			int seventh = multiply(fifth, square);
			points = divide(points + multiply(ratio(1, 6), cube) + multiply(ratio(3, 40), fifth) + multiply(ratio(15, 336), seventh), piFixed);
			curveTable[line] = points;
		}

		sqrtTable = new short[256];

		for (int line = 0; line < 256; ++line)
		{
			points = 256;
			bitsIn = 0;

			// Builds the root bit by bit from 256 down to 1 and keeps each bit whose square still
			// fits, so entry i holds floor(sqrt(i * 256)), which is 16 times the root of i; for i
			// = 4, tiles is 1024 and only bit 32 survives.
			for (int tiles = line << 8; points != 0; points >>= 1)
			{
				curve = bitsIn ^ points;

				if (curve * curve <= tiles)
				{
					bitsIn ^= points;
				}
			}

			sqrtTable[line] = (short) bitsIn;
		}
	}

	public static final int nextRandom()
	{
		return random.nextInt();
	}

	public static final int angleOf(int x, int y, boolean normalize)
	{
		int modAngle = 0;
		int angleOffset;
		int tempY;
		int tableIndex;

		// With normalize set, a zero-length vector returns 0 and any other vector is first scaled
		// to unit length by hypot; without it, x and y are used as given.
		if (!normalize || (modAngle = hypot(x, y)) != 0)
		{
			if (normalize)
			{
				x = divide(x, modAngle);
				y = divide(y, modAngle);
			}

			// Rotates the vector into the first quadrant and records the quarter turns removed as
			// an offset in 4096ths of a turn: 0, 1024, 2048 or 3072.
			if (x >= 0)
			{
				if (y >= 0)
				{
					angleOffset = 0;
				} else
				{
					angleOffset = ratio(25, 100);
					tempY = y;
					y = x;
					x = -tempY;
				}
			} else if (y < 0)
			{
				angleOffset = ratio(5, 10);
				x = -x;
				y = -y;
			} else
			{
				angleOffset = ratio(75, 100);
				tempY = x;
				x = y;
				y = -tempY;
			}

			// Above sqrt2Fixed the angle is read through y instead and subtracted from a quarter
			// turn of 1024.
			if (x > sqrt2Fixed)
			{
				tempY = multiply(y, divide(128, sqrt2Fixed));

				if (tempY < 0)
				{
					tempY = 0;
				}

				if (tempY >= 128)
				{
					tempY = 127;
				}
				return angleOffset + (ratio(25, 100) - curveTable[tempY]);
			}

			// divide(128, sqrt2Fixed) is 181, so x = 2896 gives 2896 * 181 >> 12 = 127; the clamps
			// keep negative or rounded-up input inside the table.
			tableIndex = multiply(x, divide(128, sqrt2Fixed));

			if (tableIndex < 0)
			{
				tableIndex = 0;
			}

			if (tableIndex >= 128)
			{
				tableIndex = 127;
			}

			return angleOffset + curveTable[tableIndex];
		}
		return 0;
	}

	public static final int sin(int angle)
	{
		// Java's % keeps the sign, so negatives are shifted up: -90 becomes 270, which reads a
		// negated mirror entry.
		if ((angle %= 360) < 0)
		{
			angle += 360;
		}

		// With angleCount at 360 this leaves the angle unchanged.
		angle = angleCount * angle / 360;
		return sinTable[Math.abs(angle)];
	}

	public static final int sinScaled(int angle)
	{
		// multiply(v, 4096) returns v, so the result is sin(angle) >> 12.
		return multiply(sin(angle), 4096) >> 12;
	}

	public static final int cos(int angle)
	{
		return sin(angle + 90);
	}

	public static final int hypot(int x, int y)
	{
		// multiply keeps the squares in 12-bit units and isqrt returns a 12-bit root, so
		// hypot(4096, 0) gives 4096.
		return isqrt(multiply(x, x) + multiply(y, y));
	}

	/** Approximate length: the larger component plus half the smaller one. */
	public static final int approxHypot(int x, int y)
	{
		int length2;

		if (y < 0)
		{
			y = -y;
		}

		if (x < 0)
		{
			x = -x;
		}

		// Puts the larger magnitude in length2; for (3, -10) the result is 10 + 1 = 11.
		if (y < x)
		{
			length2 = x;
		} else
		{
			length2 = y;
			y = x;
		}

		return length2 + (y >> 1);
	}

	public static final int isqrt(int value)
	{
		int bitFlag;
		int result;
		int remaining;
		int rounded;

		if (value < 0)
		{
			return 0;
		} else
		{
			// Each range shifts value down into 0..255 to index sqrtTable, which holds 16 times a
			// root, and then shifts the estimate back up. Larger ranges add one or two Newton
			// steps, and every path above 255 steps down once if the square overshoots.
			if (value >= 65536)
			{
				if (value >= 16777216)
				{
					if (value >= 268435456)
					{
						if (value >= 1073741824)
						{
							remaining = sqrtTable[value >> 24] << 8;
						} else
						{
							remaining = sqrtTable[value >> 22] << 7;
						}
					} else if (value >= 67108864)
					{
						remaining = sqrtTable[value >> 20] << 6;
					} else
					{
						remaining = sqrtTable[value >> 18] << 5;
					}

					// Two Newton steps of the form (x + value / x) / 2 refine the coarse table
					// estimate for values of 2^24 and above.
					remaining = 1 + remaining + value / remaining >> 1;
					rounded = remaining + 1 + value / remaining >> 1;

					if (rounded * rounded > value)
					{
						--rounded;
					}
				} else
				{
					if (value >= 1048576)
					{
						if (value >= 4194304)
						{
							bitFlag = sqrtTable[value >> 16] << 4;
						} else
						{
							bitFlag = sqrtTable[value >> 14] << 3;
						}
					} else if (value >= 262144)
					{
						bitFlag = sqrtTable[value >> 12] << 2;
					} else
					{
						bitFlag = sqrtTable[value >> 10] << 1;
					}

					bitFlag = 1 + bitFlag + value / bitFlag >> 1;

					if (bitFlag * bitFlag > value)
					{
						--bitFlag;
					}

					rounded = bitFlag;
				}
			} else
			{
				if (value >= 256)
				{
					if (value >= 4096)
					{
						if (value >= 16384)
						{
							result = sqrtTable[value >> 8] + 1;
						} else
						{
							result = 1 + (sqrtTable[value >> 6] >> 1);
						}
					} else if (value >= 1024)
					{
						result = 1 + (sqrtTable[value >> 4] >> 2);
					} else
					{
						result = 1 + (sqrtTable[value >> 2] >> 3);
					}

					rounded = result;

					if (rounded * rounded > value)
					{
						--rounded;
					}
				} else
				{
					rounded = sqrtTable[value] >> 4;
				}
			}

			// The integer root of a 12-bit value is 64 times its fixed-point root. For example,
			// 4096 takes the 4096..16383 branch: 1 + (128 >> 1) = 65 squares past 4096, drops to
			// 64, and the shift returns 4096, which is 1.0.
			return rounded << 6;
		}
	}

	/**
	 * Packs hue, saturation and value into bits 16-23, 8-15 and 0-7. Hue uses sectors about 42
	 * wide that start at 0, 85 and 170 for a red, green or blue maximum, and & 0xFF wraps negative
	 * hues, so (255, 0, 255) gives -42 and wraps to 214. Grays get hue 0 and black gets saturation
	 * 0.
	 */
	private static int rgbToHsv(int rgbColor)
	{
		int r = rgbColor >> 16 & 255;
		int g = rgbColor >> 8 & 255;
		int b = rgbColor & 255;
		int v = Math.max(Math.max(r, g), b);
		int mn = Math.min(Math.min(r, g), b);
		int hue;
		int saturation;

		if (v == mn)
		{
			hue = 0;
		} else if (v == r)
		{
			hue = 42 * (g - b) / (v - mn) & 0xFF;
		} else if (v == g)
		{
			hue = 42 * (b - r) / (v - mn) + 85 & 0xFF;
		} else
		{
			hue = 42 * (r - g) / (v - mn) + 170 & 0xFF;
		}

		saturation = v == 0 ? 0 : 255 - 255 * mn / v;
		return hue << 16 | saturation << 8 | v;
	}

	public static int blendColor(int from, int to, int step, int total)
	{
		// The blend runs on packed HSV values, with step taken out of total.
		int blended = lerpColor(rgbToHsv(from), rgbToHsv(to), step, total);
		int hue = blended >> 16 & 0xFF;
		int sat = blended >> 8 & 0xFF;
		int val = blended & 0xFF;
		// Converts the blended HSV back to RGB. hue / 42 picks the sector, and the remainder times
		// 6 spreads 0..41 over 0..246. Hues 252 to 255 give sector 6, which falls to the default
		// case along with sector 5.
		int sector = hue / 42;
		int f = hue - sector * 42;
		f *= 6;
		int p = val * (255 - sat) / 255;
		int q = val * (255 - f * sat / 255) / 255;
		int tParam = val * (255 - (255 - f) * sat / 255) / 255;
		switch (sector)
		{
			case 0:
			{
				return val << 16 | tParam << 8 | p;
			}
			case 1:
			{
				return q << 16 | val << 8 | p;
			}
			case 2:
			{
				return p << 16 | val << 8 | tParam;
			}
			case 3:
			{
				return p << 16 | q << 8 | val;
			}
			case 4:
			{
				return tParam << 16 | p << 8 | val;
			}
			default:
			{
				return val << 16 | p << 8 | q;
			}
		}
	}

	/**
	 * Moves each 8-bit field of color1 toward color2 by alpha / max, so alpha 0 keeps color1's
	 * fields and alpha equal to max gives color2's. max must not be 0. Each field is treated as a
	 * plain number, so a hue blended by blendColor does not wrap around.
	 */
	public static int lerpColor(int color1, int color2, int alpha, int max)
	{
		int b = color1 & 255;
		int g = color1 >> 8 & 255;
		int r = color1 >> 16 & 255;
		r += ((color2 >> 16 & 255) - r) * alpha / max;
		g += ((color2 >> 8 & 255) - g) * alpha / max;
		b += ((color2 & 255) - b) * alpha / max;
		return r << 16 | g << 8 | b;
	}

	/** 12-bit fixed-point product (4096 = 1.0), through long so world coordinates do not overflow. */
	public static final int multiply(int a, int b)
	{
		return (int) ((long) a * b >> 12);
	}

	/**
	 * Shifts a up 12 bits inside a long before dividing so the quotient stays in 12-bit units; a b
	 * of 0 throws ArithmeticException.
	 */
	public static final int divide(int a, int b)
	{
		return (int) (((long) a << 12) / b);
	}

	/**
	 * Builds a 12-bit constant from a fraction: ratio(1, 6) is 4096 / 6 = 682 and ratio(25, 100)
	 * is 1024.
	 */
	public static final int ratio(int numerator, int denominator)
	{
		return divide(numerator, denominator);
	}
}
