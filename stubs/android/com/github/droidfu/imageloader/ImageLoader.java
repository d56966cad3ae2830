/* Stand-in for droid-fu's ImageLoader (the droid-fu library, which no registry serves): initialize()
 * sets up the shared thread pool and in-memory image cache that the library's loader uses. It sends
 * nothing off the machine. */
package com.github.droidfu.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

	private static final int DEFAULT_POOL_SIZE = 3;

	private static final int DEFAULT_CACHE_SIZE = 25;

	private static ExecutorService executor;

	private static LruCache<String, Bitmap> imageCache;

	private ImageLoader() {
	}

	/** Sets up the loader's thread pool and image cache once; later calls do nothing. */
	public static synchronized void initialize(final Context context) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
		}
		if (imageCache == null) {
			imageCache = new LruCache<String, Bitmap>(DEFAULT_CACHE_SIZE);
		}
	}
}
