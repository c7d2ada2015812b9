/*
 * Runs HTTP downloads on the IntentService worker thread, one intent after another, and reports
 * each stage as a local broadcast that copies every extra of the request. onStartCommand runs on
 * the main thread before the intent is queued. It records each requested url in queued, and it
 * turns a CANCEL for a url in queued into an entry in cancelled. The copy loop on the worker polls
 * cancelled between reads. Both sets are concurrent because the main thread writes them while the
 * worker reads them.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was given. CANCEL is handled in
 * onStartCommand, so it reaches a running download.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/**
	 * Urls with a request that has not finished; a CANCEL is recorded only for a url in here, so
	 * cancelling an unknown or finished url does nothing. Each url is held once, so duplicate
	 * requests share one entry.
	 */
	private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if (uri != null)
			{
				if (!ACTION_CANCEL.equals(intent.getAction())) queued.add(uri);
				else if (queued.contains(uri)) cancelled.add(uri);
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which drops
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		try
		{
			download(intent, uri, intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		}
		catch (Exception e)
		{
			// Any failure becomes one ERROR broadcast whose message is the exception's toString.
			// Failures include a malformed url, a status other than 200 and a rejected type.
			send(broadcast(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
		}
		finally
		{
			// Both entries are cleared whatever the outcome, so a later request for the same url
			// starts uncancelled.
			queued.remove(uri);
			cancelled.remove(uri);
		}
	}

	private void download(Intent intent, String uri, String toPath) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try
		{
			final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// Only 200 is accepted; a 404, for example, throws an IOException with "404" and the
			// server's message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			final String type = connection.getContentType();
			final ArrayList<String> rejected = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// The type is compared without parameters: "text/html; charset=utf-8" is split at ";"
			// and trimmed to "text/html" before the lookup.
			if (type != null && rejected != null && rejected.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);

			// getContentLength gives -1 when the server sends no length, and that -1 goes out as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			final File file = new File(toPath);
			// Sent only after the status and type checks pass, so a rejected answer produces ERROR
			// with no DOWNLOADING.
			send(broadcast(intent, "DOWNLOADING"));
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			long done = 0;
			try
			{
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Checked before each write, so a cancel takes effect once the next read
					// returns.
					if (cancelled.contains(uri)) break;
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS per read; if each read fills the buffer, a 40000-byte body
					// reports 16384, 32768 and then 40000.
					send(broadcast(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancelled download's partial file is deleted and reported as CANCELLED instead of
			// DOWNLOADED.
			if (cancelled.contains(uri))
			{
				file.delete();
				send(broadcast(intent, "CANCELLED"));
			}
			else
				send(broadcast(intent, "DOWNLOADED"));
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * A FileDownloader broadcast carrying the extras of the intent it answers.
	 */
	private static Intent broadcast(Intent given, String name)
	{
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(given);
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
