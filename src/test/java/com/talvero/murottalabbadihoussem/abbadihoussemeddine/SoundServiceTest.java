/*
 * Exercises SoundboardService commands by calling onStartCommand directly with intents from
 * AudioService.createCommand, then idling the main looper so the prepared callbacks and broadcasts
 * run before asserting. setUp registers 60-second media for both URLs, takes the service instance
 * from Host and keeps the shadow AudioManager to set focus answers and inspect abandoned requests.
 * Assertions read the service's playbackState, audioFocusState and controller fields and the last
 * foreground notification, whose text is the title with the state in parentheses and whose action
 * PendingIntents are checked through their saved intents.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** SoundboardService on its base AudioService, with Robolectric's media shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
	private static final String ONE = "http://localhost/one.mp3";
	private static final String TWO = "http://localhost/two.mp3";
	private SoundboardService service;
	private ShadowAudioManager audio;

	@Before
	public void setUp() {
		// Both URLs need media info before playback, since SKIP switches to TWO.
		for (String url : new String[] {ONE, TWO})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Host.service calls Host.app() first, so the audio manager below belongs to the same
		// application as the service.
		service = Host.service(SoundboardService.class);
		audio = shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE));
	}

	private void send(String action) {
		service.onStartCommand(AudioService.createCommand(service, action), 0, 1);
		// Idling applies the prepare completion and the resulting state changes before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playUrl(String url, String title) {
		service.onStartCommand(AudioService.createCommand(service, "URL").putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, title), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String notificationText() {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// EXTRA_TEXT of the most recent foreground notification.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void urlPlaysOncePreparedAndShowsTheTitle() {
		playUrl(ONE, "First");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertTrue(service.controller.player.isPlaying());
		assertEquals("First (playing)", notificationText());
		assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);
		// Four actions while playing; index 3 carries the stop action.
		assertEquals(4, shadowOf(service).getLastForegroundNotification().actions.length);
		assertEquals(service.getStopAction(), shadowOf(shadowOf(service).getLastForegroundNotification().actions[3].actionIntent).getSavedIntent().getAction());
	}

	@Test
	public void playWhilePlayingRestartsFromTheStart() {
		playUrl(ONE, "First");
		// Five seconds of looper time move the shadow player to at least 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(service.controller.player.getCurrentPosition() >= 5000);
		send("PLAY");
		// A position under 1000 ms shows that PLAY restarted the track instead of continuing it.
		assertTrue(service.controller.player.getCurrentPosition() < 1000);
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
	}

	@Test
	public void pauseAndResume() {
		playUrl(ONE, "First");
		send("PAUSE");
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertFalse(service.controller.player.isPlaying());
		assertEquals("First (paused)", notificationText());
		// PLAY_IF_PAUSED resumes from Paused.
		send("PLAY_IF_PAUSED");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
		assertTrue(service.controller.player.isPlaying());
		// Already playing: PLAY_IF_PAUSED changes nothing
		send("PLAY_IF_PAUSED");
		assertTrue(service.controller.player.isPlaying());
	}

	@Test
	public void pauseIfPlayingWhenStoppedDoesNothing() {
		// While stopped there is no controller, and PAUSE_IF_PLAYING neither creates one nor
		// changes the state.
		send("PAUSE_IF_PLAYING");
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
		assertNull(service.controller);
		playUrl(ONE, "First");
		send("PAUSE_IF_PLAYING");
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void skipPlaysTheNextTrackOfTheLoadedPlaylist() {
		Playlist p = new Playlist("p", "P");
		p.tracks.add(new AudioItem(ONE, "First", "", ""));
		p.tracks.add(new AudioItem(TWO, "Second", "", ""));
		// SKIP moves through this static playlist and wraps from the last track back to the first.
		AudioService.onPlaylistLoaded(p);
		playUrl(ONE, "First");
		send("SKIP");
		assertEquals("Second (playing)", notificationText());
		send("SKIP");
		assertEquals("First (playing)", notificationText());
	}

	@Test
	public void stopReleasesThePlayerAndGivesFocusBack() {
		playUrl(ONE, "First");
		send("STOP");
		assertNull(service.controller);
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
		assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
		// The request abandoned is the same object the service exposes, so focus is given back
		// with the request it made.
		assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
		// The detached notification shows the stopped track and offers PLAY
		assertEquals("First", notificationText());
		// Index 1 of the stopped notification's actions holds PLAY.
		assertEquals(service.getPlayAction(), shadowOf(shadowOf(service).getLastForegroundNotification().actions[1].actionIntent).getSavedIntent().getAction());
		// PLAY after STOP plays the last source again
		send("PLAY");
		assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
	}

	@Test
	public void headphonesUnpluggedPauses() {
		playUrl(ONE, "First");
		// ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio output such as
		// headphones goes away; idling delivers it to the service.
		Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
	}

	@Test
	public void refusedFocusIsAskedForAgain() {
		// Only the next focus request fails, so playback starts without focus.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		playUrl(ONE, "First");
		assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		// PAUSE then PLAY makes the service ask again, and this request is granted.
		send("PAUSE");
		send("PLAY");
		assertEquals(AudioService.AudioFocusState.Focused, service.audioFocusState);
		// Losing focus for good pauses and forgets it
		service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
		assertEquals(AudioService.AudioFocusState.NoFocus, service.audioFocusState);
	}

	@Test
	public void bindHandsBackTheService() {
		@SuppressWarnings("unchecked")
		ServiceBinder<SoundboardService> binder = (ServiceBinder<SoundboardService>) service.onBind(new Intent());
		assertNotNull(binder);
		assertSame(service, binder.getService());
	}
}
