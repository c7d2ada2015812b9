/*
 * Holds one track's url, title, description and type; skip matches tracks by url and plays url
 * with title.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * One track of a playlist.
 */
final class AudioItem {
	final String url;
	final String title;
	final String description;
	final String type;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
