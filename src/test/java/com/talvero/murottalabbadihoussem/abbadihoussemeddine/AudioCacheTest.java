/*
 * Tests AudioCacheService with its downloading, saving and loading helpers. setUp starts a
 * TestServer, records in received every AudioCache broadcast named below, and obtains the service
 * through Host. Tests start intents and wait with Host.await for a status or a broadcast. The
 * download helper waits until the item leaves QUEUED and DOWNLOADING and returns the cache's file
 * path. The tests cover repeat requests, save bookkeeping, a missing connection, an html answer,
 * cancelling, deleting, loading saved and old cache files, a download addressed to another cache
 * file, and eviction past capacity.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its helper services, each run by the host in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String P = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.";
	/**
	 * find scans this oldest first, so tests clear it before waiting for a repeat of a broadcast
	 * they have already seen.
	 */
	private final List<Intent> received = new ArrayList<>();
	private TestServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"})
			filter.addAction(P + "AudioCache.broadcast." + b);
		// Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Intent awaitBroadcast(String name) throws Exception {
		// Host.await polls until a matching broadcast is recorded, and the same search then
		// returns it.
		Host.await(() -> find(name) != null);
		return find(name);
	}

	private Intent find(String name) {
		for (Intent i : received) if (i.getAction().equals(P + "AudioCache.broadcast." + name)) return i;
		return null;
	}

	private String download(String url) throws Exception {
		return download(new Intent(P + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
	}

	private String download(Intent intent) throws Exception {
		String url = intent.getStringExtra(P + "extra.FROM_URI");
		Host.app().startService(intent);
		// The helper returns on any end state, DOWNLOADED, ERROR or CANCELLED among them, so each
		// test asserts the status itself.
		Host.await(() -> cache.getCacheItem(url).status != CacheItem.CacheStatus.QUEUED
			&& cache.getCacheItem(url).status != CacheItem.CacheStatus.DOWNLOADING);
		return cache.getFilePath(url);
	}

	@Test
	public void downloadStoresTheFileInTheCache() throws Exception {
		String url = server.url("/track.mp3");
		Intent play = AudioService.createCommand(Host.app(), "URL");
		// The autoplay target is a service command wrapped in an immutable PendingIntent, to be
		// sent once the file is stored.
		String path = download(new Intent(P + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", url)
			.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(Host.app(), 0, play, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
		// The autoplay intent is sent once the file is in
		Host.await(() -> Host.forwarded.stream().anyMatch(i -> play.getAction().equals(i.getAction())));
		assertTrue(cache.isStored(url));
		assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(path).toPath()));
		// find rather than awaitBroadcast, since DOWNLOADING went out before the download
		// finished.
		assertEquals(url, find("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(path, awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// Once no download is running, the service has left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Cleared so the next wait sees only the answer to the second request.
		received.clear();
		// A url that is already stored returns true and is answered with ALREADY_IN_CACHE and the
		// same path, with no new download.
		assertTrue(cache.downloadFile(url));
		assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void aTrackAlreadyInTheCacheLeavesNoDownloadRunning() throws Exception {
		// With cache file c selected, the end of each download saves c, which is seen as SAVED.
		cache.switchTo("c");
		download(server.url("/track.mp3"));
		awaitBroadcast("SAVED");
		assertTrue(cache.downloadFile(server.url("/track.mp3")));
		awaitBroadcast("ALREADY_IN_CACHE");
		received.clear();
		// A later real download still saves c and ends in the foreground-stopped state, so the
		// cache hit left nothing counted as running.
		download(server.url("/other.mp3"));
		assertEquals("c", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aChangeWhileASaveRunsIsSavedLater() throws Exception {
		String url = server.url("/track.mp3");
		cache.switchTo("c");
		download(url);
		// The download's end has started a save of "c"; the status changes before it completes
		Thread.sleep(5);
		// Asking again for the stored url changes its status while the save may still be running.
		assertTrue(cache.downloadFile(url));
		awaitBroadcast("SAVED");
		// Called directly so the request is handled at once. AudioCacheSaver must start, which
		// shows that the change made during the earlier save was kept.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadNeedsAConnection() {
		// With no active network, downloadFile refuses and starts no service.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(server.url("/track.mp3")));
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void anHtmlAnswerIsAnError() throws Exception {
		String url = server.url("/page");
		download(url);
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
		// The html answer is reported as an ERROR naming text/html, and nothing is stored.
		assertTrue(awaitBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isStored(url));
	}

	@Test
	public void cancelDuringADownload() throws Exception {
		// /slow.mp3 holds its body until release is counted down, so the cancel lands while the
		// download runs.
		String url = server.url("/slow.mp3");
		cache.downloadFile(url);
		awaitBroadcast("DOWNLOADING");
		cache.cancelDownload(url);
		// Services started by the cancel are forwarded before the server lets the body through.
		Host.forwardStartedServices();
		server.release.countDown();
		Host.await(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
		// After a cancel neither the partial file nor the stored flag remains.
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(cache.isStored(url));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = server.url("/track.mp3");
		String path = download(url);
		Host.app().startService(new Intent(P + "AudioCache.action.DELETE", null, Host.app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		// DELETED carries the path that was removed.
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isStored(url));
	}

	@Test
	public void aSavedCacheFileLoadsBack() throws Exception {
		String url = server.url("/track.mp3");
		cache.switchTo("a");
		download(url);
		received.clear();
		// A plain SAVE_CACHE saves the current file a and names it in SAVED.
		Host.app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class));
		assertEquals("a", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(Host.app().getFileStreamPath("a").exists());

		// Nothing changed since: ONLY_IF_CHANGED saves nothing
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(Host.app()).getNextStartedService());

		AudioCacheService.registerCache("a", null);
		// A fresh service switched to a gets the download back only through LOAD_CACHE.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		received.clear();
		fresh.switchTo("a");
		fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		assertEquals("a", awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(fresh.isStored(url));
	}

	@Test
	public void loadIfNotFoundMergesAnOldFileAndDeletesIt() throws Exception {
		// A map of capacity 10 with no deletion listener, holding one downloaded entry, is written
		// under the name old.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFilePath("http://old", "/tmp/old.mp3");
		old.setDownloaded("http://old", true);
		old.write(Host.app(), "old");
		// The service merges old into its cache, broadcasts LOADED and then deletes the file.
		cache.loadIfNotFound("old");
		awaitBroadcast("LOADED");
		assertTrue(cache.isStored("http://old"));
		Host.await(() -> !Host.app().getFileStreamPath("old").exists());
		// Once merged it is known as not found and not asked for again
		cache.loadIfNotFound("old");
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		// A FileDownloader DOWNLOADED that names cache file other is written to that file, not to
		// the current cache, and is still relayed as an AudioCache DOWNLOADED.
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(P + "extra.FROM_URI", "http://x").putExtra(P + "extra.TO_PATH", "/tmp/x.mp3")
			.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other"));
		assertEquals("http://x", awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		AudioCacheMap other = AudioCacheMap.read(Host.app(), "other");
		assertTrue(other.isStored("http://x"));
		assertEquals("/tmp/x.mp3", other.getFilePath("http://x"));
		assertFalse(cache.isStored("http://x"));
	}

	@Test
	public void pastItsCapacityTheOldestItemIsDeleted() throws Exception {
		File file = File.createTempFile("oldest", ".mp3");
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that logs each deletion as its key and whether the delete
		// succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		// k1 is the oldest entry and the only one with a real file; adding k2 and k3 makes three
		// entries, one past capacity.
		map.setFilePath("k1", file.getPath());
		map.setStatus("k2", CacheItem.CacheStatus.QUEUED);
		map.setStatus("k3", CacheItem.CacheStatus.QUEUED);
		// The test waits for the listener before checking the file.
		Host.await(() -> !deleted.isEmpty());
		// Only k1 is evicted, and its file delete succeeded.
		assertEquals(List.of("k1 true"), deleted);
		assertFalse(file.exists());
		assertFalse(map.isAvailable("k1"));
		assertTrue(map.isAvailable("k3"));
	}
}
