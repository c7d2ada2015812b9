package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest audioFocusRequest = null;

	/**
	 * Pauses playback when audio output is about to become noisy, such as when headphones are
	 * unplugged.
	 */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context_, Intent intent_)
		{
			if (intent_.getAction().equals (AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// The pause is handed straight to onStartCommand instead of being sent through the
				// system, so it runs at once on this instance.
				Intent _intent = new Intent
				(
					"com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PAUSE",
					null, context_, AudioService.class
				);

				// The extra asks the pause to do nothing if playback is already stopped.
				_intent.putExtra ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand (_intent, 0, 0);
			}
		}
	};

	/**
	 * Starts playing by invoking an intent.
	 * 
	 * @param intent_ Passed intent.
	 */
	@Override
	final void play (Intent intent_)
	{
		/*
		 * Rewind the current track to the start if it is already playing.
		 */
		if
		(
			playbackState == PlaybackState.Playing &&
			controller != null && controller.supports (PlaybackController.PlayerFeature.SEEK_TO)
		)
			controller.seekTo (0);

		// The rewind above runs first, so replaying a playing sound restarts it from zero before
		// the base class handles the intent.
		super.play (intent_);
	}

	@Override
	final int getForegroundType() { return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC; }

	@Override
	final int getStopType() { return Service.STOP_FOREGROUND_DETACH; }

	@Override
	protected final void onSourceChanged (String source_)
	{
		// NOP.
	}

	@Override
	protected final void onTrackProgress(String trackID_, long time_)
	{
		// NOP.
	}

	/**
	 * Returns the action string that should be sent to play/resume this service.
	 * 
	 * @return The play action string.
	 */
	@Override
	public final String getPlayAction()
	{
		// Must equal the PLAY string tested in onStartCommand, or intents built from this action
		// are ignored.
		return "com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PLAY";
	}

	/**
	 * Returns the action string that should be sent to pause this service.
	 * 
	 * @return The pause action string.
	 */
	@Override
	public final String getPauseAction()
	{
		return "com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PAUSE";
	}

	/**
	 * Returns the action string that should be sent to stop this service.
	 * 
	 * @return The stop action string.
	 */
	@Override
	public final String getStopAction()
	{
		return "com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.STOP";
	}

	/**
	 * Returns the action string that should be sent to rewind this service.
	 * @return The rewind action string.
	 */
	@Override
	public final String getRewindAction()
	{
		return "com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.REWIND";
	}

	/**
	 * Returns the action string that should be sent to skip to the next track for this service.
	 * @return The skip action string.
	 */
	@Override
	public final String getSkipAction()
	{
		return "com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.SKIP";
	}

	@Override
	protected final void onAudioPaused() {}

	@Override
	protected final void onAudioResumed() {}

	@Override
	protected final void onAudioStopped() {}

	@Override
	protected final void onAudioCompleted()
	{
		// NOP.
	}

	/**
	 * Obtains audio focus.
	 * @note Executes on all API versions.
	 */
	@Override
	final void requestAudioFocus()
	{
		// AudioFocusRequest exists only from API 26 (O); older versions fall back to the
		// stream-based legacy request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// State moves to Focused only when the request is granted, so a refused request is
			// retried on the next call.
			if (audioFocusState != AudioFocusState.Focused && focusListener != null)
			{
				if (focusListener.requestFocus (getAudioFocusRequest()))
				{
					audioFocusState = AudioFocusState.Focused;
				}
			}
		}
		else
		{
			if
			(
				audioFocusState != AudioFocusState.Focused &&
				focusListener != null
			)
			{
				if
				(
					focusListener.requestLegacyFocus (AudioManager.STREAM_MUSIC)
				)
				{
					audioFocusState = AudioFocusState.Focused;
				}
			}
		}
	}

	/**
	 * Abandons audio focus to another application.
	 * @note Executes on all API versions.
	 */
	@Override
	final void abandonAudioFocus()
	{
		// Must use the same request object as requestAudioFocus, since focus is abandoned by
		// matching that request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if
			(
				audioFocusState == AudioFocusState.Focused &&
				focusListener != null
			)
			{
				if (focusListener.abandonFocus (getAudioFocusRequest()))
				{
					// Focus state stays Focused if abandoning fails.
					audioFocusState = AudioFocusState.NoFocus;
				}
			}
		}
		else
		{
			if (audioFocusState == AudioFocusState.Focused && focusListener != null)
				if (focusListener.abandonLegacyFocus()) audioFocusState = AudioFocusState.NoFocus;
		}
	}

	/**
	 * Obtains the audio focus request object.
	 * If one doesn't exist, creates one and returns it.
	 * @return The audio focus request.
	 */
	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// Built once and cached; the listener and attributes captured here stay fixed for the rest
		// of the service's life.
		if (audioFocusRequest == null)
		{
			// Transient focus that lets others duck; the player pauses instead of ducking, and a
			// delayed grant is accepted.
			audioFocusRequest = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes (getAudioAttributes())
				.setAcceptsDelayedFocusGain (true)
				.setWillPauseWhenDucked (true)
				.setOnAudioFocusChangeListener (focusListener)
				.build();
		}

		return audioFocusRequest;
	}

	/**
	 * Called when a service is being bound to an activity.
	 * @param intent_ Passed binding intent.
	 * @return The created instance binder.
	 */
	@Override
	public IBinder onBind (Intent intent_)
	{
		return new ServiceBinder<SoundboardService>(this);
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Register the intent receiver.
		try
		{
			// Registered on the application context and removed in onDestroy; failures are
			// swallowed so a missing receiver never stops the service.
			getApplicationContext().registerReceiver
			(
				becomingNoisyReceiver, new IntentFilter (AudioManager.ACTION_AUDIO_BECOMING_NOISY)
			);
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Called when a service is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Throws if the receiver was never registered, which the empty catch absorbs.
			getApplicationContext().unregisterReceiver (becomingNoisyReceiver);
		}
		catch (Exception _ex)
		{
		}
	}

	/**
	 * Called when the player has been prepared by the system.
	 */
	@Override
	public void onPrepared (MediaPlayer mp_)
	{
		// Playback starts being reported only once the player has been prepared, not when play is
		// requested.
		setPlaybackState (PlaybackState.Playing);
		setNotificationText
		(
			getTrackTitle() + " (" + getString (R.string.audio_notification_playing) + ")"
		);

		refreshNotification();
	}

	/**
	 * Called when an intent has been passed to this service.
	 * @param intent_ Received intent.
	 * @param flags_ Startup flags.
	 * @param startId_ Service start ID.
	 */
	@Override
	public int onStartCommand (final Intent intent_, int flags_, int startId_)
	{
		// A null intent or null action does nothing; unknown actions are ignored.
		if (intent_ != null)
		{
			final String _action = intent_.getAction();
			if (_action != null)
			{
				if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PLAY".equals (_action))
				{
					play (intent_);
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PAUSE".equals (_action))
				{
					pause (true);
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.SKIP".equals (_action))
				{
					skip();
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.STOP".equals (_action))
				{
					stop();
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.REWIND".equals (_action))
				{
					rewind();
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.URL".equals (_action))
				{
					playUrl (intent_);
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PAUSE_IF_PLAYING".equals (_action))
				{
					pauseIfPlaying();
				}
				else if ("com.talvero.murottalabbadihoussem.abbadihoussemeddine.soundboard.action.PLAY_IF_PAUSED".equals (_action))
				{
					playIfPaused (intent_);
				}
			}
		}

		// Not restarted after being killed by the system; a new start intent is needed.
		return Service.START_NOT_STICKY;
	}
}
