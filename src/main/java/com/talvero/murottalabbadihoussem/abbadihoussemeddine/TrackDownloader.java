/*
 * Asks AudioCacheService to fetch one url, then waits on this receiver for the service's local
 * answer. start fails at once with code -3 when ConnectivityChecker reports no connection.
 * Otherwise it registers for DOWNLOADED, ALREADY_IN_CACHE and ERROR and starts the DOWNLOAD
 * action. A matching answer reads the cached file's tags, unregisters the receiver and reports the
 * result.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Has AudioCacheService download one track and reports the file's tags to its listener. Codes: -1
 * the download failed, -3 not connected. Every request ends with onComplete.
 */
final class TrackDownloader extends BroadcastReceiver {
	interface Listener {
		void onComplete(ResultData result);

		void onError(String message, int code);
	}

	private static final String BROADCAST = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.broadcast.";
	private static final String EXTRA = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.extra.";

	private final Context context;
	private final String url;
	private final Listener listener;

	TrackDownloader(Context context, String url, Listener listener) {
		this.context = context;
		this.url = url;
		this.listener = listener;
	}

	void start() {
		if (!ConnectivityChecker.isConnected()) {
			// The offline path reports and completes with null without registering, so nothing
			// needs unregistering.
			listener.onError(context.getString(R.string.not_connected), -3);
			listener.onComplete(null);
			return;
		}
		final IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service starts, so a quick ALREADY_IN_CACHE is
		// still caught.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		context.startService(new Intent("com.talvero.murottalabbadihoussem.abbadihoussemeddine.AudioCache.action.DOWNLOAD",
			null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		ResultData result = null;
		// An ERROR ends the request whichever url it names, with code -1 and a null result.
		if ((BROADCAST + "ERROR").equals(intent.getAction())) {
			listener.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
		} else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
			final String path = intent.getStringExtra(EXTRA + "TO_PATH");
			try {
				result = new ResultData(path, PlaylistInfo.read(path));
			} catch (Exception e) {
				// Unreadable tags still complete with the file path and null info.
				result = new ResultData(path, null);
			}
		} else {
			return;
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		listener.onComplete(result);
	}
}
