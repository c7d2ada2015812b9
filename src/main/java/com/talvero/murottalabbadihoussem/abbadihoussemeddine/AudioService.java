package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Base of the sound service: plays one url at a time through a MediaPlayer, keeps the playback
 * state and audio focus, shows the playback notification and walks the last playlist it was told
 * of on SKIP.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	static final String EXTRA_URL = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.URL";
	static final String EXTRA_TITLE = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.TITLE";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Playback uses id 1. The cache services use 2 and 3.
	 */
	private static final int NOTIFICATION_ID = 1;

	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum AudioFocusState { Focused, NoFocus }

	/**
	 * The playlist that SKIP walks: the one a playlist manager last loaded or expanded.
	 */
	private static volatile Playlist playlist;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioFocusState audioFocusState = AudioFocusState.NoFocus;
	PlaybackController controller;
	FocusListener focusListener;
	private String source;
	private String trackTitle = "";
	private String notificationText = "";

	/**
	 * Static so one assignment serves any service instance. Volatile so skip sees the latest
	 * playlist.
	 */
	static void onPlaylistLoaded(Playlist p) { playlist = p; }

	static void onPlaylistExpanded(Playlist p) { playlist = p; }

	/**
	 * An intent for the sound service with one of its actions, such as "URL" or "STOP".
	 */
	static Intent createCommand(Context context, String action)
	{
		// The explicit class makes every command go to SoundboardService, whichever caller builds
		// it.
		return new Intent("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action." + action, null, context, SoundboardService.class);
	}

	/**
	 * The seek and start/pause calls that the service makes on its MediaPlayer.
	 */
	static final class PlaybackController
	{
		enum PlayerFeature { SEEK_TO }

		final MediaPlayer player;

		PlaybackController(MediaPlayer player) { this.player = player; }

		boolean supports(PlayerFeature feature) { return feature == PlayerFeature.SEEK_TO; }

		void seekTo(int millis) { player.seekTo(millis); }
	}

	/**
	 * Requests and abandons audio focus for the service, and pauses it when focus is lost.
	 */
	final class FocusListener implements AudioManager.OnAudioFocusChangeListener
	{
		/**
		 * Built in onCreate, once the service has its context.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestLegacyFocus(int stream)
		{
			return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonLegacyFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change)
		{
			// Only a permanent loss clears Focused. Transient losses keep it.
			if (change == AudioManager.AUDIOFOCUS_LOSS) audioFocusState = AudioFocusState.NoFocus;
			// All loss codes are negative, so any loss, even a duckable one, pauses and gives
			// focus back.
			if (change < 0) pauseIfPlaying();
		}
	}

	abstract int getForegroundType();

	abstract int getStopType();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	abstract AudioFocusRequest getAudioFocusRequest();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getRewindAction();

	public abstract String getSkipAction();

	protected abstract void onSourceChanged(String source);

	protected abstract void onTrackProgress(String trackId, long time);

	protected abstract void onAudioPaused();

	protected abstract void onAudioResumed();

	protected abstract void onAudioStopped();

	protected abstract void onAudioCompleted();

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusListener = new FocusListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		// Releases the player and leaves the foreground before the service goes.
		stop();
		super.onDestroy();
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}

	/**
	 * Resumes a paused track, or plays the last source again once stopped.
	 */
	void play(Intent intent)
	{
		if (playbackState == PlaybackState.Paused && controller != null)
		{
			requestAudioFocus();
			// Set before refreshNotification, which picks PAUSE or PLAY from the state. Setting it
			// also starts the paused player.
			setPlaybackState(PlaybackState.Playing);
			setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			refreshNotification();
			onAudioResumed();
		}
		else if (playbackState == PlaybackState.Stopped && source != null)
		{
			// After stop or completion, the last source is played again from the start with a new
			// player.
			playSource(source, trackTitle);
		}
	}

	void playUrl(Intent intent)
	{
		playSource(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
	}

	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused) play(intent);
	}

	void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing) pause(true);
	}

	/**
	 * Pauses a playing track; abandonFocus also gives audio focus back.
	 */
	void pause(boolean abandonFocus)
	{
		if (playbackState != PlaybackState.Playing || controller == null) return;
		controller.player.pause();
		// The state becomes Paused before the refresh, so the notification offers PLAY.
		setPlaybackState(PlaybackState.Paused);
		// The position is read after pausing, so it is where playback stopped.
		onTrackProgress(source, controller.player.getCurrentPosition());
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		refreshNotification();
		if (abandonFocus) abandonAudioFocus();
		onAudioPaused();
	}

	void rewind()
	{
		// MediaPlayer rejects seekTo before it is prepared.
		if (controller != null && playbackState != PlaybackState.Preparing) controller.seekTo(0);
	}

	/**
	 * Plays the track after the current one in the playlist, or its first track when the current
	 * one is not in it.
	 */
	void skip()
	{
		final Playlist p = playlist;
		if (p == null || p.tracks.isEmpty()) return;
		final List<AudioItem> tracks = p.tracks;
		int next = 0;
		for (int i = 0; i < tracks.size(); i++)
		{
			// The last match wins. For index 2 of 3 tracks, (2+1)%3 = 0 wraps to the first.
			// Without a match, next stays 0.
			if (tracks.get(i).url.equals(source)) next = (i + 1) % tracks.size();
		}
		playSource(tracks.get(next).url, tracks.get(next).title);
	}

	/**
	 * Releases the player; a loaded track's notification is left in the stopped state, offering
	 * PLAY, when it is detached.
	 */
	void stop()
	{
		// Captured before controller is cleared, because the notification step below depends on
		// it.
		final boolean loaded = controller != null;
		if (loaded)
		{
			// A preparing player has no position to report.
			if (playbackState != PlaybackState.Preparing) onTrackProgress(source, controller.player.getCurrentPosition());
			controller.player.release();
			controller = null;
		}
		// Stopped before the refresh, so the notification offers PLAY.
		setPlaybackState(PlaybackState.Stopped);
		if (loaded)
		{
			setNotificationText(getTrackTitle());
			refreshNotification();
		}
		abandonAudioFocus();
		stopForeground(getStopType());
		onAudioStopped();
	}

	private void playSource(String url, String title)
	{
		if (url == null) return;
		// The old player is released before the new one is created.
		if (controller != null) controller.player.release();
		source = url;
		// A null title falls back to the url.
		trackTitle = title != null ? title : url;
		requestAudioFocus();
		final MediaPlayer player = new MediaPlayer();
		controller = new PlaybackController(player);
		setPlaybackState(PlaybackState.Preparing);
		onSourceChanged(url);
		try
		{
			player.setAudioAttributes(getAudioAttributes());
			player.setDataSource(url);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// The player is kept, not released. play() then replays the source through
					// playSource, which releases it.
					setPlaybackState(PlaybackState.Stopped);
					onAudioCompleted();
				}
			});
			// Returns at once. The player stays in Preparing until it reports it is prepared.
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// Any setup failure, such as a bad url, stops and releases the new player.
			stop();
		}
	}

	/**
	 * Sets the state; Playing starts a prepared player that is not playing yet.
	 */
	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		// The isPlaying check keeps start from being called on a running player.
		if (state == PlaybackState.Playing && controller != null && !controller.player.isPlaying())
			controller.player.start();
	}

	void setNotificationText(String text)
	{
		notificationText = text;
	}

	String getTrackTitle()
	{
		return trackTitle;
	}

	/**
	 * Shows the notification with the current text and the service's own actions, in the
	 * foreground.
	 */
	void refreshNotification()
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(notificationText)
			.setOnlyAlertOnce(true)
			.setShowWhen(false);
		// actions and icons are parallel arrays: index i pairs an action with its icon.
		final String[] actions = { getRewindAction(), playbackState == PlaybackState.Playing ? getPauseAction() : getPlayAction(), getSkipAction(), getStopAction() };
		final int[] icons = { android.R.drawable.ic_media_rew, playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, android.R.drawable.ic_media_next, android.R.drawable.ic_menu_close_clear_cancel };
		for (int i = 0; i < actions.length; i++)
		{
			final Intent intent = new Intent(actions[i], null, this, getClass());
			// The label is the action's last dotted segment, e.g. "...action.PLAY" gives "PLAY".
			builder.addAction(icons[i], actions[i].substring(actions[i].lastIndexOf('.') + 1),
				PendingIntent.getService(this, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		final Notification notification = builder.build();
		// From Android Q the foreground service type is passed explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(NOTIFICATION_ID, notification, getForegroundType());
		else
			startForeground(NOTIFICATION_ID, notification);
	}
}
