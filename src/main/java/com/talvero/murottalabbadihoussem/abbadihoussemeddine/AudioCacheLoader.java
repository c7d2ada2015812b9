package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's cache file FILENAME, registers the map with AudioCacheService under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it was given (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is dropped and no broadcast is sent.
		if (intent == null) return;
		final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try
		{
			// Registered only when the read succeeds. A missing or bad file leaves whatever was
			// registered under that name.
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// putExtras copies every extra of the request, so receivers get FILENAME and
		// MERGE_AND_DELETE back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
