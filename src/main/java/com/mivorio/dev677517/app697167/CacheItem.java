/*
 * Holds one cache entry's file name, cached flag, state and saved position; copy gives the screens
 * a separate clone.
 */
package com.mivorio.dev677517.app697167;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. The screens get a copy, because they read it off the UI thread.
 */
public class CacheItem implements Serializable, Cloneable {

	public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Name of the cached file inside AudioCacheMap.getDirectory().
	 */
	public String fileName = "";

	/**
	 * True while the downloaded file is kept in the cache.
	 */
	public boolean cached;

	public CacheItemState state = CacheItemState.NONE;

	/**
	 * Saved play position.
	 */
	public int progress;

	public String tempPath;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		try {
			// Object.clone copies the fields shallowly, but the fields are strings, enums and
			// primitives, so the copy shares nothing that can change.
			return (CacheItem) clone();
		} catch (CloneNotSupportedException e) {
			// Falls back to a blank entry instead of throwing.
			return empty();
		}
	}
}
