/*
 * Checks the fixed-point helpers against double-precision Java maths, with 4096 standing for 1.0
 * and for a full turn. The sine and cosine lookup tables are built once before any test runs. The
 * tests then cover the sine quadrants, angleOf against a reference turn, isqrt on inputs of many
 * sizes, colour blending, and multiply, divide and ratio on values whose products need a long.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FixedMathTest
{
	@BeforeClass
	public static void tables()
	{
		FixedMath.initTables();
	}

	@Test
	public void sineTableHasItsQuadrantsAndSymmetry()
	{
		assertEquals(0, FixedMath.sin(0));
		// A tolerance of 40 out of 4096 is about one percent of the full scale.
		assertEquals(4096, FixedMath.sin(90), 40);
		// The second quadrant mirrors entries 89..0, so sin(150) is the first quadrant's 29 degrees.
		assertEquals(FixedMath.sin(29), FixedMath.sin(150));
		assertEquals(-FixedMath.sin(30), FixedMath.sin(210));
		assertEquals(FixedMath.sin(270), FixedMath.sin(-90));
		assertEquals(FixedMath.sin(0 + 90), FixedMath.cos(0));
		assertEquals(2048, FixedMath.sin(30), 60);
	}

	/** A turn of 4096 measured from +y toward +x, as atan2(x, y). */
	private static int turn(int x, int y)
	{
		// atan2 gives a value in (-π, π]. Dividing by 2π, adding 1 and taking the remainder maps
		// it into [0, 1). For example, (4096, 0) gives π/2, so 0.25 of a turn, which is 1024.
		return (int) Math.round((Math.atan2(x, y) / (2 * Math.PI) + 1) % 1 * 4096);
	}

	@Test
	public void angleOfCoversAllQuadrantsAndPast45Degrees()
	{
		int[][] vectors = { { 4096, 0 }, { 0, 4096 }, { 1000, 4096 }, { 4096, 1000 }, { -4096, 4096 }, { -4096, -3000 }, { 4096, -4096 }, { 3000, -1000 } };

		for (int i = 0; i < vectors.length; i++)
		{
			int x = vectors[i][0];
			int y = vectors[i][1];
			assertEquals(x + "," + y, turn(x, y), FixedMath.angleOf(x, y, true), 40);
		}

		// A zero vector has no direction, and angleOf must then return 0.
		assertEquals(0, FixedMath.angleOf(0, 0, true));
	}

	@Test
	public void isqrtOnEachMagnitudeBranch()
	{
		int[] values = { 100, 300, 2000, 5000, 20000, 70000, 300000, 2000000, 5000000, 20000000, 100000000, 300000000, 1500000000 };

		for (int i = 0; i < values.length; i++)
		{
			int root = (int) Math.sqrt(values[i]);
			// isqrt returns the root shifted left by 6, so shifting right by 6 recovers it. The
			// allowed error is about one percent: for 1500000000 the root is 38729, so the
			// tolerance is 388.
			assertEquals("sqrt " + values[i], root, FixedMath.isqrt(values[i]) >> 6, 1 + root / 100);
		}

		assertEquals(0, FixedMath.isqrt(-5));
	}

	@Test
	public void colourBlends()
	{
		// Halfway from 0 to 0xc8 (200) is 100, which is 0x64 in the red byte.
		assertEquals(0x640000, FixedMath.lerpColor(0, 0xc80000, 50, 100));
		assertEquals(0x00ff00, FixedMath.lerpColor(0xff0000, 0x00ff00, 100, 100));
		assertEquals(0xff0000, FixedMath.blendColor(0xff0000, 0xff0000, 30, 50));
		// Half way from red to blue by hue is green.
		assertEquals(0x00ff06, FixedMath.blendColor(0xff0000, 0x0000ff, 1, 2));
		int grey = FixedMath.blendColor(0x808080, 0x808080, 10, 50);
		// Blending a grey with itself must keep its red and blue channels equal.
		assertEquals(grey >> 16 & 255, grey & 255);
	}

	@Test
	public void fixedPointGoesThroughLong()
	{
		int big = 3000000 << 12 >> 4;
		assertEquals(((long) big * 3 << 12) >> 12 >> 12, FixedMath.multiply(big, 3 << 12) >> 12);
		assertEquals(200000 << 8, FixedMath.divide(200000 << 8, 4096));
		// 4096 / 6 is 682.67, and ratio truncates it to 682.
		assertEquals(682, FixedMath.ratio(1, 6));
		// 4096 is 1.0, so the product 2^42 must pass through a long to return 1 << 30 unchanged.
		assertEquals(1 << 30, FixedMath.multiply(1 << 30, 4096));
	}
}
