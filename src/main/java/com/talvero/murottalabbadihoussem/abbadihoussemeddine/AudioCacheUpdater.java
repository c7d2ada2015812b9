package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY stored at PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has open, and broadcasts SAVED or ERROR with the extras it was
 * given.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started as a foreground service by AudioCacheService.
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "SAVED";
		try
		{
			// A registered map is updated in place. Otherwise the file is read, or a new map is
			// started when there is no file.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// The status is set last, so a listener sees the path and the downloaded flag already
			// set.
			map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// Written back even when the map came from the registry.
			map.write(this, fileName);
		}
		catch (Exception e)
		{
			// Any failure, including a corrupt file, gives ERROR. A map read here is then
			// discarded.
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
