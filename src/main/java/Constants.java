/** Tuning tables of the cars and the combo rules. */
public final class Constants
{
	/**
	 * Per car: thrust uphill, thrust, drag per 1024, brake, crash speed and hard-landing speed. Ship
	 * shifts the last two left by 10.
	 */
	public static final int[][]	shipStats	= { { 9, 5, 8, 10, -24, -40 }, { 11, 6, 8, 12, -26, -44 }, { 13, 7, 7, 14, -28, -48 } };

	/** Speed at which a speed combo rises; it rearms below heatLow. */
	public static final int		heatHigh	= 30000;
	/**
	 * The gap between heatHigh and heatLow keeps a speed hovering near 30000 from raising the
	 * combo again on every frame.
	 */
	public static final int		heatLow		= 22000;

	/** Share of the landing impact that turns into score: multiplied in twice over 12 bits, 1/64. */
	public static final int		heatScale	= 1 << 18;

	/** The two stat bars of each car, 0..100. */
	public static final int[][]	carStats	= { { 40, 70 }, { 65, 55 }, { 90, 40 } };
}
