/*
 * Schedules a repeating tick on the main looper: start posts the first run one interval later,
 * each run reposts itself, and stop clears the flag and removes any pending post.
 */
package com.mivorio.dev677517.app697167;

import android.os.Handler;
import android.os.Looper;

/** Runs the given tick on the main thread every half second from start() until stop(). */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable onTick)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				onTick.run();
				// Reposting after the tick keeps the chain going until stop removes it.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starting again while running changes nothing. */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
