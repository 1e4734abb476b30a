/*
 * Resolves theme attributes into resource ids and colours, and derives contrasting or dimmed
 * colours from a background. getStyleBackgroundColor and the colour getters read attributes
 * through a context, typically the one getStyle wraps, so a style's values override the base
 * theme.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for tinting the player controls: the style that R.attr.toolbar_theme names and the
 * text colours it gives.
 */
public class ThemeAttrs
{
	/** The resource an attribute of the context's theme refers to, or 0. */
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource; an attribute
		// holding a literal value resolves with resourceId 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the given style laid over its theme. */
	public static Context getStyle(Context context, int styleResId)
	{
		return new ContextThemeWrapper(context, styleResId);
	}

	public static int getPrimaryColor(Context style)
	{
		return getColor(style, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryColor(Context style, int fallbackColor)
	{
		return getColor(style, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** A colour attribute of the context's theme, 0 if it has none. */
	public static int getColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	/** The background of the bar the style is meant for: its colorPrimary. */
	public static int getStyleBackgroundColor(Context context, int styleResId)
	{
		return getColor(getStyle(context, styleResId), R.attr.colorPrimary);
	}

	/** Black on a light colour, white on a dark one, at the alpha of the default control colour. */
	public static int getContrastColor(int backgroundColor)
	{
		// e.g. white has luminance 1.0 and gets 0xDF000000, while black has 0 and gets 0xDFFFFFFF.
		return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? 0xDF000000 : 0xDFFFFFFF;
	}

	/** The colour taken halfway towards the background. */
	public static int getDimmedColor(int backgroundColor, int color)
	{
		// e.g. white 0xFFFFFFFF on black 0xFF000000 gives 0xFF7F7F7F: each colour channel is 255 ×
		// 0.5, truncated to 127.
		return ColorUtils.blendARGB(color, backgroundColor, 0.5f);
	}

	private static int getColor(Context context, int attr, int fallbackColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// An attribute the theme does not define yields fallbackColor.
		int color = values.getColor(0, fallbackColor);
		// The array goes back to its pool and must not be read afterwards, which is why the colour
		// is copied out first.
		values.recycle();
		return color;
	}
}
