/*
 * Drives the player B activity, whose tracks are downloaded from a local TestServer before their
 * tags are read and playback is requested. setUp starts a server and calls Host.app() before any
 * activity is built, and tearDown closes the server after each test. pick() writes a one-track
 * playlist file under the name the player loads, so the list comes from disk, then taps the row
 * and expects a progress dialog. Playback is checked through the SoundboardService intents that
 * Host forwarded, not through the media player.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Player B as the host starts it: manager V3's playlist, a picked track downloaded into the cache. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBTest {
	/**
	 * Name of the file player B keeps its playlist in; pick() writes it, and the first-start test
	 * checks that saving created it.
	 */
	private static final String FILE = "Audioplayer_1607694367_7ca8e51d98.playlist";
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		Host.app();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static Audioplayer_1607694367_7ca8e51d98 start() throws Exception {
		Audioplayer_1607694367_7ca8e51d98 player = Robolectric.buildActivity(Audioplayer_1607694367_7ca8e51d98.class).setup().get();
		ListView list = player.findViewById(R.id.track_list);
		// Waits only for a non-empty adapter, because the list is either the one track written by
		// pick() or the three expanded ones.
		Host.await(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
		return player;
	}

	/** Starts the player on a saved playlist of one track at path on the test server and picks it. */
	private Audioplayer_1607694367_7ca8e51d98 pick(String path) throws Exception {
		Playlist p = new Playlist(FILE, "B");
		// AudioItem arguments are URL, title, description and type; server.url makes the path an
		// absolute URL on the running server.
		p.tracks.add(new AudioItem(server.url(path), "Al-Ikhlas", "", "audio/mpeg"));
		// Saved with the test application, so the file lands where player.getFileStreamPath(FILE)
		// looks and the player loads it on start.
		new Playlist.PlaylistFile(p).save(Host.app(), FILE);
		Audioplayer_1607694367_7ca8e51d98 player = start();
		shadowOf((ListView) player.findViewById(R.id.track_list)).performItemClick(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return player;
	}

	/**
	 * Forwards pending starts first so that intents sent since the last await are counted, then
	 * keeps the last one aimed at SoundboardService; returns null if none was sent.
	 */
	private static Intent lastSoundIntent() throws Exception {
		Host.forwardStartedServices();
		Intent last = null;
		for (Intent i : Host.forwarded) if (i.getComponent().getClassName().equals(SoundboardService.class.getName())) last = i;
		return last;
	}

	@Test
	public void firstStartExpandsSavesAndListsTheArrays() throws Exception {
		Audioplayer_1607694367_7ca8e51d98 player = start();
		Host.await(() -> Audioplayer_1607694367_7ca8e51d98_PlaylistManager.getStatus(player) == PlaylistStatus.SAVED);
		assertEquals("An-Nas", ((ListView) player.findViewById(R.id.track_list)).getAdapter().getItem(2));
		assertTrue(player.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aDownloadedTrackShowsItsTagsAndPlays() throws Exception {
		String url = server.url("/track.mp3");
		// createFilePath gives the local path the download is stored under; the tags are keyed by
		// that path because they are read from the cached copy, not from the URL.
		String cached = new AudioCacheMap(1, null).createFilePath(url);
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Collection");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audioplayer_1607694367_7ca8e51d98 player = pick("/track.mp3");
		Host.await(() -> player.trackInfoReady);
		assertTrue(Host.service(AudioCacheService.class).isStored(url));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Arguments are title, artist, album, year, an empty fifth value and the server URL.
		assertEquals(player.getString(R.string.player_b_track_info, "Al-Ikhlas", "Reciter", "Collection", "1999", "", url),
			shadowOf((AlertDialog) dialog).getMessage().toString());
		Intent play = lastSoundIntent();
		// Playback is requested with the URL command and the server URL, not the cached path.
		assertTrue(play.getAction().endsWith(".URL"));
		assertEquals(url, play.getStringExtra(AudioService.EXTRA_URL));
	}

	@Test
	public void aFileWithoutTagsShowsTitleAndLocation() throws Exception {
		Audioplayer_1607694367_7ca8e51d98 player = pick("/track.mp3");
		Host.await(() -> player.trackInfoReady);
		assertEquals("Al-Ikhlas", player.infoTitle);
		assertEquals(server.url("/track.mp3"), player.infoLocation);
		assertEquals("", player.infoArtist);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Intent play = lastSoundIntent();
		assertTrue(play.getAction().endsWith(".URL"));
		assertEquals(server.url("/track.mp3"), play.getStringExtra(AudioService.EXTRA_URL));
	}

	@Test
	public void aFailedDownloadShowsAToast() throws Exception {
		// The error message check below shows that /page answers as text/html, which the download
		// refuses.
		Audioplayer_1607694367_7ca8e51d98 player = pick("/page");
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(player.downloadErrorMessage.contains("text/html"));
		assertFalse(player.trackInfoReady);
		for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(shown instanceof ProgressDialog);
	}

	@Test
	public void notConnectedShowsAToast() throws Exception {
		// With no active network the player's error message is the not_connected string.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Audioplayer_1607694367_7ca8e51d98 player = pick("/track.mp3");
		Host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(player.getString(R.string.not_connected), player.downloadErrorMessage);
		assertFalse(player.trackInfoReady);
	}
}
