package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Application;

/**
 * The application: hands ConnectivityChecker its context before any component runs.
 */
public class PlayerApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any activity, service or receiver of the app is created.
		ConnectivityChecker.setContext(getApplicationContext());
	}
}
