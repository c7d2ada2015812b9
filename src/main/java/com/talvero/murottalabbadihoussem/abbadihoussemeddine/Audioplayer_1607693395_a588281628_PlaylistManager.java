/*
 * Runs playlist jobs on the IntentService worker thread. The intent action picks the job: load a
 * playlist file, expand the current playlist with tracks from string-array resources, or save it.
 * Each step records a PlaylistStatus in the volatile field and also in private SharedPreferences,
 * so static helpers such as readStatus, isLoading and isSaving can check progress from any context
 * without a service instance. Results go out as local broadcasts that carry the status name,
 * filename or playlist id. Successful loads and expansions also replace the static currentPlaylist
 * and notify AudioService. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the running job and stops the service.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607693395_a588281628_PlaylistManager extends IntentService {

    /**
     * This prefix also names the SharedPreferences file that holds the status, and it starts every
     * action and broadcast name below.
     */
    private static final String ACTION_PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.Audioplayer_1607693395_a588281628" + 
        ".PlaylistManager";
    /**
     * Extras use a shorter prefix than actions, so receivers must read them with these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine" + 
        ".PlaylistManager";
    
    private static final String STATUS_SHARED_PREF_NAME = ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +  ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +  ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX +  ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX +  
		".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX +  
		".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX +  
		".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX +  
		".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX +  
		".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =  EXTRA_PREFIX +  
		".extra.STATUS";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + 
        ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + 
        ".broadcast.ERROR";
 
    /**
     * One day in milliseconds, used when a LOAD intent has no max-age extra; for example, a file
     * last modified 25 hours before loading starts counts as STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
    
    /**
     * The last status set through setStatus; broadcasts copy its name into EXTRA_STATUS and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while the worker
     * thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile; 
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so it outlives any single service instance; load and expand broadcasts replace it,
     * and the SAVE and EXPAND jobs read it.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1607693395_a588281628_PlaylistManager() {
        super("Audioplayer_1607693395_a588281628_PlaylistManager");
    }
	
	/**
	 * Builds an explicit LOAD intent aimed at this service that carries the filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
			Audioplayer_1607693395_a588281628_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
    /**
     * Returns the parsed Playlist or null. A null result covers cancellation, failure, a stale
     * file, a missing file and an IO error, and only the last three change the status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
       	playlistFile = new Playlist.PlaylistFile();
       	
        if (playlistFile != null) {        
            try {
            	// Captured before load so the age is measured against the moment loading began.
            	final long currentTime = System.currentTimeMillis();
            	
                playlistFile.load(this, filename);
                
                // Returns without touching the status, so it stays LOADING from onHandleIntent and
                // the caller then checks for cancellation.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                	return null;
                }
                
                // Example: currentTime 1,000,000 and lastModified 900,000 give fileAge 100,000,
                // which is fresh under a one-day limit. A negative age, meaning the timestamp is
                // later than now, is stale too.
                final long fileAge = currentTime - playlistFile.lastModified;
                // A max age of zero or less skips the check entirely.
                if (maxAgeMilliSecs > 0) {
	                if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
	                	setStatus(PlaylistStatus.STALE);
	                	
	                	return null;
	                }
                }

                Playlist p = playlistFile.toPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                
            	// AudioService learns of the playlist before onHandleIntent sends the loaded
            	// broadcast.
            	AudioService.onPlaylistLoaded(p);

                return p;
            } 
            catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
         
        return null;
    }
    
    
    /**
     * Returns UNKNOWN when the key is absent. A stored string that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = 
    		context.getSharedPreferences(STATUS_SHARED_PREF_NAME, 
	    		Context.MODE_PRIVATE);
		
	    if (sharedPrefs != null) {
	    	if (sharedPrefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
			}
	    }
		
		return status;
    }
    
    
    /**
     * Adds the trailing dot so receivers can build full names, e.g. prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }
    
    
    /**
     * If the playlist or filename is missing, this reports ERROR_SAVING and sends an error
     * broadcast. Otherwise the status moves SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
    		return;
    	}
    	
   		setStatus(PlaylistStatus.SAVING);
   		
    	// Replaces playlistFile, so a cancel that arrives during the save marks this new object.
    	playlistFile = new Playlist.PlaylistFile(playlist);
    	
    	if (playlistFile == null) {
    		return;
    	}
    	
        try {
        	playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
		catch (IOException e) {
			e.printStackTrace();
			
    		setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    
    /**
     * True only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
    	boolean isExpanding = false;
    	
    	if (readStatus(context) == PlaylistStatus.EXPANDING) {
    		isExpanding =  true;
    	}
    	
        return isExpanding;
    }
    
    
    /**
     * EXPANDING also counts as loading, and isSaving treats it the same way, so both report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	boolean isLoading = false;
    	
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		isLoading =  true;
    	}
    	
        return isLoading;
    }
    
    
    static boolean isSaving(ContextWrapper context) {
    	boolean isSaving = false;
    	
    	PlaylistStatus status = readStatus(context);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
    		isSaving =  true;
    	}
    	
        return isSaving;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so no broadcast can be sent before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override 
    public void onDestroy() {
    	// Cancels an unfinished load or save on the file, but not while the status is SAVING, so a
    	// save under way is left to complete.
    	if (status != PlaylistStatus.SAVING && playlistFile != null &&
    	 	(playlistFile.isLoading() || playlistFile.isSaving())) {
    		
    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    	}
    	
    	// A pending expander is cancelled as well as a running one.
    	if (expander != null && (expander.isExpanding() || expander.isPending())) {
    		expander.cancelExpanding();
    	}
    	
    	super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent i) {
        // Null intents are ignored.
        if (i == null) {
        	return;
        }
        
    	final String action = i.getAction();
        
        if (ACTION_LOAD.equals(action)) {
           	setStatus(PlaylistStatus.LOADING);
           	
           	final String filename = i.getStringExtra(EXTRA_FILENAME);
           	// The one-day default applies only when the extra is absent; createLoadIntent always
           	// sets it.
           	final long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
           		DEFAULT_MAX_AGE_MILLISECS);
           	
           	// An empty or null filename reports ERROR_LOADING, and the broadcast carries no usable
           	// filename.
           	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		sendErrorBroadcast(filename, null);
           		return;
           	}
           	
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loadPlaylist returns. It catches the flag set by onStartCommand, a
			// cancelled file state, or an expander cancelled earlier, and CANCELLED_LOADING
			// replaces whatever status loadPlaylist left.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				
				return;
			}
			
			if (p != null) {
				if (p != null) {
	    			sendLoadedBroadcast(filename, p);
				}
			}
			else {
				// The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the file reported failure.
				sendNotLoadedBroadcast(filename);
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
           	// Expansion builds on currentPlaylist; with none set, it falls through to the error
           	// branch at the end.
           	setStatus(PlaylistStatus.EXPANDING);
           	
           	Playlist cp = currentPlaylist;
           	final String filename = i.getStringExtra(EXTRA_FILENAME);
           	
        	if (cp != null) {
        		final String playlistId = cp.id;
				final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Saves only when the flag extra is true and the filename is not the empty string.
				final boolean save = !"".equals(filename) && 
					i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Resources res = null;

				Playlist p = null;
				
				if (cancelled) {
           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           			sendErrorBroadcast(null, cp.id);
           			return;
           		}
				else {
					if (cp != null) {
						res = getResources();
						
						if (res != null) {
							// The expander starts from the current playlist's id and name, and the
							// remaining metadata is copied over before tracks are added.
							expander = new Playlist.PlaylistExpander(cp.id, cp.name);
							
			            	if (expander != null) {
			            		// The four arrays come from the resource ids in the intent and go
			            		// to addTracks together, whose result gives the expanded playlist.
			            		final String[] audioFiles = res.getStringArray(filesResId);
			            		final String[] titles = res.getStringArray(titlesResId);
			            		final String[] descriptions = res.getStringArray(descriptionsResId);
			            		final String[] trackTypes = res.getStringArray(trackTypesResId);
			            		
			        			expander.description = cp.description;
			        			expander.imageUrl = cp.imageUrl;
			        			expander.author = cp.author;
			        			expander.category = cp.category;
			        			
			        			p = expander.addTracks(
			        				audioFiles, titles, descriptions, trackTypes).getPlaylist();
							}
			            	else {
			            		p = null;
			            	}
						}
						else {
        					p = null;
						}
					}
					else {
        				p = null;
					}
            	}
				
				// A cancel during addTracks wins over any result, and the error broadcast keeps
				// the playlist id.
				if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendErrorBroadcast(null, playlistId);

    				return;
        		}
        		
				if (p != null) {
            		// On success the status becomes EXPANDED, AudioService is told, and the
            		// broadcast replaces currentPlaylist. The optional save then moves the status
            		// on to SAVING, then SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(p);
                    
                    if (p != null) {
            			sendExpandedBroadcast(p);
                    }
                    
            		if (save) {
                    	savePlaylist(p, filename);
                    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else {
				// No current playlist, so the error broadcast has neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
        }
        else if (ACTION_SAVE.equals(action)) {
           	setStatus(PlaylistStatus.SAVING);
           	
           	// Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if it is
           	// null.
           	savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }
    
    
    /**
     * Cancel is handled here on the main thread, because onHandleIntent runs only after the
     * intents queued before it have finished. Setting the flag and stopping the playlist file and
     * expander lets the running job end early.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (playlistFile != null) {
	    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    		}
    		
    		if (expander != null) {
	    		expander.cancelExpanding();
    		}
    		
    		// The flags set above let the running job stop early, and stopSelf ends the service
    		// instead of leaving it to drain the queue.
    		stopSelf();
    	}
    	
		// The super call still queues the cancel intent, and onHandleIntent ignores that action.
		return super.onStartCommand(intent, flags, startId);
	}
    
    
    /**
     * Updates the field first, then persists it so the static readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
    
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPrefs = 
    		getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
	    if (sharedPrefs != null) {
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so readStatus sees the new value once setStatus
	    		// returns.
	    		editor.commit();
	    	}
	    }
    }
    
    
    private void sendNotLoadedBroadcast(String filename) {
     	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers why the load produced no playlist.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcast);    	
    }
    

    private void sendExpandedBroadcast(Playlist playlist) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist get
		// the expanded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(broadcast);    	
    }
    
    
    private void sendSavedBroadcast(String filename) {
     	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcast);    	
    }
    
    
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// As with expansion, currentPlaylist is replaced before receivers are told.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(broadcast);    	
    }
    
    
    private void sendErrorBroadcast(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when present, so receivers must allow for either
		// extra being missing.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);    	
    }
}
