package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * Where a track was read from and its tags (null when it has none).
 */
final class ResultData {
	final String source;
	/**
	 * Null also when TrackDownloader could not read the file's tags.
	 */
	final PlaylistInfo info;

	ResultData(String source, PlaylistInfo info) {
		this.source = source;
		this.info = info;
	}
}
