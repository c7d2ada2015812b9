/*
 * Runs playlist work on the IntentService's worker thread, one intent at a time. A load intent
 * reads a playlist file, checks its age and keeps the result in a static field. An expand intent
 * builds a fuller playlist from that stored one and four string-array resources, and can then save
 * it. A save intent writes the stored playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static query helpers can report
 * progress from any ContextWrapper. Results go out as local broadcasts, and a cancel intent is
 * caught in onStartCommand on the main thread while onHandleIntent may still be running.
 */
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

public class Audioplayer_1607694367_7ca8e51d98_PlaylistManager extends IntentService {
    /**
     * Shared start of every action and broadcast name below, returned by getActionPrefix so
     * receivers can match them; the extra keys use a different prefix and do not start with it.
     */
    private static final String ACTION_PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.";
    private static final String ACTION_LOAD = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607694367_7ca8e51d98.PlaylistManager";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
    /**
     * Static so it outlives each service instance: later expand and save intents and
     * getLoadedPlaylist callers all read the playlist from here, and load and expand replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607694367_7ca8e51d98_PlaylistManager() {
        super("Audioplayer_1607694367_7ca8e51d98_PlaylistManager");
        // UNKNOWN applies only in memory; the stored status keeps what the last instance wrote
        // until setStatus runs here.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
     * of any age; an intent lacking the extra would use the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607694367_7ca8e51d98_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read, is neither cancelled nor failed, and passes the age
     * check; the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the file's age.
                long currentMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    long fileAgeMillis = currentMillis - this.playlistFile.lastModified;
                    // Example: a max age of 86400000 and a file modified 90000000 ms ago gives
                    // STALE and a null result; a negative age (modified time after now) is also
                    // STALE, and a max age of 0 skips the check.
                    if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here; the caller also stores it
                        // in the static field and broadcasts.
                        playlist = this.playlistFile.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file gets its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored value, so it shows the last status written by any instance. It is UNKNOWN
     * when the key is absent, and otherwise the name saved by saveStatus, mapped back through
     * valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that expand and save act on without loading a file.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
     * Success returns early after the SAVED broadcast, while an IOException falls through to the
     * same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored value in step, under the PREF_STATUS key that
     * getStatus reads.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(status, PREF_STATUS);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before getStatus is next called.
     */
    private void saveStatus(final PlaylistStatus playlistStatus, final String key) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers set the failure status before
     * calling this; the extras for a null filename or id are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist;
    }

    /**
     * These checks read the stored status, so any ContextWrapper can use them without holding a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this app-local manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is marked cancelled, except while the status is SAVING, in which
        // case the file is left alone.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // Expansion is cancelled whether it is running or still pending.
        if (this.expander != null && (this.expander.isExpanding() || this.expander.isPending())) {
            this.expander.cancelExpanding();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default; createLoadIntent always sends
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    loaded = this.loadPlaylist(filename, maxAge);
                    // A cancelled file here means CANCEL stopped its load.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // A cancel wins even when a playlist was read: nothing is stored, and an
                        // error broadcast with CANCELLED_LOADING is sent instead.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist = loaded;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                else {
                    // Reached for a null or empty filename; no file is read.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the stored playlist, so a load or setLoadedPlaylist
                // must come first; otherwise the outer else reports ERROR_EXPANDING.
                Playlist playlist = Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for 0 or an unknown id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A saving request is dropped for an empty filename. A null filename still
                    // passes this check, and savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Set by onStartCommand when a cancel arrived before expansion began.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and name here, and the next lines copy the
                            // remaining metadata so the expanded playlist keeps it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                // expandedPlaylist stays null when resources or the expander is
                                // missing, which leads to ERROR_EXPANDING below.
                                expandedPlaylist = this.expander.addTracks(tracks, trackTitles, trackDescriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked after addTracks returns, because a cancel can arrive while expansion is
                    // still running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the static field is replaced, so later
                        // save and expand intents act on the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, and moves the status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    // No stored playlist, so the error broadcast carries neither filename nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With valid input, savePlaylist sets SAVING again; otherwise it moves straight to
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1607694367_7ca8e51d98_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                // Writing the state directly lets the load in progress see isCancelled, which
                // onHandleIntent checks after loadPlaylist returns.
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancelExpanding();
            }
            // Asks the service to stop; onDestroy then runs its own cancellation of any file or
            // expansion still marked active.
            this.stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, including the cancel intent, which
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
