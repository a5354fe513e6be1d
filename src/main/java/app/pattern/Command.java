package app.pattern;

/**
 * A unit of work that runs on execute() and reports its end to an OnCommandCompletedListener.
 */
public interface Command
{
	/**
	 * Starts the work. Its end is reported to the OnCommandCompletedListener.
	 */
	public void execute();

	public void cancel();

	/**
	 * Zero means success. Callers in this app test getErrorCode() == 0.
	 */
	public int getErrorCode();

	public static interface OnCommandCompletedListener
	{
		public void onCommandCompleted(Command command);
	}
}
