/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever and keeps them as
 * non-null strings. read picks the http or the path form of setDataSource and returns null when
 * none of the four tags is present. It turns a runtime failure into IOException and releases the
 * retriever in every case.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track.
 */
final class PlaylistInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	private PlaylistInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of an http url or a file path; null when the track has none. Throws when the
	 * source cannot be read.
	 */
	static PlaylistInfo read(String source) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Sources starting with "http" use the header-map overload, here with no headers;
			// anything else is a local path.
			if (source.startsWith("http")) retriever.setDataSource(source, new HashMap<String, String>());
			else retriever.setDataSource(source);
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A track with only some tags still gives a PlaylistInfo, with its missing tags stored
			// as empty strings.
			if (title == null && artist == null && album == null && year == null) return null;
			return new PlaylistInfo(text(title), text(artist), text(album), text(year));
		} catch (RuntimeException e) {
			// Runtime exceptions from the retriever are rewrapped, so callers catch one checked
			// type.
			throw new IOException("Unable to read the tags of " + source, e);
		} finally {
			retriever.release();
		}
	}

	private static String text(String tag) {
		return tag == null ? "" : tag;
	}
}
