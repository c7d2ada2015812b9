package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * One entry of an audio cache: where a url's file is stored and how its download stands.
 */
public final class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * New items are READY, with no path, not downloaded and progress 0.
	 */
	CacheStatus status = CacheStatus.READY;
	String path = "";
	boolean downloaded;
	int progress;

	static CacheItem empty()
	{
		// A new instance on each call, so changing it never touches a map.
		return new CacheItem();
	}
}
