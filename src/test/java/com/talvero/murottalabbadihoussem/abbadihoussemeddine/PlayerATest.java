/*
 * Drives the player A activity through Robolectric, using Host to forward its started services and
 * to run the main looper until a condition holds, so the playlist manager and the sound service
 * run as they would on a device. Every test begins with start(), which waits for the three-track
 * list. pickFirst() then registers media info for the first URL, taps row 0 and expects a progress
 * dialog while the tags are read. Tag fixtures come from ShadowMediaMetadataRetriever and must be
 * registered before the pick. Assertions read the player's fields, the shown AlertDialog message,
 * the toast and the SoundboardService notification.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Player A as the host starts it: its playlist through manager V2, a picked track's tags, playback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerATest {
	/**
	 * URL of the first track of player A's list; the same string keys the media info, the metadata
	 * and the expected data source, so all of them must match it exactly.
	 */
	private static final String FIRST = "http://localhost:8080/a/001.mp3";

	/**
	 * Host.app() runs first so that a new test application gets a fresh LocalBroadcastManager
	 * before the activity registers anything. setup() takes the activity through create, start and
	 * resume. The await then forwards the manager's intent and idles the looper until the adapter
	 * holds three entries, the number of tracks in player A's arrays.
	 */
	private static Audioplayer_1607693395_a588281628 start() throws Exception {
		Host.app();
		Audioplayer_1607693395_a588281628 player = Robolectric.buildActivity(Audioplayer_1607693395_a588281628.class).setup().get();
		ListView list = player.findViewById(R.id.track_list);
		Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return player;
	}

	/**
	 * Reads the playlist status the manager stored, with the activity as the context.
	 */
	private static PlaylistStatus status(Audioplayer_1607693395_a588281628 player) {
		return Audioplayer_1607693395_a588281628_PlaylistManager.readStatus(player);
	}

	private static Audioplayer_1607693395_a588281628 pickFirst() throws Exception {
		// Registered before the tap so the shadow player can prepare FIRST: 60000 ms is its
		// duration and 0 ms its preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Audioplayer_1607693395_a588281628 player = start();
		shadowOf((ListView) player.findViewById(R.id.track_list)).performItemClick(0);
		// The progress dialog is up right after the tap, before any tag has been read.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return player;
	}

	@Test
	public void firstStartExpandsAndSavesTheArraysThenLoadsThem() throws Exception {
		Audioplayer_1607693395_a588281628 player = start();
		// start() returns as soon as three rows are listed, so saving is awaited on its own
		// through the SAVED status.
		Host.await(() -> status(player) == PlaylistStatus.SAVED);
		ListView list = player.findViewById(R.id.track_list);
		assertEquals("Al-Baqara", list.getAdapter().getItem(1));
		assertTrue(player.getFileStreamPath("Audioplayer_1607693395_a588281628.playlist").exists());

		// Clearing the static current playlist makes the second start read the saved file rather
		// than reuse the playlist in memory; FRESH then shows that it came from disk.
		Audioplayer_1607693395_a588281628_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1607693395_a588281628 again = start();
		assertEquals(PlaylistStatus.FRESH, status(again));
		assertEquals("Al-Imran", ((ListView) again.findViewById(R.id.track_list)).getAdapter().getItem(2));
	}

	@Test
	public void aTrackWithTagsPlaysAndShowsThem() throws Exception {
		// Tags keyed by FIRST; the expected message below uses them in title, artist, album order.
		ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening");
		ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Collection");
		Audioplayer_1607693395_a588281628 player = pickFirst();
		Host.await(() -> player.trackInfoReady);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Format arguments are the playlist name, title, artist, album and URL; the name comes
		// from the playlist, not from the tags.
		assertEquals(player.getString(R.string.player_a_track_info, "Al-Fatiha", "Opening", "Reciter", "Collection", FIRST),
			shadowOf((AlertDialog) dialog).getMessage().toString());
		// Host.service returns the instance the forwarded start intent reached, so its fields show
		// the playback that the pick began.
		SoundboardService sound = Host.service(SoundboardService.class);
		Host.await(() -> sound.playbackState == AudioService.PlaybackState.Playing);
		assertEquals(DataSource.toDataSource(FIRST), shadowOf(sound.controller.player).getDataSource());
		// The notification text is the playlist name followed by the state in parentheses.
		assertEquals("Al-Fatiha (playing)", shadowOf(sound).getLastForegroundNotification().extras.getCharSequence("android.text").toString());
	}

	@Test
	public void aTrackWithoutTagsPlaysWithEmptyTags() throws Exception {
		Audioplayer_1607693395_a588281628 player = pickFirst();
		Host.await(() -> player.trackInfoReady);
		assertEquals("Al-Fatiha", player.currentName);
		assertEquals(FIRST, player.currentUrl);
		// Missing tags come back as empty strings rather than null.
		assertEquals("", player.currentArtist);
		assertEquals("", player.currentAlbum);
		// Once the info is ready, the latest dialog is no longer the progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Al-Fatiha", ((TextView) player.findViewById(R.id.now_playing_title)).getText().toString());
	}

	@Test
	public void aTapFadesThePanelAndASecondPickShowsItsOwnInfo() throws Exception {
		Audioplayer_1607693395_a588281628 player = pickFirst();
		Host.await(() -> player.trackInfoReady);
		SlidingPanel panel = player.findViewById(R.id.now_playing_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick();
		// A tap starts a 400 ms fade; idling 500 ms of looper time runs it to the end, leaving the
		// panel GONE.
		assertEquals(400, panel.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, panel.getVisibility());
		// State saved while collapsed, so the end of the test can check that restoring it hides
		// the panel even after a new pick has shown it again.
		Parcelable collapsed = panel.onSaveInstanceState();

		// Picking row 1 must replace the info with that of the second track, whose tags are all
		// empty.
		shadowOf((ListView) player.findViewById(R.id.track_list)).performItemClick(1);
		Host.await(() -> "Al-Baqara".equals(player.currentName));
		assertEquals(player.getString(R.string.player_a_track_info, "Al-Baqara", "", "", "", "http://localhost:8080/a/002.mp3"),
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.onRestoreInstanceState(collapsed);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void unreadableTagsShowAToastAndNoInfo() throws Exception {
		// Keyed by a DataSource of FIRST with an empty header map, so the retriever throws when it
		// is given that URL with headers.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST, new java.util.HashMap<>()), new IllegalArgumentException("unreadable"));
		Audioplayer_1607693395_a588281628 player = pickFirst();
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(player.trackInfoReady);
		// Either text is accepted: the message may carry the exception's text or the URL.
		assertTrue(player.errorMessage.contains("unreadable") || player.errorMessage.contains(FIRST));
		// Only progress dialogs may have been shown; a failure shows no info dialog.
		for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(shown instanceof ProgressDialog);
	}
}
