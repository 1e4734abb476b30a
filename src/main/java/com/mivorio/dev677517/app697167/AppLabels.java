/*
 * Gives the application's label resource id and turns a resource id into its string. The share
 * actions use these for their fallback text.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;

/** The app's label, the share text of a track that has no description. */
public class AppLabels
{
	public static int getLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId)
	{
		return context.getString(labelId);
	}
}
