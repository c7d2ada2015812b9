package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each result as a local broadcast. The status is also written to preferences so
 * other components can read it.
 */
public class Audioplayer_1607680150_6f6bc6a01d_PlaylistManager extends IntentService {

	// ================================================================================================================
	// CLASS VARIABLES
	// ================================================================================================================

	// The singleton instance of the current playlist, made available for access by other Activities and Services
	private static Playlist currentPlaylist;

	// Maximum playlist age used when a LOAD intent does not specify one
	private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 86400000L;

	// ================================================================================================================
	// INSTANCE MEMBER VARIABLES
	// ================================================================================================================

	// The broadcaster used to broadcast information to other components
	private LocalBroadcastManager broadcaster;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For use when loading or saving a playlist
	private volatile Playlist.PlaylistFile playlistFile;

	// For use when expanding a playlist
	private volatile Playlist.PlaylistExpander expander;

	// Set to true if this PlaylistManager is cancelled
	private volatile boolean cancelled;

	// ================================================================================================================
	// CONSTRUCTOR - From IntentService
	// ================================================================================================================

	public Audioplayer_1607680150_6f6bc6a01d_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audioplayer_1607680150_6f6bc6a01d_PlaylistManager");
	}


	// ================================================================================================================
	// STATIC NESTED TYPES
	// ================================================================================================================

	// Accepted actions
	static final class Action {
		static final String LOAD = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.action.CANCEL";
	}

	// Accepted extras
	static final class Extra {
		static final String FILES_RES_ID = "com.example.recitationplayer.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.example.recitationplayer.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.example.recitationplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.example.recitationplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String FILENAME = "com.example.recitationplayer.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.example.recitationplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String SAVE_AFTER_EXPANDING = "com.example.recitationplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String PLAYLIST_ID = "com.example.recitationplayer.PlaylistManager.extra.PLAYLIST_ID";
		static final String STATUS = "com.example.recitationplayer.PlaylistManager.extra.STATUS";
	}

	// Sent broadcasts
	static final class Broadcast {
		static final String PLAYLIST_LOADED = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.broadcast.ERROR";
	}

	// Preference keys
	static final class Keys {
		static final String STATUS = "STATUS";
	}

	// ================================================================================================================
	// LIFECYCLE METHODS - from Service
	// ================================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local broadcaster, so onCreate must run before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running file command unless a playlist is being saved, and any running expansion
		if (status!= PlaylistStatus.SAVING && playlistFile!=null && (playlistFile.isLoading() || playlistFile.isSaving())) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander!=null && (expander.isPending() || expander.isExpanding())) expander.cancelExpanding();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent!=null) {
			final String action = intent.getAction();

			if (Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Action.LOAD.equals(action)) {
				// Loading a Playlist - set the status
				setStatus(PlaylistStatus.LOADING);

				// Extract additional information passed in with intent
				final String filename = intent.getStringExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.FILENAME);
				// When no age extra is given, the one-day default applies (86400000 ms = 24 h).
				// createLoadIntent passes 0, which turns off the age check.
				final long maxAge = intent.getLongExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_MILLISECS);

				// An empty or missing filename ends the load before any PlaylistFile is made. In
				// that case the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					// If no filename was specified, we cannot process and exit immediately
					// Send broadcast to any Activities that registered to be notified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the Playlist from the local file after confirming the file age within max limit
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// If this PlaylistManager was cancelled while loading the playlist, broadcast the error
				// and exit immediately without processing the result
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel that arrives during loading wins over any result, so a playlist
					// loaded late is thrown away.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the Playlist has been loaded from the local file, send a PLAYLIST_LOADED broadcast
				if (loadedPlaylist != null) {
					// Send broadcast to any Activities that registered to be notified
					if (loadedPlaylist != null) {
						// currentPlaylist is replaced only on success. A stale, missing or failed
						// load leaves the previous playlist in place.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Update the currentPlaylist
						Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.currentPlaylist = loadedPlaylist;

						loadedIntent.putExtra(Extra.FILENAME, filename);
						loadedIntent.putExtra(Extra.PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}

					// A Playlist has been loaded, so processing is complete; exit immediately
					return;
				} else {
					// Otherwise, the Playlist could not be loaded. Broadcast a PLAYLIST_NOT_LOADED broadcast
					// and exit immediately
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING if the file was cancelled or failed without an exception.
					notLoadedIntent.putExtra(Extra.STATUS, status.name());
					notLoadedIntent.putExtra(Extra.FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if (Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Action.EXPAND.equals(action)) {
				// Expanding a Playlist - set the status
				setStatus(PlaylistStatus.EXPANDING);

				// Set Playlist p to the current playlist
				final Playlist p = currentPlaylist;

				// If the Playlist has not been defined, send the broadcast immediately and exit
				if (p == null) {
					// An expansion needs a playlist already loaded or set. Without one it fails
					// and there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String id = p.id;

				// Extract all additional information passed in with the intent
				final int filesResId = intent.getIntExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.FILES_RES_ID, 0);
				// A missing resource id arrives as 0, which getStringArray does not accept. All
				// four ids must be sent.
				final int titlesResId = intent.getIntExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, false));

				Playlist playlistToSave = null;

				// If this PlaylistManager was cancelled before the expansion began, broadcast an error
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					// Retrieve the app's Resources before proceeding
					final Resources res = getResources();
					if (res != null) {
						// Create the expander and expand the Playlist from the tracks specified in the res ID's passed in as Extras
						this.expander = new Playlist.PlaylistExpander(p.id, p.name);
						if (expander != null) {
							// These four arrays are passed to addTracks together, so they are
							// meant to be indexed in parallel.
							final String[] tracks = res.getStringArray(filesResId);
							final String[] trackTitles = res.getStringArray(titlesResId);
							final String[] trackDescriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.author = p.author;
							expander.category = p.category;
							final Playlist.PlaylistExpander result = expander.addTracks(tracks, trackTitles, trackDescriptions, trackTypes);
							playlistToSave = result.getPlaylist();
						}
					}
				}

				// If the PlaylistExpander was cancelled while expanding, broadcast a cancelled error
				// and exit immediately without processing the result
				if (expander != null && expander.isCancelled()) {
					// Send broadcast to any Activities that registered to be notified
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Cancellation is checked before the result, so a finished but cancelled
					// expansion is never published.
					broadcastError(null, p.id);
					return;
				}

				// If a Playlist was created successfully, send a PLAYLIST_EXPANDED broadcast
				if (playlistToSave != null) {
					// Update the status, caching the change in Preferences
					// so that other components can read the value until it changes again
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the AudioService of the expanded playlist
					AudioService.onPlaylistExpanded(playlistToSave);
				} else {
					// Otherwise, no new Playlist was successfully created;
					// return a new broadcast expanding error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// id was captured before expanding, so the error names the playlist that was
					// asked to expand.
					broadcastError(null, id);
					return;
				}

				// Send broadcast to any Activities that registered to be notified
				if (playlistToSave != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Update the currentPlaylist
					Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.currentPlaylist = playlistToSave;

					expandedIntent.putExtra(Extra.PLAYLIST_ID, playlistToSave.id);
					broadcaster.sendBroadcast(expandedIntent);
				}

				// If the Playlist should be saved immediately after expanding, do so after broadcasting
				// the PLAYLIST_EXPANDED broadcast
				if (saveAfterExpanding) savePlaylist(playlistToSave, filename);

				// When no save follows, the status stays EXPANDED.
				return;
			}
			else if (Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Action.SAVE.equals(action)) {
				// Saving a Playlist - set the status
				setStatus(PlaylistStatus.SAVING);

				// Save the currently active Playlist to the specified file
				savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
			}
			else if (Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Action.CANCEL.equals(action)) {
				// Cancel action is handled in onStartCommand (so it can stop this Service before
				// pending actions are handled in onHandleIntent). So nothing to do here, exit
			}
		} // End of if (intent!=null)
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check the incoming intent's Action to determine whether it is a user cancellation
		if (intent != null) {
			// CANCEL is handled here, on the main thread, because onHandleIntent runs the queued
			// intents one after another. A cancel placed in the queue would only be seen after the
			// work it is meant to stop.
			final String action = intent.getAction();

			// If we received a CANCEL action, stop this service
			if (Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.Action.CANCEL.equals(action)) {
				// Store the cancelled flag so any file commands and asynchronous tasks also can be stopped
				cancelled = true;

				// If a file command is running, stop it
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

				// If the PlaylistExpander is currently expanding, cancel the operation
				if (expander != null) expander.cancelExpanding();

				// This will cause onDestroy to be called after any current invocation of onHandleIntent has returned
				stopSelf();
			}
		}

		// Call the super method which will handle any other flags and actions and end by calling onHandleIntent
		return super.onStartCommand(intent, flags, startId);
	}

	// ================================================================================================================
	// STATIC ACCESSOR METHODS FOR READING PUBLIC VALUES
	// ================================================================================================================

	static Intent createLoadIntent(Context c, String filename) {
		final Intent loadIntent = new Intent(Action.LOAD, null, c, Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.class);
		loadIntent.putExtra(Extra.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is
		// accepted.
		loadIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference name must match the one in saveStatus, or readers will never see the
		// status the service writes.
		final String PREFS_NAME = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager";

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Keys.STATUS)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
			// constant breaks status values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(Keys.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.";
	}


	/**
	 * This sets the playlist that EXPAND and SAVE act on, without going through the service.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	// ================================================================================================================
	// PLAYLIST FILE HANDLING METHODS
	// ================================================================================================================

	/**
	 * Load the specified Playlist, and returns it if successful
	 * (If unsuccessful, it will return null - check the status to see why)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Create a new PlaylistFile to load the file
		playlistFile = new Playlist.PlaylistFile();

		// Return immediately if the PlaylistFile could not be created
		if (playlistFile == null) return null;

		// A cancelled or failed file leaves p null with the status unchanged, and the caller
		// reports that as not loaded.
		Playlist p = null;
		try {
			// Store the current time for comparison with the saved Playlist's last modified date
			final long now = System.currentTimeMillis();

			// Attempt to load the PlaylistFile from the specified file
			playlistFile.load(this, filename);

			// If the PlaylistFile was cancelled or failed while loading, return null without processing the result
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// Extract the file's last modified date and compare it with the current system time
				final long msSinceUpdated = now - playlistFile.lastModified;
				// A lastModified in the future (negative age) also counts as stale. Example: with
				// maxAge 86400000, a file modified 90000000 ms ago is stale.
				if (maxAgeMillisecs > 0 && (msSinceUpdated < 0 || msSinceUpdated > maxAgeMillisecs)) {
					// The playlist file is older than the allowed maximum age
					// Update the status and exit with null (indicating an unsuccessful load)
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Otherwise, the playlist file is within expiry date - convert the PlaylistFile
					// to a Playlist and mark it as fresh
					p = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Notify the AudioService of the loaded playlist
					AudioService.onPlaylistLoaded(p);
				}
			}
		} catch (final FileNotFoundException e) {
			// NOT_FOUND is caught before the general IOException so that a missing file can be
			// told apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
			p = null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			p = null;
		}

		// Return the new Playlist or null if the PlaylistFile could not be loaded
		return p;
	}

	/**
	 * Save the specified Playlist to the specified file
	 * (If unsuccessful, this method will update the status and send an ERROR broadcast).
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// Bad input is reported as ERROR_SAVING without touching playlistFile.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Update the status, caching the change in Preferences
		// so that other components can read the value until it changes again
		setStatus(PlaylistStatus.SAVING);

		// Create a new PlaylistFile based on the new Playlist
		playlistFile = new Playlist.PlaylistFile(p);

		// Return immediately if the PlaylistFile could not be created
		if (playlistFile == null) return;

		// Try to save the PlaylistFile
		try {
			playlistFile.save(this, filename);
			// SAVED is set before the broadcast, so receivers that read the status find the final
			// value.
			setStatus(PlaylistStatus.SAVED);

			// Notify any Activities that registered to be notified that the playlist was saved
			broadcastSaved(filename);

		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// ================================================================================================================
	// EVENT HANDLER METHODS
	// ================================================================================================================

	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set before the preferences are written because broadcastError reads the
		// field.
		status = newStatus;
		saveStatus(Keys.STATUS, newStatus);
	}

	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(Broadcast.PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Extra.FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus s) {
		final String PREFS_NAME = "com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager";
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				// commit writes at once on the worker thread, so the status is stored before the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcast.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the field, so setStatus must be called before this to report the right
		// cause.
		errorIntent.putExtra(Extra.STATUS, status.name());
		if (filename != null) errorIntent.putExtra(Extra.FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	// ================================================================================================================
	// STATIC ACCESSOR METHODS
	// ================================================================================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ================================================================================================================
	// STATIC STATE INFORMATION METHODS
	// ================================================================================================================

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
}
