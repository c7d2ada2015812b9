package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display facts for ColumnGridLayoutManager.
 */
final class DisplayUtils
{
	private DisplayUtils() {}

	/**
	 * The display's shorter side in pixels, the same in either orientation.
	 */
	static int getScreenWidth(Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080x1920 display gives 1080 whether held upright or sideways, so the column count
		// does not flip with rotation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Columns are fitted to the width in landscape.
	 */
	static boolean shouldFitColumns(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
