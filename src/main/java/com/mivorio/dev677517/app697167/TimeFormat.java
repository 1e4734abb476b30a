/*
 * Truncates to whole seconds and has no hour field: 125,000 ms gives 2:05, and 3,723,000 ms gives
 * 62:03.
 */
package com.mivorio.dev677517.app697167;

import java.util.Locale;

/** Positions and durations as m:ss labels. */
public class TimeFormat
{
	public static String format(long ms)
	{
		long seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
