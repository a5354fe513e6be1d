package app.pattern;

/**
 * Runs handleCommand() on a worker thread, then fires the completion on the handler's thread
 * unless the command was cancelled.
 */
public abstract class ThreadCommand extends SimpleCommand implements Runnable
{
	protected volatile boolean cancelled = false;

	public abstract void handleCommand();

	@Override
	public void execute()
	{
		// Resetting the flag lets a command run again after it was cancelled.
		cancelled = false;
		new Thread(this).start();
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		handleCommand();

		// Posting to this Handler runs Fire() on the thread that created the command, not on the
		// worker thread.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// This check runs on the handler's thread, so a cancel() made there before the
				// message runs stops the report.
				if(!cancelled)
					Fire();
			}
		});
	}
}
