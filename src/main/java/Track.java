import java.io.InputStream;

/**
 * The track of one level: points 20 px apart in 12-bit fixed world units. Each level is a line of
 * "/tracks.txt": pieces "angle*points" (degrees, positive downhill), "G*points" for a gap that
 * drops away, and "Hkind" for a hazard warning at the current point.
 */
public final class Track
{
	private static final int	STEP		= 20 << 12;

	public static int[]			xs;
	public static int[]			ys;
	public static int[]			headings;
	public static int			pointCount;
	public static int[]			sectionEnds;
	public static int[][]		hazards;
	private static boolean[]	gaps;

	/** World units to metres, 12-bit: one pixel is a tenth of a metre. */
	public static int			scale		= 410;

	public static boolean isGap(int i)
	{
		return gaps[i];
	}

	public static void advance(int level)
	{
		String[] pieces = split(readLine(level), ' ');
		// n steps make n + 1 points, so the count starts at 1 for the end point.
		int count = 1;
		int hazardCount = 0;

		for (int i = 0; i < pieces.length; i++)
		{
			if (pieces[i].charAt(0) == 'H')
			{
				hazardCount++;
			}
			else
			{
				count += Integer.parseInt(pieces[i].substring(pieces[i].indexOf('*') + 1));
			}
		}

		xs = new int[count];
		ys = new int[count];
		headings = new int[count];
		gaps = new boolean[count];
		hazards = new int[2][hazardCount];
		pointCount = count;
		int point = 0;
		// From here on this counts hazards already filled in.
		hazardCount = 0;

		for (int i = 0; i < pieces.length; i++)
		{
			String piece = pieces[i];

			if (piece.charAt(0) == 'H')
			{
				hazards[0][hazardCount] = Integer.parseInt(piece.substring(1));
				// The hazard is tied to the point the next piece starts from.
				hazards[1][hazardCount++] = point;
				continue;
			}

			int star = piece.indexOf('*');
			boolean gap = piece.charAt(0) == 'G';
			// A gap falls away at 60 degrees, so only a car in the air clears it.
			int angle = gap ? 60 : Integer.parseInt(piece.substring(0, star));
			int points = Integer.parseInt(piece.substring(star + 1));

			for (int p = 0; p < points; p++, point++)
			{
				// Kept in 0..359, so -30 becomes 330.
				headings[point] = (angle + 360) % 360;
				gaps[point] = gap;
				// Writing point + 1 stays in bounds because count is the step total plus one.
				xs[point + 1] = xs[point] + FixedMath.multiply(FixedMath.cos(angle), STEP);
				ys[point + 1] = ys[point] + FixedMath.multiply(FixedMath.sin(angle), STEP);
			}
		}

		// The end point has no step of its own and takes the last step's heading; a line needs at
		// least one step point.
		headings[point] = headings[point - 1];
		// Ten points per section, the last one shorter. For example, count 25 gives ends 10, 20
		// and 25.
		sectionEnds = new int[(count + 9) / 10];

		for (int i = 0; i < sectionEnds.length; i++)
		{
			sectionEnds[i] = Math.min(count, (i + 1) * 10);
		}
	}

	private static String readLine(int level)
	{
		StringBuffer text = new StringBuffer();

		try
		{
			InputStream in = Track.class.getResourceAsStream("/tracks.txt");

			for (int c; (c = in.read()) != -1;)
			{
				// Each byte becomes one char, so the file is read as single-byte text.
				text.append((char) c);
			}

			in.close();
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e.toString());
		}

		// Blank lines are dropped by split, so they do not count as levels.
		return split(text.toString().trim(), '\n')[level].trim();
	}

	static String[] split(String text, char separator)
	{
		java.util.Vector parts = new java.util.Vector();
		int start = 0;

		for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1)
		{
			// Repeated separators give no empty parts, so "a  b" splits into "a" and "b".
			if (end > start)
			{
				parts.addElement(text.substring(start, end));
			}
		}

		if (start < text.length())
		{
			parts.addElement(text.substring(start));
		}

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
