/*
 * Keeps one download record per url in insertion order, guarded by the object's own lock, and
 * drops the oldest record once the count passes capacity. Every setter goes through obtain, which
 * creates a missing record, so any setter can evict. Status changes reach statusListener outside
 * the lock, and read and write turn the map into a JSON array in the app's files and back.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by url, oldest first. Past its capacity the oldest item is dropped and its file
 * deleted. Saved as JSON in the app's files.
 */
public class AudioCacheMap
{
	public interface FileDeleteCallback
	{
		void onDeleteResult(String key, String filePath, boolean success);
	}

	/**
	 * With capacity 0, any record added is dropped at once, since put sees size 1 > 0 and removes
	 * the oldest, which is that record.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both callbacks are volatile and copied to a local before the null check, so another thread
	 * may set them.
	 */
	volatile FileDeleteCallback deleteCallback;
	volatile AudioCacheControl.StatusListener statusListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	final String getDirectory()
	{
		return System.getProperty("java.io.tmpdir") + File.separator + "audio_cache";
	}

	final String createFilePath(String uri)
	{
		// The name is the url's hash in hex; e.g. a hash of 255 gives "ff.audio" under
		// getDirectory.
		return getDirectory() + File.separator + Integer.toHexString(uri.hashCode()) + ".audio";
	}

	final synchronized boolean isAvailable(String uri)
	{
		return items.containsKey(uri);
	}

	final synchronized boolean isStored(String uri)
	{
		final CacheItem item = items.get(uri);
		// Needs both the downloaded flag and a non-empty path, while isAvailable needs only a
		// record.
		return item != null && item.downloaded && item.path.length() > 0;
	}

	final synchronized CacheItem getItem(String uri)
	{
		final CacheItem item = items.get(uri);
		// Never null: an unknown url gets a fresh empty record that is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	final CacheItem.CacheStatus getStatus(String uri)
	{
		return getItem(uri).status;
	}

	final String getFilePath(String uri)
	{
		return getItem(uri).path;
	}

	final String getTempPath(String uri)
	{
		final String path = getFilePath(uri);
		// e.g. "a.audio" gives "a.audio.tmp"; no path gives "".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	final synchronized void setFilePath(String uri, String path)
	{
		obtain(uri).path = path;
	}

	final synchronized void setDownloaded(String uri, boolean downloaded)
	{
		obtain(uri).downloaded = downloaded;
	}

	final synchronized void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	final void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status)
	{
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * Sets an item's status and tells the status listener when it changed.
	 */
	final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		synchronized (this)
		{
			final CacheItem item = obtain(uri);
			// Setting the same status again returns early, so the listener hears only real
			// changes.
			if (item.status == status) return;
			item.status = status;
		}
		// The listener runs after the lock is released, so it may call back into this map.
		final AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(uri, status);
	}

	/**
	 * Adds the other map's items that this one lacks or has not downloaded.
	 */
	final void mergeFrom(AudioCacheMap other)
	{
		final Map<String, CacheItem> others;
		synchronized (other)
		{
			// Snapshot under the other map's lock, then this map is locked per entry, so no thread
			// holds both locks.
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet())
		{
			synchronized (this)
			{
				final CacheItem mine = items.get(entry.getKey());
				// Skipped when this map's record is downloaded or the other's is not; otherwise
				// the other's CacheItem object itself is put here.
				if (mine != null && (mine.downloaded || !entry.getValue().downloaded)) continue;
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			put(uri, item);
		}
		return item;
	}

	private void put(String uri, CacheItem item)
	{
		// Re-putting an existing key keeps its place and size, so only a new key can evict.
		items.put(uri, item);
		if (items.size() <= capacity) return;
		// Iteration starts at the oldest insert; e.g. capacity 2 holding a and b, adding c removes
		// a.
		final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		final Map.Entry<String, CacheItem> entry = oldest.next();
		oldest.remove();
		final String key = entry.getKey();
		final String path = entry.getValue().path;
		// Only an existing file is handed to FileDeleteTask; deleteCallback is read when the
		// result comes, not when the task is made.
		if (path.length() > 0 && new File(path).exists())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
			{
				@Override
				public void onResult(boolean success)
				{
					final FileDeleteCallback callback = deleteCallback;
					if (callback != null) callback.onDeleteResult(key, path, success);
				}
			}).execute(path);
		}
	}

	/**
	 * Reads a map from the app's file of that name; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final InputStream in = context.openFileInput(fileName);
		try
		{
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		// Expects objects with key, status, path, downloaded and progress, as write makes; an
		// unknown status name makes valueOf throw.
		final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (int i = 0; i < array.length(); i++)
		{
			final JSONObject o = array.getJSONObject(i);
			final CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
			item.path = o.getString("path");
			item.downloaded = o.getBoolean("downloaded");
			item.progress = o.getInt("progress");
			// Entries skip put, so reading evicts nothing and deletes no file even past capacity.
			map.items.put(o.getString("key"), item);
		}
		return map;
	}

	final void write(Context context, String fileName) throws IOException
	{
		final JSONArray array = new JSONArray();
		try
		{
			// Only building the JSON holds the lock; the file is written after it is released.
			synchronized (this)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
					final CacheItem item = entry.getValue();
					array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
						.put("path", item.path).put("downloaded", item.downloaded).put("progress", item.progress));
				}
			}
		}
		catch (JSONException e)
		{
			// JSON errors become IOException, the one checked type callers handle.
			throw new IOException(e);
		}
		final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
