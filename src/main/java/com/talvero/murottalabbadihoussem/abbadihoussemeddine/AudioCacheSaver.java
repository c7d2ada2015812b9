package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started as a foreground service by AudioCacheService.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// If no map is registered, ERROR is sent and the file is left as it was.
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Only FILENAME is passed back, unlike the loader and the updater, which echo all extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName));
	}
}
