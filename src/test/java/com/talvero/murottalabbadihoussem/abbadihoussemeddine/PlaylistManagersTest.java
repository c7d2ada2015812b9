/*
 * Runs one set of scenarios against each of three playlist-manager IntentServices, described by
 * Manager records holding what differs: the action and extra prefixes and static accessors for the
 * current playlist and the stored status. start() creates the service and registers a local
 * receiver for the five broadcast names; handle() calls onHandleIntent on the test thread, idles
 * the main looper to deliver the broadcasts and returns their short names. Each test loops over
 * managers(), so a manager must pass every step before the next one is tried, and setting or
 * clearing the current playlist picks the case.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, each driven by its own intents as Android would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra prefix shared by the two managers whose action prefix comes from getActionPrefix().
	 */
	private static final String TALVERO = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.";

	/** What differs between the managers: their class, names and static accessors. */
	static final class Manager {
		final Class<? extends IntentService> cls;
		final String prefix;
		final String extra;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		final Function<Context, PlaylistStatus> status;
		/**
		 * Set by start(); intent(), the file checks and stored() use it as the context, so start()
		 * must run first.
		 */
		IntentService service;
		/**
		 * Broadcasts delivered since the last handle(); cleared at its start so statusExtra()
		 * reads that call's reply.
		 */
		final List<Intent> received = new ArrayList<>();

		Manager(Class<? extends IntentService> cls, String prefix, String extra, Supplier<Playlist> current,
				Consumer<Playlist> setCurrent, Function<Context, PlaylistStatus> status) {
			this.cls = cls;
			this.prefix = prefix;
			this.extra = extra;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
		}

		Manager start() {
			// Host.app() first, so the LocalBroadcastManager registered with below belongs to the
			// current test application.
			Host.app();
			service = Robolectric.buildService(cls).create().get();
			IntentFilter filter = new IntentFilter();
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(prefix + "broadcast." + b);
			// With DEFAULT in the filter, broadcasts that carry that category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, filter);
			return this;
		}

		Intent intent(String action) {
			// Explicit intent to the manager class; for example intent("LOAD") has the action
			// prefix + "action.LOAD".
			return new Intent(prefix + "action." + action, null, service, cls);
		}

		/** Handles the intent on this thread, delivers the broadcasts, returns them. */
		List<String> handle(Intent intent) throws Exception {
			received.clear();
			// onHandleIntent is protected, so it is reached by reflection; the invoke dispatches
			// to the manager's override and runs it on this thread instead of the service's
			// worker.
			java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
			List<String> names = new ArrayList<>();
			// Strips the prefix and "broadcast.", so a full action reads as, for example,
			// PLAYLIST_SAVED.
			for (Intent i : received) names.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
			return names;
		}

		String statusExtra() {
			// STATUS of the last broadcast received; throws if handle() received none.
			return received.get(received.size() - 1).getStringExtra(extra + "STATUS");
		}

		PlaylistStatus stored() {
			return status.apply(service);
		}

		Intent load(String file, long maxAge) {
			// The age is a long in milliseconds, for example 86400000 for one day.
			return intent("LOAD").putExtra(extra + "FILENAME", file).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
		}

		Intent expand(String file) {
			// Player A's four arrays, which expand to three tracks; SAVE_AFTER_EXPANDING true
			// makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
			return intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.player_a_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.player_a_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.player_a_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.player_a_types)
				.putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		}
	}

	/**
	 * Builds new records on each call, so each test starts with empty received lists. The first
	 * manager's prefixes are written out; the other two take the action prefix from their class
	 * and share TALVERO. The status functions cast the context to ContextWrapper for the managers'
	 * readers.
	 */
	static Manager[] managers() {
		return new Manager[] {
			new Manager(Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.class,
				"com.example.recitationplayer.Audioplayer_1607680150_6f6bc6a01d.PlaylistManager.",
				"com.example.recitationplayer.PlaylistManager.extra.",
				Audioplayer_1607680150_6f6bc6a01d_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1607680150_6f6bc6a01d_PlaylistManager::setCurrentPlaylist,
				c -> Audioplayer_1607680150_6f6bc6a01d_PlaylistManager.readStatus((android.content.ContextWrapper) c)),
			new Manager(Audioplayer_1607693395_a588281628_PlaylistManager.class,
				Audioplayer_1607693395_a588281628_PlaylistManager.getActionPrefix(), TALVERO,
				Audioplayer_1607693395_a588281628_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1607693395_a588281628_PlaylistManager::setCurrentPlaylist,
				c -> Audioplayer_1607693395_a588281628_PlaylistManager.readStatus((android.content.ContextWrapper) c)),
			new Manager(Audioplayer_1607694367_7ca8e51d98_PlaylistManager.class,
				Audioplayer_1607694367_7ca8e51d98_PlaylistManager.getActionPrefix(), TALVERO,
				Audioplayer_1607694367_7ca8e51d98_PlaylistManager::getLoadedPlaylist,
				Audioplayer_1607694367_7ca8e51d98_PlaylistManager::setLoadedPlaylist,
				c -> Audioplayer_1607694367_7ca8e51d98_PlaylistManager.getStatus((android.content.ContextWrapper) c)),
		};
	}

	@Test
	public void expandSavesAPlaylistThatLoadsBackInOrder() throws Exception {
		for (Manager m : managers()) {
			// The current playlist supplies the id and name; expansion fills in its tracks from
			// the arrays.
			m.start().setCurrent.accept(new Playlist("list", "List"));
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), m.handle(m.expand("saved.json")));
			assertEquals(PlaylistStatus.SAVED, m.stored());

			// Cleared so the load has to read the file back.
			m.setCurrent.accept(null);
			assertEquals(List.of("PLAYLIST_LOADED"), m.handle(m.load("saved.json", 0)));
			// The loaded broadcast carries the id of the playlist that was expanded.
			assertEquals("list", m.received.get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.FRESH, m.stored());
			Playlist loaded = m.current.get();
			assertEquals("List", loaded.name);
			assertEquals(3, loaded.tracks.size());
			// Index 1 is the second array entry, so the track order survives the round trip.
			assertEquals("http://localhost:8080/a/002.mp3", loaded.tracks.get(1).url);
			assertEquals("Al-Baqara", loaded.tracks.get(1).title);
		}
	}

	@Test
	public void skipAfterAFirstExpandPlaysTheNextExpandedTrack() throws Exception {
		// Every source gets 60 s of media and no preparation delay, so URL and SKIP can prepare
		// without registering each URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		for (Manager m : managers()) {
			// Resets the playlist AudioService knows of, so the track SKIP moves to must come from
			// the expansion below.
			AudioService.onPlaylistLoaded(null);
			m.start().setCurrent.accept(new Playlist("list", "List"));
			m.handle(m.expand("skip.json"));
			SoundboardService sound = Host.service(SoundboardService.class);
			// URL starts the first expanded track; SKIP should then move on to index 1.
			sound.onStartCommand(AudioService.createCommand(sound, "URL").putExtra(AudioService.EXTRA_URL, "http://localhost:8080/a/001.mp3"), 0, 1);
			sound.onStartCommand(AudioService.createCommand(sound, "SKIP"), 0, 2);
			assertEquals(DataSource.toDataSource("http://localhost:8080/a/002.mp3"), shadowOf(sound.controller.player).getDataSource());
		}
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception {
		for (Manager m : managers()) {
			m.start();
			assertEquals(List.of("PLAYLIST_NOT_LOADED"), m.handle(m.load("missing.json", 0)));
			// A missing file is reported as NOT_FOUND in the status extra.
			assertEquals("NOT_FOUND", m.statusExtra());

			Playlist p = new Playlist("old", "Old");
			p.tracks.add(new AudioItem("u", "t", "d", "x"));
			new Playlist.PlaylistFile(p).save(m.service, "old.json");
			// Backdated two days, so a one-day maximum age of 86400000 ms finds it stale.
			m.service.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
			assertEquals(List.of("PLAYLIST_NOT_LOADED"), m.handle(m.load("old.json", 86400000L)));
			assertEquals("STALE", m.statusExtra());
			assertEquals(PlaylistStatus.STALE, m.stored());
			// Without a max age the default of one day applies; 0 turns the check off
			assertEquals(List.of("PLAYLIST_NOT_LOADED"), m.handle(m.intent("LOAD").putExtra(m.extra + "FILENAME", "old.json")));
			// The same file loads once the age check is off, so STALE came from the age alone.
			assertEquals(List.of("PLAYLIST_LOADED"), m.handle(m.load("old.json", 0)));

			// An empty file name gives ERROR with ERROR_LOADING, not NOT_FOUND.
			assertEquals(List.of("ERROR"), m.handle(m.load("", 0)));
			assertEquals("ERROR_LOADING", m.statusExtra());
		}
	}

	@Test
	public void unreadableFileIsNotLoaded() throws Exception {
		for (Manager m : managers()) {
			m.start();
			try (FileOutputStream out = m.service.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
				// Bytes that do not parse as a playlist file.
				out.write("not a playlist".getBytes());
			}
			assertEquals(List.of("PLAYLIST_NOT_LOADED"), m.handle(m.load("bad.json", 0)));
			// A parse failure leaves the stored status at LOADING.
			assertEquals(PlaylistStatus.LOADING, m.stored());
		}
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAName() throws Exception {
		for (Manager m : managers()) {
			// With no current playlist there is nothing for the expansion to fill, which is stored
			// as ERROR_EXPANDING.
			m.start().setCurrent.accept(null);
			assertEquals(List.of("ERROR"), m.handle(m.expand("x.json")));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, m.stored());

			m.setCurrent.accept(new Playlist("p", "P"));
			// SAVE without a FILENAME extra fails with ERROR_SAVING.
			assertEquals(List.of("ERROR"), m.handle(m.intent("SAVE")));
			assertEquals("ERROR_SAVING", m.statusExtra());

			// Without save-after the expanded playlist becomes current and is not saved
			assertEquals(List.of("PLAYLIST_EXPANDED"), m.handle(m.expand("x.json").putExtra(m.extra + "SAVE_AFTER_EXPANDING", false)));
			assertEquals(PlaylistStatus.EXPANDED, m.stored());
			assertEquals(3, m.current.get().tracks.size());
			// The expanded playlist can still be saved later by a SAVE that names a file.
			assertEquals(List.of("PLAYLIST_SAVED"), m.handle(m.intent("SAVE").putExtra(m.extra + "FILENAME", "x.json")));
			assertTrue(m.service.getFileStreamPath("x.json").exists());
		}
	}

	@Test
	public void cancelStopsALoadAndAnExpansion() throws Exception {
		for (Manager m : managers()) {
			m.start().setCurrent.accept(new Playlist("p", "P"));
			m.handle(m.expand("c.json"));
			// CANCEL is sent through onStartCommand; the load and the expansion that follow both
			// report cancellation.
			m.service.onStartCommand(m.intent("CANCEL"), 0, 1);
			assertEquals(List.of("ERROR"), m.handle(m.load("c.json", 0)));
			assertEquals("CANCELLED_LOADING", m.statusExtra());
			// Reading with the application instead of the service gives the same status.
			assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(RuntimeEnvironment.getApplication()));

			m.handle(m.expand("c.json"));
			// The second intent after CANCEL is cancelled too, so the cancel still applies after
			// the load.
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.stored());
		}
	}
}
