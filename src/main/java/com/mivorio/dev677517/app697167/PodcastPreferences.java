/*
 * getPlaybackMode ignores its context and always returns PlaybackMode.STREAM; no stored setting is
 * read.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;

/** The user's playback settings. Streaming is the only mode there is. */
public class PodcastPreferences
{
	public static PlaybackMode getPlaybackMode(Context context)
	{
		return PlaybackMode.STREAM;
	}
}
