/*
 * Keeps the audio cache map for the cache file that is open now, starts downloads into it and
 * persists it. Map changes and download events are announced to the app as local broadcasts.
 * Loading, saving, downloading and recording a download in another cache file run in the
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater services. Nested
 * receivers take their result broadcasts and update the shared state: currentCache and
 * currentFileName, the one save and one load in flight, the pending-download set and counter, and
 * change and save times. A static name-to-map registry passes maps between these components by
 * file name. While any download is counted the service stays in the foreground; when the count
 * reaches zero it saves if anything changed and leaves the foreground.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind and call the AudioCacheControl methods directly, or start it with
 * one of the AudioCache actions handled in onStartCommand. onCreate must run before any broadcast
 * method, because they all use broadcastManager.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static, so it outlives any one service instance. It maps a cache file name to its in-memory
	 * map and is created on the first registration; until then getCache returns null.
	 */
	private static Map<String,AudioCacheMap> cachesByName;
	/**
	 * Set in onCreate. Every broadcast helper and receiver sends through it, so broadcasts stay
	 * inside this app process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * If set, it gets each status change after the STATUS_CHANGE broadcast has gone out. It is
	 * checked for null before each use.
	 */
	private AudioCacheControl.StatusListener statusListener;
	/**
	 * An empty name means no named cache is open. switchTo then merges the unsaved in-memory map
	 * into the first file opened, and download() passes the empty name on as AUDIO_CACHE_FILENAME.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight. saveCache drops a repeat request for this name, and
	 * AudioCacheSaverReceiver only acts on results whose name matches it. It is null until
	 * onCreate sets it to the empty string.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, used by loadCache to drop duplicate requests and by the loader
	 * receiver to match CANCELLED, FILE_NOT_FOUND and ERROR results.
	 */
	private String loadingFileName;
	/**
	 * A non-empty name here is loaded as soon as the current save finishes, is cancelled or fails;
	 * loadCache clears it when it loads that name.
	 */
	private String queuedFileName = "";

	/**
	 * URIs whose download this service is tracking. The set is kept null rather than empty: each
	 * removal nulls it once it empties, so every reader checks for null, as isPending does.
	 */
	private Set<String> pendingDownloads;
    /**
     * Counts foreground downloads. It goes up once per showForegroundNotification and down when a
     * tracked download completes, is cancelled or fails. Example: two downloads start (2), the
     * first finishes (1) and the notification stays; the second finishes (0), so saveIfChanged
     * runs and stopForeground removes the notification.
     */
    private int activeDownloads;

	/**
	 * Obtained in onCreate and used to post progress updates on the foreground notification's id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update only changes
	 * text and progress on the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Given to every map this service creates or adopts. A successful delete sends DELETED for the
	 * key and path. A failed one sends ERROR with the unable_to_delete_file string formatted with
	 * the path.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback()
	{
		@Override
		public void onDeleteResult(String key, String filePath, boolean success)
		{
			if(success)
				broadcastDeleted(key,filePath);
			else
				broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
		}
	};

	/**
	 * Default map of capacity 1024 created with the instance. onCreate attaches statusCallback to
	 * it, or first replaces it if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(),deleteCallback);

	/**
	 * Set, when a save completes, to the time that save started, not the time it ended.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change and by each load or merge that replaces the map;
	 * hasUnsavedChanges compares it to lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Taken just before the saver starts, so any change after this moment stays newer than
	 * lastSaveTime once the save reports SAVED.
	 */
	private long savingStartTime;

	/**
	 * Listener attached to whichever map is current. Every status change marks the cache as
	 * changed, is broadcast as STATUS_CHANGE with the status enum name and the key, and is then
	 * passed to statusListener.
	 */
	private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			// Stamped first, so a later saveIfChanged sees the change even when nothing else
			// touches the map.
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.STATUS",status.name());
			broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILE",key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if(statusListener!=null)
				statusListener.onStatusChanged(key,status);
		}
	};

	/**
	 * Ignores a null or empty name. A null map removes the entry for the name; otherwise the map
	 * replaces any map already registered under it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName==null || fileName.length()==0)
			return;

		if(cachesByName==null)
			cachesByName = new ConcurrentHashMap<>();

		if(cachesByName!=null)
		{
			if(cacheMap!=null)
				cachesByName.put(fileName,cacheMap);
			else
				cachesByName.remove(fileName);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was registered, or for a name with no
	 * entry.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if(fileName!=null && fileName.length()>0 && cachesByName!=null)
			return cachesByName.get(fileName);

		return null;
	}

	/**
	 * Capacity used for every map this service creates.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}

	public AudioCacheService() {}

	/**
	 * DOWNLOADED carries the source URI and the local path the file was written to.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI",fromUri);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent by download() instead of starting a download when the stored file for the URI still
	 * exists on disk and overwrite was not requested.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI",fromUri);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent from deleteCallback and from deleteCache's async result once a cached file has been
	 * removed.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI",fromUri);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Announces that the named cache file's map is now the current map, after a normal load or a
	 * merge.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME",fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Starts AudioCacheSaver for one file. A second request for the name already being saved is
	 * dropped. A request for a different name replaces savingFileName, so AudioCacheSaverReceiver
	 * then ignores results for the earlier name.
	 */
	private void saveCache(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName==null || fileName.length()==0 || cacheMap==null)
			return;

		if(fileName.equals(savingFileName))
			return;

		Intent saveIntent = new Intent(this,AudioCacheSaver.class);
		// The intent carries only the file name, not the map, so the map is put in the static
		// registry under that name before the saver starts.
		registerCache(fileName,cacheMap);

		saveIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME",fileName);
		savingFileName = fileName;
		// Recorded before the start call; the SAVED handler copies this value into lastSaveTime.
		savingStartTime = System.currentTimeMillis();
		// ContextCompat calls startForegroundService on API 26 and later and plain startService
		// before that.
		ContextCompat.startForegroundService(this,saveIntent);
	}


	/**
	 * Used for cancelled saves and cancelled loads alike; listeners tell them apart only by file
	 * name.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME",fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic ERROR with an empty FILE and no message. It is used for downloads that reported no
	 * message and for failed saves and loads.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILE","");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * ERROR carrying a readable message; the FILE extra holds a download key or a file name,
	 * depending on the caller.
	 */
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.ERROR_MESSAGE",message);
		broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILE",fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Each call counts one more active download. Reusing the same notification id means repeated
     * calls update one notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Mirrors FileDownloader events into the current map. An event applies when it was started for
     * the cache file open now, or when the current map reports the URI as available. Completed,
     * cancelled and failed downloads also settle the foreground counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();
			final String audioCacheFileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUDIO_CACHE_FILENAME");

			// If no cache file is open, currentFileName is empty. A download started then carries
			// an empty AUDIO_CACHE_FILENAME, and "".equals("") makes it count as the current file.
			final boolean isCurrentFile = audioCacheFileName!=null && audioCacheFileName.equals(currentFileName);

            // When a download starts from the FileDownloader
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

                if(fromUri!=null && fromUri.length()>0)
                {
					// Marking the URI pending here also covers downloads this instance did not
					// start, so their end is counted too. The clamp at zero below keeps the
					// counter from going negative when no matching increment happened.
					if(isCurrentFile || currentCache.isAvailable(fromUri))
					{
						String toPath = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH");
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						markPending(fromUri);

						Intent broadcastIntent = new Intent();
						// Re-announced under the AudioCache namespace so listeners need only this
						// service's actions.
						broadcastIntent.setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI",fromUri);
						broadcastIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH",toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
                }
            }

			// When a download completes from the FileDownloader
			if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
                String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

				if(fromUri!=null && fromUri.length()>0)
                {
					if(isCurrentFile || currentCache.isAvailable(fromUri))
					{
						String toPath = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH");

						// The downloaded flag is set before the status change, so listeners
						// reacting to DOWNLOADED already see the item marked as downloaded.
						currentCache.setDownloaded(fromUri,true);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// The autoplay PendingIntent travels with the download. If it has been
						// cancelled, the exception is swallowed so the bookkeeping below still
						// runs.
						boolean autoplay = intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY",false);

						if(autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY_INTENT");

							if(pendingIntent!=null)
							{
								try
								{
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException ex)
								{
									// Do nothing.
								}
							}
						}

						// Must be computed before the URI is removed from pendingDownloads, since
						// isPending would be false afterwards.
						boolean managedDecrement = isCurrentFile || isPending(fromUri);

						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Listeners are told about the file before any save starts or the
						// foreground notification is dropped.
						broadcastDownloaded(fromUri, toPath);

						if(managedDecrement)
						{
							activeDownloads--;

							// Last tracked download finished: the clamp repairs a negative count,
							// changes are saved and the foreground notification is removed.
							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This step runs whether or not the current map took the event. For a download
					// that belongs to another cache file, AudioCacheUpdater records it in that
					// file instead.
					if(!isCurrentFile)
					{
						String toPath = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH");

						// Returns from onReceive entirely. That is harmless here, because the
						// action already matched DOWNLOADED and no other branch can match.
						if(audioCacheFileName==null || audioCacheFileName.isEmpty() || fromUri==null || fromUri.isEmpty() || toPath==null || toPath.isEmpty())
							return;

						// Record the download in the cache file it belongs to.
						Intent updaterIntent = new Intent("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
						// Every extra of the downloader broadcast is copied; the cache file name,
						// KEY and PATH are then set explicitly.
						if(intent!=null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUDIO_CACHE_FILENAME",audioCacheFileName);
						updaterIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.KEY",fromUri);
						updaterIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.PATH",toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
					}
                }
			}

			// When a download progresses on the FileDownloader
			if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

				if(fromUri!=null && fromUri.length()>0)
				{
					if(isCurrentFile || currentCache.isAvailable(fromUri))
					{
						// Both byte counts default to 0 when the extra is absent.
						long bytesDownloaded = intent.getLongExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.PROGRESS_BYTES",0);
						long totalBytes = intent.getLongExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TOTAL_BYTES",0);
						String toPath = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH");

						String filename = "";
						if(toPath!=null)
						{
							// Only the file name is shown in the notification. Example:
							// "/data/files/cache/a1.mp3" gives "a1.mp3"; with no '/' the last '\\'
							// is tried; with neither separator the whole path is used.
							int slashPos = toPath.lastIndexOf('/');

							if(slashPos<0)
								slashPos = toPath.lastIndexOf('\\');

							if(slashPos>=0)
								filename = toPath.substring(slashPos+1);
							else
								filename = toPath;
						}

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) bytesDownloaded, false)
								.build();

						// Posted with the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// When the current download from the FileDownloader is cancelled
			if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.CANCELLED".equals(action))
			{
                String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

				if(fromUri!=null && fromUri.length()>0)
				{
					if(isCurrentFile || currentCache.isAvailable(fromUri))
					{
						// No explicit broadcast is sent; the status change triggers
						// statusCallback, which broadcasts STATUS_CHANGE with CANCELLED.
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

						// Taken before the removal below, for the same reason as in the DOWNLOADED
						// branch.
						boolean managedDecrement = isCurrentFile || isPending(fromUri);

						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if(managedDecrement)
						{
							activeDownloads--;

							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// When an error occurs in the current download from the FileDownloader
			if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.ERROR".equals(action))
			{
                String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

				if(fromUri!=null && fromUri.length()>0)
				{
					if(isCurrentFile || currentCache.isAvailable(fromUri))
					{
						// The map is set to ERROR first; then the downloader's message, if any, is
						// forwarded, else a generic error is sent.
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

						String errorMessage = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.ERROR_MESSAGE");

						if(errorMessage!=null && errorMessage.length()>0)
							broadcastErrorMessage(fromUri,errorMessage);
						else
							broadcastError();

						// Taken before the URI leaves pendingDownloads, since isPending reads that
						// set.
						boolean managedDecrement = isCurrentFile || isPending(fromUri);

						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if(managedDecrement)
						{
							activeDownloads--;

							if(activeDownloads<=0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome clears savingFileName so a new save can start,
     * and then starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();

            // When the current save is completed by the AudioCacheSaver
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                // A result whose name is not the save in flight is ignored, for example one for a
                // save that a later saveCache call replaced.
                if(fileName!=null && fileName.equals(savingFileName))
                {
                    // The save holds the changes made before it started; later ones stay unsaved.
                    lastSaveTime = savingStartTime;

                	broadcastManager.sendBroadcast(new Intent().setAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME", fileName));
                	savingFileName = "";

                	// Load queued file, if applicable. Ignored if blank.
					if(queuedFileName!=null && queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						// Cleared after the call; loadCache also clears it when it loads that
						// name.
						queuedFileName = "";
					}
                }
            }

            // When the current save is cancelled by the AudioCacheSaver
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                if(fileName!=null && fileName.equals(savingFileName))
                {
                	// lastSaveTime is left as it was, so the changes still count as unsaved and
                	// the next saveIfChanged tries again.
                	broadcastCancelled(fileName);
                	savingFileName = "";

					// Load queued file, if applicable. Ignored if blank.
					if(queuedFileName!=null && queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
                }
            }

            // When the current save causes an error in the AudioCacheSaver
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                if(fileName!=null && fileName.equals(savingFileName))
                {
                	// lastSaveTime is not advanced, so a later saveIfChanged retries the save.
                	broadcastError();
					savingFileName = "";

					// Load queued file, if applicable. Ignored if blank.
					if(queuedFileName!=null && queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A normal load makes the loaded map current
     * when its name is still the current file. A MERGE_AND_DELETE load, started by loadIfNotFound,
     * folds another stored file into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();

            // When the current load is completed by the AudioCacheLoader
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                if(fileName!=null && fileName.length()>0)
				{
					// A previously stored file is merged into the current map and then deleted.

					if(intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.MERGE_AND_DELETE",false))
					{
						boolean handledExisting = false;

						if(fileName.length()>0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap otherCache = getCache(fileName);

							if(otherCache!=null)
							{
								handledExisting = true;

								if(otherCache!=null)
								{
									// The adopted map is rewired so its status changes and deletes
									// reach this service.
									otherCache.deleteCallback = deleteCallback;
									otherCache.statusListener = statusCallback;

									// The in-memory entries are merged into the loaded map. That
									// map then becomes current and is registered under the current
									// file name, which registerCache ignores when the name is
									// empty.
									if(otherCache!=currentCache && currentCache!=null)
										otherCache.mergeFrom(currentCache);

									currentCache = otherCache;

									registerCache(currentFileName,currentCache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the merged file was stored.
								File file = getFileStreamPath(fileName);
								final String oldFilePath = file.getAbsolutePath();

								if(file.exists())
								{
									// The delete result is ignored, because the registry and
									// preferences are updated without waiting for it.
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override
										public void onResult(boolean success)
										{
												// The map has already been updated.
										}
									}).execute(oldFilePath);
								}

								// Flagged in preferences so loadIfNotFound never asks for this
								// file again.
								markNotFound(AudioCacheService.this,fileName);

								// Its data now lives in the current map under the current name, so
								// the old registry entry is dropped.
								if(fileName!=null && fileName.length()>0 && cachesByName!=null)
									cachesByName.remove(fileName);
							}
						}

						// Only a real merge marks the cache changed, so the next saveIfChanged
						// writes the merged map, and announces LOADED with the merged file's name.
						if(handledExisting)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}

						// MERGE_AND_DELETE results never reach the normal-load handling below,
						// whether or not anything was merged.
						return;
					}

					// A LOADED for a name that is no longer current is ignored and loadingFileName
					// is left as it is.
					if(fileName.equals(currentFileName))
					{
						// If the registry now holds a different map for this name than the current
						// one, the current in-memory entries are merged into it before it becomes
						// current. If it holds the same object, nothing is merged.
						openCache(fileName,true);

						if(fileName.equals(queuedFileName))
							queuedFileName = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);

						// Cleared last, which lets a later loadCache for the same name go through
						// again.
						loadingFileName = "";
					}
				}
            }

            // When the current load is cancelled from the AudioCacheLoader
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                // Only the load in flight is reported; stale results for other names are ignored.
                if(fileName!=null && fileName.equals(loadingFileName))
                {
					broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // When the file to load is not found by the AudioCacheLoader
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

				// A missing file in merge mode is expected, so it is only flagged to stop
				// loadIfNotFound from retrying it.
				if(intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.MERGE_AND_DELETE",false))
				{
					// No error is needed.
					markNotFound(AudioCacheService.this,fileName);
					return;
				}

				if(fileName!=null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
            }

            // When the current load causes an error in the AudioCacheLoader
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
				// A merge-mode error is dropped quietly and the file is not flagged, so a later
				// loadIfNotFound call will try it again.
				if(intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.MERGE_AND_DELETE",false))
				{
					// No error is needed.
					return;
				}

                String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");

                if(fileName!=null && fileName.equals(loadingFileName))
                {
					broadcastError();
					loadingFileName = "";
                }
            }
        }
    }

	/**
	 * Each receiver field is null while unregistered; onCreate registers it only if null, and
	 * onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads recorded in other cache files. SAVED
     * announces the download; every outcome settles the foreground counter when the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();

            // When the AudioCacheUpdater has saved a downloaded item
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.KEY");

                if(key!=null && key.length()>0)
                {
                    String path = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.PATH");

					// Autoplay is read from this broadcast's own extras, and a cancelled
					// PendingIntent is ignored.
					boolean autoplay = intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY",false);

					if(autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY_INTENT");

						if(pendingIntent!=null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException ex)
							{
								// Do nothing.
							}
						}
					}

					// A true result implies pendingDownloads is non-null, so the removal below
					// needs no null check.
					boolean isPending = isPending(key);

					if(isPending)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;

						broadcastDownloaded(key, path);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

						// Returns so the unpending broadcast below is not sent a second time.
						return;
					}

					// A key that is not pending is still announced, but the counter is left alone.
					broadcastDownloaded(key,path);
                }
            }

            // When the AudioCacheUpdater cancels an update
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.KEY");

                if(key!=null && key.length()>0)
                {
                    // Cancelled updates send nothing to listeners; only the pending set and the
                    // foreground counter are updated.
                    if (isPending(key))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

						if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // When an error occurs in the AudioCacheUpdater
            if("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.KEY");

                if(key!=null && key.length()>0)
                {
                    // Same bookkeeping as a cancelled update: an updater error is not broadcast,
                    // it only releases the pending slot.
                    if (isPending(key))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }




	/////////////
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a binder that wraps this instance, so bound clients call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first: the receivers registered below and every broadcast helper send through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one getNotificationBuilder uses.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, to
            // keep download progress quiet.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

		// The field-initialised map carries deleteCallback but no status listener until this
		// point.
		if(currentCache==null || currentCache==AudioCacheMap.EMPTY)
		    currentCache = new AudioCacheMap(getDefaultCapacity(),deleteCallback);

		currentCache.statusListener = statusCallback;

		// Each registration is guarded by its null field, so a second onCreate on the same
		// instance would not register twice.
		if(downloaderReceiver==null)
		{
			final IntentFilter downloadedIntentFilter = new IntentFilter("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.DOWNLOADING");
			downloadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.PROGRESS");
			downloadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.CANCELLED");
			downloadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.broadcast.ERROR");
			downloadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadedIntentFilter);
		}

		if(saverReceiver==null)
		{
			final IntentFilter savedIntentFilter = new IntentFilter("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.SAVED");
			savedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.CANCELLED");
			savedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheSaver.broadcast.ERROR");
			savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null)
			{
				broadcastManager.registerReceiver(saverReceiver, savedIntentFilter);
				// Reset so no earlier name blocks or matches a save.
				savingFileName = "";
			}
		}

		if(loaderReceiver==null)
		{
			final IntentFilter loadedIntentFilter = new IntentFilter("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.LOADED");
			loadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.CANCELLED");
			loadedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheLoader.broadcast.ERROR");
			loadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loadedIntentFilter);
				// Reset so the first loadCache for any name goes ahead.
				loadingFileName = "";
			}
		}

		if(updaterReceiver==null)
		{
			final IntentFilter savedIntentFilter = new IntentFilter("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.SAVED");
			savedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.CANCELLED");
			savedIntentFilter.addAction("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCacheUpdater.broadcast.ERROR");
			savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null)
				broadcastManager.registerReceiver(updaterReceiver, savedIntentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no result broadcast arrives while the service tears
		// down.
		if(downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver!=null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFileName was just reset, so this save cannot be dropped as a duplicate. saveCache
		// also registers the map, so it stays reachable by name after this instance is gone.
		saveIfChanged();

		if(currentCache!=null)
		{
			// The map may remain in the static registry, so its callbacks are cut to stop it
			// calling into a destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches by action. START and SET_ITEM do nothing; for any other action, except START, the
	 * service must already have gone through onCreate. START_NOT_STICKY means the system does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.START"))
		{

		}
		else if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If that is empty too,
			// saveCache ignores the request.
			if(fileName==null || fileName.length()==0)
				if(currentFileName!=null && currentFileName.length()>0)
					fileName = currentFileName;

			// With ONLY_IF_CHANGED false, the default, the save always runs; with true it runs
			// only when hasUnsavedChanges holds.
			boolean onlyIfChanged = intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.ONLY_IF_CHANGED",false);
			boolean wantsSave = false;

			if(!onlyIfChanged || hasUnsavedChanges())
				wantsSave = true;

			if(wantsSave)
				saveCacheFile(fileName);
		}
		else if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME");
			if(fileName==null || fileName.length()==0)
				if(currentFileName!=null && currentFileName.length()>0)
					fileName = currentFileName;

			// Only starts the loader. The LOADED result is applied only if this name is the
			// current file by then.
			loadCache(fileName);
		}
		else if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.SET_ITEM"))
		{

		}
		else if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY",false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY_INTENT");

			// The outcome is not reported back to the sender beyond the broadcasts download()
			// itself sends.
			download(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if(action.equals("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI");

			deleteCache(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}


	/**
	 * Before any change or save both times are 0, so this is false and saveIfChanged does nothing.
	 */
	private boolean hasUnsavedChanges()
	{
		// Both times are wall-clock millis. lastChangeTime is set on each status change or load,
		// and lastSaveTime, when a save completes, to the time that save started.
		return lastChangeTime>lastSaveTime;
	}

    /**
     * Saves the current map under currentFileName. With no file open, saveCache returns at once.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            saveCache(currentFileName,currentCache);
        }
    }

	/**
	 * Requires a non-null name; an empty name does nothing. Switching to the name already open
	 * does nothing. With a named file open, that file is saved and the new one opened without
	 * merging. With no file open, the in-memory map is merged into the new file's map.
	 */
	public final void switchTo(String fileName)
	{
		if(fileName.length()>0)
		{
			if(currentCache!=null)
			{
				if(fileName.equals(currentFileName))
					return;

				if(currentFileName!=null && currentFileName.length()>0)
				{
					registerCache(currentFileName,currentCache);
					// Must run before openCache, because saveCacheFile reads currentCache, which
					// openCache replaces.
					saveCacheFile(currentFileName);
				}
				else
				{
					openCache(fileName,true);
					return;
				}
			}

			openCache(fileName,false);
		}
	}

	/**
	 * A registry hit adopts that map, rewiring its callbacks and optionally merging the current
	 * map into it. A miss installs a fresh empty map under the name and starts a loader; its
	 * LOADED result later calls openCache(name, true) to pick up the registry entry.
	 */
	private void openCache(String fileName, boolean merge)
	{
		AudioCacheMap otherCache = getCache(fileName);

		if(otherCache==null)
		{
			currentCache = new AudioCacheMap(getDefaultCapacity(),deleteCallback);
			currentCache.statusListener = statusCallback;

			registerCache(fileName,currentCache);
			loadCache(fileName);
		}
		else
		{
			otherCache.deleteCallback = deleteCallback;
			otherCache.statusListener = statusCallback;

			if(merge && currentCache!=null && otherCache!=currentCache)
				otherCache.mergeFrom(currentCache);

			currentCache = otherCache;
		}

		// Set in both branches, so the receivers treat this name as current from now on.
		currentFileName = fileName;
	}

	/**
	 * Starts AudioCacheLoader for one file. A null or empty name is ignored, and a repeat request
	 * for the load in flight is dropped. The loader is started with plain startService, not as a
	 * foreground service.
	 */
	final void loadCache(String fileName)
	{
		if(fileName!=null && fileName.length()>0)
		{
			if(fileName.equals(loadingFileName))
				return;

			Intent loadIntent = new Intent(this,AudioCacheLoader.class);
			loadIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME",fileName);
			loadingFileName = fileName;
			startService(loadIntent);

			if(fileName.equals(queuedFileName))
				queuedFileName = "";
		}
	}




	//////////////////////////////////////////////
	public final boolean downloadFile(String fromUri)
	{
		// Uses the defaults: no overwrite, no autoplay and no PendingIntent.
		return download(fromUri,false,false,null);
	}

	/**
	 * Returns true when the URI is already pending, when its stored file still exists, or when a
	 * download was started. Returns false when no map is open, the URI is null or empty, or there
	 * is no connection.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if(isPending(fromUri))
			return true;

		if(currentCache!=null && fromUri!=null && fromUri.length()>0)
		{
			// A stored record whose file has vanished from disk falls through and is downloaded
			// again.
			if(!overwrite && currentCache.isStored(fromUri))
			{
				String storedFilePath = currentCache.getFilePath(fromUri);
				File storedFile = new File(storedFilePath);

				if(storedFile.exists())
				{
					// Setting READY also stamps lastChangeTime through statusCallback.
					currentCache.setStatus(fromUri,CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri,storedFilePath);
					return true;
				}
			}

			if(ConnectivityChecker.isConnected())
			{
				// QUEUED goes out through statusCallback. The cache directory is created if
				// missing, and a new target path is stored for the URI before the downloader reads
				// it back.
				currentCache.setStatus(fromUri,CacheItem.CacheStatus.QUEUED);
				new File(currentCache.getDirectory()).mkdirs();
				String tempPath = currentCache.createFilePath(fromUri);
				currentCache.setFilePath(fromUri,tempPath);

				// Start the download using the FileDownloader.
				Intent intent = new Intent(this,FileDownloader.class);
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI",fromUri);
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TO_PATH",currentCache.getFilePath(fromUri));
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.ACCEPT_HEADER","audio/*");
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY",autoplay);
				// Tags the download with the open cache file, so FileDownloaderReceiver can later
				// tell current-file events from those of other files.
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUDIO_CACHE_FILENAME",currentFileName);
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TIMESTAMP",System.currentTimeMillis());

				if(pendingIntent!=null)
					intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUTOPLAY_INTENT",pendingIntent);

				// The overwrite argument only decides whether the stored-file check above is
				// skipped; the downloader always gets OVERWRITE false.
				intent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.OVERWRITE",false);
				ArrayList<String> rejectedMimeTypes = new ArrayList<String>();
				rejectedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.UNACCEPTABLE_MIME_TYPES",rejectedMimeTypes);

				// Show downloading notification
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Entering the foreground counts this download before the downloader starts;
				// markPending follows, so completion events decrement the counter.
				showForegroundNotification(notification);
				startService(intent);

				markPending(fromUri);

				return true;
			}
		}

		return false;
	}

    /**
     * Lazily built and shared by the foreground and progress notifications. It is ongoing, and
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

	public final void setDownloaded(String key, boolean isDownloaded)
	{
		if(currentCache!=null)
			currentCache.setDownloaded(key,isDownloaded);
	}

	/**
	 * Creates the set on first use. Set semantics store a URI once, even if it is marked several
	 * times.
	 */
	private void markPending(String fromUri)
	{
        if(pendingDownloads==null)
            pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns false without deleting when no map is open, the URI is empty, the device is offline,
	 * or the item is not stored. Otherwise it returns true at once, even if the stored path is
	 * empty and nothing is done.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		if(currentCache!=null && fromUri!=null && fromUri.length()>0)
		{
			if(ConnectivityChecker.isConnected() && currentCache.isStored(fromUri))
			{
				final String path = currentCache.getFilePath(fromUri);

				// Delete the file asynchronously if the file exists.
				if(path!=null && path.length()>0)
				{
					File file = new File(path);

					// An existing file is deleted in the background. On success the item is marked
					// not downloaded and READY and DELETED is sent; on failure an error message is
					// sent.
					if(file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
						{
							@Override
							public void onResult(boolean success)
							{
								if(success)
								{
									currentCache.setDownloaded(fromUri,false);
									currentCache.setStatus(fromUri,CacheItem.CacheStatus.READY);
									broadcastDeleted(fromUri,path);
								}
								else
									broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,path));
							}
						});

						task.execute(path);
					}
					else
					{
						// A file already missing from disk is marked not downloaded and READY
						// straight away, with no DELETED broadcast.
						currentCache.setDownloaded(fromUri,false);
						currentCache.setStatus(fromUri,CacheItem.CacheStatus.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * This query and the accessors below forward to the current map. Without one they return a
	 * neutral value: false, CacheItem.empty() or the empty string.
	 */
	public final boolean isStored(String fromUri)
	{
		if(currentCache!=null)
			return currentCache.isStored(fromUri);

		return false;
	}

	public final boolean isAvailable(String fromUri)
	{
		if(currentCache!=null)
			return currentCache.isAvailable(fromUri);

		return false;
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		if(currentCache!=null)
			return currentCache.getItem(fromUri);

		return CacheItem.empty();
	}

	public final void setProgress(String fromUri, int progress)
	{
		if(currentCache!=null)
			currentCache.setProgress(fromUri,progress);
	}

	public final void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status)
	{
		if(currentCache!=null)
			currentCache.setProgressWithStatus(fromUri,progress,status);
	}

	public final void setStatus(String fromUri, CacheItem.CacheStatus status)
	{
		if(currentCache!=null)
			currentCache.setStatus(fromUri,status);
	}

	public final String getFilePath(String fromUri)
	{
		if(currentCache!=null)
			return currentCache.getFilePath(fromUri);
		return "";
	}

	public final String getTempPath(String fromUri)
	{
		if(currentCache!=null)
			return currentCache.getTempPath(fromUri);
		return "";
	}

	public final String getCacheDirectory()
	{
		if(currentCache!=null)
			return currentCache.getDirectory();
		return "";
	}

	/**
	 * Only a QUEUED or DOWNLOADING item can be cancelled. The map's status is not changed here; it
	 * changes when FileDownloader answers with CANCELLED.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if(currentCache!=null && fromUri!=null && fromUri.length()>0)
		{
			CacheItem.CacheStatus status = currentCache.getStatus(fromUri);

			if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				// Send the cancellation intent to the FileDownloader.
				Intent downloaderCancelIntent = new Intent("com.talvero.murottalabbadihoussem.abbadihoussemeddine.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloaderCancelIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FROM_URI", fromUri);
				downloaderCancelIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TIMESTAMP",System.currentTimeMillis());
				downloaderCancelIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(downloaderCancelIntent);
			}
		}
	}

	/**
	 * Requires a non-null name. It starts a MERGE_AND_DELETE load for another stored cache file
	 * unless that file is flagged as missing or is the current file. The AudioCacheLoaderReceiver
	 * merge path then folds it into the current map.
	 */
	public final void loadIfNotFound(final String fileName)
	{
		if(fileName.length()>0)
		{
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs!=null)
				notFound = prefs.getBoolean("notfound_"+fileName, false);

			// Skip files already known to be missing and the current file.
			if(!notFound && !fileName.equals(currentFileName))
			{
				Intent loadIntent = new Intent(this,AudioCacheLoader.class);
				loadIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.FILENAME",fileName);
				loadIntent.putExtra("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.MERGE_AND_DELETE",true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Saves the current map under the given name, which need not be currentFileName.
	 */
	private void saveCacheFile(String fileName)
	{
		saveCache(fileName,currentCache);
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Writes "notfound_" plus the name as true in the "AudioCacheService" preferences; apply()
	 * commits it in the background. No method here resets the flag.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName!=null && fileName.length()>0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs!=null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor!=null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
}
