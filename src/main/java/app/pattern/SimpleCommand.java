package app.pattern;

import android.os.Handler;

/**
 * A command that is a Handler of the thread it was created on, so Fire() can be reached from
 * messages posted by worker threads. tag and data are free for the owner of the command.
 */
public abstract class SimpleCommand extends Handler implements Command
{
	public int errorCode = 0;
	public int tag = 0;
	public Object data = null;

	protected OnCommandCompletedListener listener = null;

	/**
	 * Only one listener is kept. A later call replaces the earlier one.
	 */
	public void setOnCommandResult(OnCommandCompletedListener l)
	{
		listener = l;
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Calls the listener on whichever thread calls Fire(). Does nothing when no listener is set.
	 */
	protected void Fire()
	{
		if(listener != null)
		{
			listener.onCommandCompleted(this);
		}
	}
}
