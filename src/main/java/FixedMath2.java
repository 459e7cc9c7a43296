/** 12-bit fixed-point arithmetic (4096 = 1.0), through long so world coordinates do not overflow. */
public final class FixedMath2
{
	public static final int multiply(int a, int b)
	{
		return (int) ((long) a * b >> 12);
	}

	public static final int divide(int a, int b)
	{
		return (int) (((long) a << 12) / b);
	}

	public static final int ratio(int numerator, int denominator)
	{
		return (int) (((long) numerator << 12) / denominator);
	}
}
