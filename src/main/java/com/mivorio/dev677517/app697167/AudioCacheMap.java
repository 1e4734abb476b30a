/*
 * Wraps an access-ordered LinkedHashMap of CacheItems with a size cap, and uses each item's file
 * name to map keys to files under the shared directory. The download code reaches entries through
 * item(), so any setter can create an entry and evict another. The listeners are called outside
 * the lock. writeTo and readFrom carry the entries through Java serialization, which is how the
 * loader, saver and updater services move a map between disk and AudioCacheService.
 */
package com.mivorio.dev677517.app697167;

import android.webkit.URLUtil;

import com.mivorio.dev677517.app697167.CacheItem.CacheItemState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by source URI, least recently used first. When more than capacity entries are
 * held, the eldest is dropped and its cached file deleted, and deleteListener hears the outcome.
 * Every state change is passed to statusListener. Methods are synchronized because the saver and
 * the screens' sync tasks use a map off the UI thread.
 */
public class AudioCacheMap {

	public interface CacheDeleteCallback {
		void onDeleteResult(String sourceKey, String targetPath, boolean success);
	}

	/**
	 * With capacity 0, removeEldestEntry evicts every entry as soon as it is put in, so this map
	 * stays empty.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Folder of the cached files, set by AudioCacheService when it starts.
	 */
	static String directory = "";

	public CacheStatusListener statusListener;

	public CacheDeleteCallback deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheDeleteCallback onDelete) {
		deleteListener = onDelete;
		// The third argument turns on access order: get and put move an entry to the end. getState
		// and getItem therefore count as use, while containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With capacity 2, the third new key makes size 3, so the
				// least recently used entry is removed.
				if (size() <= capacity)
					return false;
				// Only entries marked cached have a file to delete. Others are dropped without a
				// callback.
				if (eldest.getValue().cached) {
					String path = new File(getDirectory(), eldest.getValue().fileName).getAbsolutePath();
					boolean success = new File(path).delete();
					if (deleteListener != null)
						deleteListener.onDeleteResult(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	/**
	 * The entry for key, created if missing. Its file name is made from the key, so every cache
	 * file names a URI's download the same way.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// The same key always yields the same name, because it is built from the key's hash in
			// hex plus the file name guessed from the URI.
			item.fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean containsKey(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives CacheItem.empty() rather than null, and no entry is created.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItemState getState(String key) {
		CacheItem item = items.get(key);
		// Unlike setState, an unknown key is not added to the map.
		return item != null ? item.state : CacheItemState.NONE;
	}

	public void setState(String key, CacheItemState state) {
		synchronized (this) {
			// item() may create the entry, and that can evict the least recently used one.
			CacheItem item = item(key);
			if (item.state == state)
				return;
			item.state = state;
		}
		// The listener runs outside the lock, so a slow listener or one that calls back into this
		// map does not hold the monitor. It is not called when the state is unchanged.
		if (statusListener != null)
			statusListener.onStatusChanged(key, state);
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).cached = flag;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * The two setters lock separately, so another thread can act between them.
	 */
	public void setProgressAndState(String key, int progress, CacheItemState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized String createTempPath(String key) {
		// Only gives the key's file when the entry exists; otherwise the key itself is used as a
		// file name.
		return getFilePath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String path) {
		item(key).tempPath = path;
	}

	/**
	 * The path of a key's file, or of a file name as CacheItem.fileName holds it.
	 */
	public synchronized String getFilePath(String keyOrFileName) {
		CacheItem item = items.get(keyOrFileName);
		// A present key gives directory/its fileName. An absent argument is taken as a file name
		// and joined to the directory as it is.
		return new File(getDirectory(), item != null ? item.fileName : keyOrFileName).getAbsolutePath();
	}

	public synchronized String getFileKey(String fileName) {
		// A linear scan; iterating does not change access order. Returns an empty string when no
		// entry has that file name.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (entry.getValue().fileName.equals(fileName))
				return entry.getKey();
		return "";
	}

	/**
	 * Takes in every entry of other, replacing entries of the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> copy;
		// Copying under other's lock and then putting under this one means the two monitors are
		// never held together, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// Both maps now hold the same CacheItem objects. Each put can evict by this map's
			// capacity.
			items.putAll(copy);
		}
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream stream = new ObjectOutputStream(out);
		// A plain copy is written, so the stream holds only the entries, in least-recently-used
		// order, and not the evicting subclass with its hidden reference to this map.
		stream.writeObject(new LinkedHashMap<>(items));
		stream.flush();
	}

	@SuppressWarnings("unchecked")
	public static AudioCacheMap readFrom(InputStream in) throws IOException {
		// The cap is the default size. If the file holds more entries, putAll evicts the oldest
		// and deletes their files, and no listener hears it.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			// A wrong class or type becomes an IOException, so callers handle a single failure
			// type.
			throw new IOException(e);
		}
		return map;
	}
}
