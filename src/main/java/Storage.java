/** Resources packed in the MIDlet suite's JAR. */
public final class Storage
{
	public static boolean exists(String path)
	{
		java.io.InputStream in = Storage.class.getResourceAsStream(path);

		if (in == null)
		{
			return false;
		}

		try
		{
			// The stream is opened only to test presence, so a failed close still counts as found.
			in.close();
		}
		catch (java.io.IOException e)
		{
		}

		return true;
	}
}
