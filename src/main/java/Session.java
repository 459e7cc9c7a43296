/** State shared between the menu engine and the game's hooks. */
public final class Session
{
	/** Set when the screen must be painted again. */
	public static boolean	dirty;

	/** The panel shown now. */
	public static Painter	pager;

	/** Hands the url to the phone's browser through MIDlet.platformRequest. */
	public static boolean launch(String url)
	{
		// Any failure of the request comes back as false and is never thrown to the caller.
		try
		{
			Screen.midlet.platformRequest(url);

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
