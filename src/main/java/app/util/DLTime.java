package app.util;

/**
 * A point in time that can be stored as text: new DLTime(t.toString()) gives the same time.
 */
public class DLTime
{
	long millis;

	public DLTime()
	{
		millis = System.currentTimeMillis();
	}

	public DLTime(String text)
	{
		// Expects text written by toString(). Other text throws NumberFormatException.
		millis = Long.parseLong(text);
	}

	/**
	 * Milliseconds from the given time to this one.
	 */
	public long getDiffTime(DLTime from)
	{
		// The result is negative when from is later: 1000 - 1500 gives -500.
		return millis - from.millis;
	}

	@Override
	public String toString()
	{
		return Long.toString(millis);
	}
}
