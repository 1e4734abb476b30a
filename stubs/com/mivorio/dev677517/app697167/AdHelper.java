/*
 * Both methods ignore their arguments and return.
 */
package com.mivorio.dev677517.app697167;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: there is no ad SDK here, so it loads nothing and the ad container
 * stays empty.
 */
public class AdHelper
{
	/** The layout may be null. */
	public static void loadAd(Activity activity, LinearLayout layout)
	{
	}

	public static void reset()
	{
	}
}
