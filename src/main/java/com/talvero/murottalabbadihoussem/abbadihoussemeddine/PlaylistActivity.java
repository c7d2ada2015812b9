/*
 * Base activity for both players. onCreate shows the player layout, registers for the manager's
 * three playlist broadcasts and starts the manager with the subclass's LOAD intent. A
 * PLAYLIST_NOT_LOADED answer installs an empty playlist and sends EXPAND. A PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED answer fills the track list from getPlaylist. Tapping a row removes the info
 * dialog and hands the matching track to the subclass, and dialog 2 takes its text from
 * getTrackInfo each time it is shown.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What both players share: the playlist that their manager loads (or, when there is no saved one,
 * expands from the player's four arrays and saves), its track list, the now-playing texts and the
 * track-info (2) and progress (3) dialogs.
 */
abstract class PlaylistActivity extends Activity
{
	/**
	 * Extras of the manager's EXPAND action, named under PlaylistManager whatever action prefix
	 * the subclass returns.
	 */
	private static final String EXTRA = "com.talvero.murottalabbadihoussem.abbadihoussemeddine.PlaylistManager.extra.";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are told apart by suffix only: anything other than PLAYLIST_NOT_LOADED
			// relists the tracks.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) expandPlaylist();
			else listTracks();
		}
	};

	/** The playlist manager's action prefix, ending with a dot. */
	abstract String getActionPrefix();

	/** The manager's LOAD intent for the playlist file; EXPAND goes to the same service. */
	abstract Intent createLoadIntent();

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	/** The playlist file name, also the playlist's id. */
	abstract String getPlaylistFileName();

	/** The files, titles, descriptions and types arrays. */
	abstract int[] getTrackArrays();

	abstract String getTrackInfo();

	abstract void onTrackPicked(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		((ListView) findViewById(R.id.track_list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// removeDialog dismisses dialog 2 and drops it, so the next showDialog(2) builds
				// it anew.
				removeDialog(2);
				// Row positions equal playlist positions because listTracks builds the adapter in
				// playlist order.
				onTrackPicked(getPlaylist().tracks.get(position));
			}
		});
		// A tap collapses the panel; showNowPlaying expands it again.
		findViewById(R.id.now_playing_panel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View panel)
			{
				((SlidingPanel) panel).collapse();
			}
		});
		final IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the LOAD starts, so the first answer cannot arrive
		// unheard.
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration in onCreate; the receiver refers to this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void expandPlaylist()
	{
		// The empty playlist is installed before EXPAND goes out; its id is the file name and its
		// name is the activity title.
		setPlaylist(new Playlist(getPlaylistFileName(), getTitle().toString()));
		final int[] arrays = getTrackArrays();
		// A fresh LOAD intent supplies the service target, and only its action is changed to
		// EXPAND.
		startService(createLoadIntent().setAction(getActionPrefix() + "action.EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", arrays[0])
			.putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
			.putExtra(EXTRA + "FILENAME", getPlaylistFileName())
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void listTracks()
	{
		final List<String> titles = new ArrayList<String>();
		// One simple_list_item_1 row per track, holding its title, in playlist order.
		for (AudioItem item : getPlaylist().tracks) titles.add(item.title);
		((ListView) findViewById(R.id.track_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * Fills the now-playing texts: title, artist, album and one more line, and opens their panel.
	 */
	final void showNowPlaying(String title, String artist, String album, String extra)
	{
		((SlidingPanel) findViewById(R.id.now_playing_panel)).expand();
		((TextView) findViewById(R.id.now_playing_title)).setText(title);
		((TextView) findViewById(R.id.now_playing_artist)).setText(artist);
		((TextView) findViewById(R.id.now_playing_album)).setText(album);
		((TextView) findViewById(R.id.now_playing_extra)).setText(extra);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Built once with an empty message; onPrepareDialog sets the text each time the dialog is
		// shown.
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("").setPositiveButton(android.R.string.ok, null).create();
		if (id == 3)
		{
			final ProgressDialog progress = new ProgressDialog(this);
			// An indeterminate spinner, since no progress value is known.
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) ((AlertDialog) dialog).setMessage(getTrackInfo());
	}
}
