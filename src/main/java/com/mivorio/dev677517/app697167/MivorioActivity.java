/*
 * Subclasses supply the layout, toolbar, colour, parent and analytics hooks; onCreate and the Up
 * handling use the layout, toolbar, parent and reachability ones. ThemeChecker compares a theme
 * name with the configured family string.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. The screen's setContentView() hook runs inside onCreate, then the
 * action bar shows the screen's title and, when isParentReachable(), Up to the first class that
 * getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** Tells whether the app's theme family (R.string.theme_family) is the given one. */
	public static class ThemeChecker
	{
		/**
		 * Exact, case-sensitive comparison; a null themeName gives false.
		 */
		public boolean check(Context context, String themeName)
		{
			return context.getString(R.string.theme_family).equals(themeName);
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** -1 for either colour means none was found. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** Ads load nothing here (see AdHelper), so there is nothing to do later either. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/** The screens inflate their own items; menuFromBase is always false. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuFromBase)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before any isOnline() call, which otherwise answers true; the application
		// context is stored, not this activity.
		NetworkCheck.appContext = getApplicationContext();
		// Runs before the action bar is fetched, so action bar changes the hook makes are seen
		// below.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
			{
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String[] parents;
		// The assignment in the condition runs only for Up on a reachable parent; an empty array
		// falls through to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()
				&& (parents = getParentClassNamesArray()).length > 0)
		{
			// CLEAR_TOP returns to an existing parent instance by removing the activities above
			// it, and finish drops this screen even when the parent was not in the task.
			startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
