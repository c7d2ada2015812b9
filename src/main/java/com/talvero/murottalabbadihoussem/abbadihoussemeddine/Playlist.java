/*
 * Holds a playlist's id, name, optional texts and ordered tracks, together with two helpers that
 * produce one. PlaylistFile keeps the playlist as a JSONObject. That object is filled either from
 * a Playlist, before a save, or from a private file during a load, and toPlaylist turns it back
 * into a Playlist. PlaylistExpander copies its four texts and one AudioItem per array index into a
 * fresh Playlist. Each helper has a volatile state that another thread may set to CANCELLED. The
 * working thread checks that state between steps and moves to DONE only if it was not changed
 * meanwhile.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile reads and writes it as JSON in the app's files;
 * PlaylistExpander builds it from string-array resources.
 */
public class Playlist {
	final String id;
	final String name;
	String description;
	String imageUrl;
	String author;
	String category;
	/**
	 * List order is track order; PlaylistActivity maps list positions straight to indexes here.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads or saves one playlist file. Setting state to CANCELLED from another thread stops a
	 * load between two reads.
	 */
	static final class PlaylistFile {
		enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the thread running
		 * load.
		 */
		volatile State state = State.IDLE;
		long lastModified;
		private JSONObject json;

		PlaylistFile() {
		}

		/**
		 * Builds the JSON at once; a JSONException leaves json null and the state FAILED, and save
		 * then throws.
		 */
		PlaylistFile(Playlist p) {
			try {
				// JSONObject.put with a null value removes the key, so texts that are not set are
				// left out of the file.
				json = new JSONObject()
					.put("id", p.id).put("name", p.name).put("description", p.description)
					.put("imageUrl", p.imageUrl).put("author", p.author).put("category", p.category);
				final JSONArray tracks = new JSONArray();
				for (AudioItem t : p.tracks) {
					tracks.put(new JSONObject().put("url", t.url).put("title", t.title)
						.put("description", t.description).put("type", t.type));
				}
				json.put("tracks", tracks);
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file; content that is not a playlist
		 * leaves the state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts opens no file.
			if (state == State.CANCELLED) return;
			state = State.LOADING;
			final StringBuilder text = new StringBuilder();
			final Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
			try {
				final char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Returning here keeps CANCELLED, skips lastModified and leaves json as it
					// was; the finally still closes the reader.
					if (state == State.CANCELLED) return;
					text.append(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			lastModified = context.getFileStreamPath(filename).lastModified();
			try {
				json = new JSONObject(text.toString());
				// Only LOADING moves to DONE, so a cancel that lands after the last read is kept.
				if (state == State.LOADING) state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		void save(Context context, String filename) throws IOException {
			// json comes from the Playlist constructor or from a load that parsed.
			if (json == null) throw new IOException("No playlist to save");
			state = State.SAVING;
			// MODE_PRIVATE replaces any existing file of that name with this text.
			final Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try {
				out.write(json.toString());
			} finally {
				out.close();
			}
			if (state == State.SAVING) state = State.DONE;
		}

		/**
		 * A missing id or name becomes an empty string, and a missing text becomes null; a missing
		 * tracks array gives an empty list.
		 */
		Playlist toPlaylist(Context context) {
			final Playlist p = new Playlist(json.optString("id"), json.optString("name"));
			p.description = json.optString("description", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.author = json.optString("author", null);
			p.category = json.optString("category", null);
			final JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				final JSONObject t = tracks.optJSONObject(i);
				p.tracks.add(new AudioItem(t.optString("url"), t.optString("title"),
					t.optString("description"), t.optString("type")));
			}
			return p;
		}

		boolean isLoading() { return state == State.LOADING; }

		boolean isSaving() { return state == State.SAVING; }

		boolean isCancelled() { return state == State.CANCELLED; }

		boolean isFailed() { return state == State.FAILED; }
	}

	/**
	 * Builds a new playlist from parallel arrays of files, titles, descriptions and types.
	 */
	static final class PlaylistExpander {
		private enum State { PENDING, EXPANDING, DONE, CANCELLED }

		private volatile State state = State.PENDING;
		private final Playlist playlist;
		String description;
		String imageUrl;
		String author;
		String category;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * The arrays are parallel, and index i of each becomes track i, so titles, descriptions
		 * and types need at least files.length entries. For files {a, b} with titles {A, B}, track
		 * 0 is a with title A and track 1 is b with title B.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.CANCELLED) return this;
			state = State.EXPANDING;
			// The four texts are read when expansion starts, so they must be set before this call.
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			for (int i = 0; i < files.length; i++) {
				// A cancel in the loop leaves the tracks added so far, but getPlaylist then
				// returns null.
				if (state == State.CANCELLED) return this;
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			if (state == State.EXPANDING) state = State.DONE;
			return this;
		}

		/**
		 * The built playlist, or null when the expansion was cancelled.
		 */
		Playlist getPlaylist() {
			return state == State.CANCELLED ? null : playlist;
		}

		void cancelExpanding() { state = State.CANCELLED; }

		boolean isPending() { return state == State.PENDING; }

		boolean isExpanding() { return state == State.EXPANDING; }

		boolean isCancelled() { return state == State.CANCELLED; }
	}
}
