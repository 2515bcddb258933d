package com.jalvalin;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Bitmaps by url, in memory. One store for the whole app, so a new MemoryCache sees what
 * ImageLoader has cached. Above a quarter of the heap the least recently used are dropped.
 */
public class MemoryCache {

	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	private static long size = 0;
	private static long limit = Runtime.getRuntime().maxMemory() / 4;

	public Bitmap get(String id) {
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		synchronized (cache) {
			if (cache.containsKey(id))
				size -= getSizeInBytes(cache.get(id));
			cache.put(id, bitmap);
			size += getSizeInBytes(bitmap);
			Iterator<Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			while (size > limit && iter.hasNext()) {
				size -= getSizeInBytes(iter.next().getValue());
				iter.remove();
			}
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
			size = 0;
		}
	}

	long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
