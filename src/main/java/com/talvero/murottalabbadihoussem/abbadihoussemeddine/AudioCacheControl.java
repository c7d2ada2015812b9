package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheControl
{
	/**
	 * Told each time an item of the cache changes status.
	 */
	interface StatusListener
	{
		/**
		 * Called only when the status really changed, outside the map's lock.
		 */
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
