/*
 * Keeps decoded bitmaps in memory under string keys, in an LRU cache whose limit is a sixteenth of
 * the app's memory class counted in bytes. Adding a bitmap that would pass the limit evicts the
 * least recently used entries first.
 */
package com.ralnonex.lib.invite;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.ralnonex.lib.utils.Log;

public class MemoryCache {

	private static final String TAG = MemoryCache.class.getSimpleName();
    private LruCache<String, Bitmap> mMemoryCache;
    
	public MemoryCache(Context context) {
	    //Get the amount of available memory first
	    final int memClass = ((ActivityManager) context.getSystemService(
	            Context.ACTIVITY_SERVICE)).getMemoryClass();

	    // Use the 1/16th available memory for this memory cache.
	    final int cacheSize = 1024 * 1024 * memClass / 16;

	    // Example: a memory class of 64 MB gives 1024 * 1024 * 64 / 16 = 4,194,304 bytes, 4 MB.
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in bytes rather than number
	            // of items.
	            return getSizeInBytes(bitmap);
	        }
	    };
	}

	/**
	 * The bitmap must not be null, since its toString is called for the log line.
	 */
	public void put(String key, Bitmap bitmap) {
		Log.i(TAG, "memory putting " + key + " " + bitmap.toString());
	    mMemoryCache.put(key, bitmap);

	}

	public Bitmap get(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null) {
			Log.i(TAG, "memory got " + key + " is null");
		}
	    else {
	    	Log.i(TAG, "memory got " + key + " " + bitmap.toString());
	    }
	    return bitmap;
	}

	/**
	 * Drops every cached bitmap; a NullPointerException during eviction is caught and logged.
	 */
	public void clear() {
		try {
			mMemoryCache.evictAll();
		} catch (NullPointerException ex) {
			Log.e(TAG, "cache is null while cleaning it");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Counts a bitmap as bytes per row times its height, and a null bitmap as 0 bytes.
	 */
	public int getSizeInBytes(Bitmap bitmap) {
	    if(bitmap == null) {
	        return 0;
	    }
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
