package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks which activities are destroyed, so that work posted for one does not run after it is
 * gone.
 */
final class AppLifecycleHelper
{
	/**
	 * Weak keys let a destroyed activity be garbage-collected; this set never keeps one alive.
	 */
	private static final Set<Activity> destroyed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private AppLifecycleHelper() {}

	static void onActivityCreated(Activity activity)
	{
		// Being created again clears the mark, so later work runs.
		destroyed.remove(activity);
	}

	static void onActivityStarted(Activity activity)
	{
		destroyed.remove(activity);
	}

	static void onActivityDestroyed(Activity activity)
	{
		destroyed.add(activity);
	}

	/**
	 * Runs next unless the activity was destroyed.
	 */
	static void proceed(Activity activity, Runnable next)
	{
		// An activity never passed to onActivityDestroyed counts as live, so next runs.
		if (!destroyed.contains(activity)) next.run();
	}
}
