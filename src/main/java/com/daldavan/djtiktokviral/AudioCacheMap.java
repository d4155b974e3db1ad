/*
 * Holds each uri's download state in an access-ordered LinkedHashMap that, once it holds more than
 * the given size, drops the least recently used entry, deletes that entry's file and reports it to
 * the delete listener. Every setter goes through item(), which adds missing entries, so setting a
 * field of an unknown uri inserts it and may evict another. The public methods that touch items
 * lock this map, and merge also locks the other map. write and read turn all items into and back
 * from a JSON array in a private file.
 */
package com.daldavan.djtiktokviral;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by uri, in least recently used order. Past its size the eldest item is dropped and
 * its file deleted. It is stored as a JSON array in the app's private files.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * With a bound of 0, each new entry is removed right after it is added, while its path is
	 * still empty, so setters leave this map empty and delete no file.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called only by setStatus, and only when the status really changes.
	 */
	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// With access order on, get and put move an entry to the end. For example, with size 2 and
		// entries A, B, getItem(A) reorders them to B, A, so adding C then evicts B.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// The map may hold exactly size items, and eviction starts with the next one.
				if (size() <= size) {
					return false;
				}
				String path = eldest.getValue().path;
				// An empty path means no file was ever assigned, so nothing is deleted and the
				// listener is not called.
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as a successful delete.
					boolean success = !file.exists() || file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}
				// The entry is dropped even when the delete failed; the listener gets success
				// false.
				return true;
			}
		};
	}

	// the item, made when there is none
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			item.uri = uri;
			// This insertion can evict the eldest entry.
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Adds the items of the other map, which replace those of this one for the same uri.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// The other map's CacheItem objects are inserted as they are, so both maps then hold
			// the same objects. The merged entries become the most recent, and the insertions may
			// evict this map's older items.
			items.putAll(other.items);
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
		item(uri).size = size;
		// The size is set first, so a status listener already sees it.
		setStatus(uri, status);
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets a fresh default item that is not added, so reads neither grow the
		// map nor evict anything. A known uri returns the stored object itself.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public String getName(String uri) {
		return AudioCacheService.getFileName(getPath(uri));
	}

	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	// a folder of the shared Music directory
	public String getDirectory() {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return new File(music, "DJTikTokViral").getAbsolutePath();
	}

	// a file in getDirectory() named after the uri's file name
	public String createPath(String uri) {
		return new File(getDirectory(), AudioCacheService.getFileName(uri)).getAbsolutePath();
	}

	synchronized void write(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Iteration follows access order, least recent first. Because read inserts the items
			// in file order, it restores the same recency order.
			for (CacheItem item : items.values()) {
				array.put(new JSONObject()
						.put("uri", item.uri)
						.put("path", item.path)
						.put("size", item.size)
						.put("progress", item.progress)
						.put("status", item.status.name())
						.put("downloaded", item.downloaded));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		StorageUtils.writePrivateFile(context, filename, array.toString());
	}

	/**
	 * Throws FileNotFoundException when the file does not exist.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		String text = StorageUtils.readPrivateFile(context, filename);
		// The new map has no listeners. If the file lists more items than the default size, the
		// oldest are evicted while reading and their files are deleted without notice.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// A uri that appears twice reuses the same item, so its later record overwrites
				// the earlier one.
				CacheItem item = map.item(object.getString("uri"));
				item.path = object.getString("path");
				item.size = object.getInt("size");
				item.progress = object.getInt("progress");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.downloaded = object.getBoolean("downloaded");
			}
		} catch (JSONException | IllegalArgumentException e) {
			// One malformed record or unknown status name fails the whole read, and no partial map
			// is returned.
			throw new IOException(e);
		}
		return map;
	}
}
