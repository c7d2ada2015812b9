package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The application hands it its context.
 */
final class ConnectivityChecker
{
	/**
	 * Holds the application context handed over by the app, not an activity.
	 */
	private static Context context;

	static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	static boolean isConnected()
	{
		// Before setContext it reports no connection.
		if (context == null) return false;
		final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
