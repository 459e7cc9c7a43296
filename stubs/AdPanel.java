/**
 * Stand-in for an ad network's client (not the real network): it shows a placeholder panel that
 * closes on a key or after a few seconds with result 2 (seen, nothing bought). It never answers 4
 * (paid) unless a test sets paidResult.
 */
public final class AdPanel
{
	/** Shown for this long before it closes by itself, in ms. */
	private static final int	SHOW_TIME	= 3000;

	public boolean				enabled		= true;
	public boolean				closed		= true;
	public Painter				content;
	/** The result a closed ad reports; only a test sets it to 4. */
	public int					paidResult	= 2;
	private int					time;
	private boolean				keyed;

	public boolean isReady(int placement)
	{
		return enabled;
	}

	public void show()
	{
		closed = false;
		keyed = false;
		time = 0;
		content = new Painter();
		content.setValue(1, 1, 3);
		content.setItem(0, Painter.LABEL, Screen.getString(79), null, -1);
		content.setMode(4);
		int w = Screen.getWidth();
		content.setBounds(w >> 3, Screen.getHeight() >> 2, w - (w >> 2), Screen.getHeight() >> 1);
	}

	/** 0 while the ad shows, then its result; with no ad showing, 2 at once. */
	public int keyResult(int ms)
	{
		if (closed)
		{
			return 2;
		}

		time += ms;
		int[] event = content.update(ms);

		if (event != null || time > SHOW_TIME)
		{
			closed = true;
			return paidResult;
		}

		return 0;
	}

	/** The label of the ad's link in the main menu. */
	public String getUrl()
	{
		return enabled ? Screen.getString(79) : null;
	}
}
