/*
 * Lazily created singleton that deletes the images directory under the app's cache dir. It walks
 * the tree depth-first, removes files before their directories, and logs a warning when anything
 * is left behind.
 */
package com.teldebex.allplay.soundstage.manager;

import android.content.Context;
import android.util.Log;

import com.teldebex.allplay.soundstage.app.AllPlayApplication;

import java.io.File;

/**
 * Owns the app's image cache directory (images/ in the app's cache dir).
 */
public class ImageManager {
	private static final String TAG = "ImageManager";
	private static final String CACHE_DIRECTORY = "images";

	private static ImageManager sInstance;

	/**
	 * Synchronized so that two first calls made at once still create just one instance.
	 */
	public static synchronized ImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	/**
	 * Deletes the cache directory and everything in it.
	 */
	public void deleteCacheDirectory() {
		Context context = AllPlayApplication.getContext();
		File directory = new File(context.getCacheDir(), CACHE_DIRECTORY);
		if (directory.exists() && !delete(directory)) {
			Log.w(TAG, "Could not delete all of " + directory);
		}
	}

	private static boolean delete(File file) {
		boolean deleted = true;
		// listFiles returns null for a plain file or on an I/O error, which ends the recursion
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// The non-short-circuit &= keeps deleting the remaining children after one of them
				// fails.
				deleted &= delete(child);
			}
		}
		// The directory delete runs even after a child failed, and fails on its own while anything
		// is still inside.
		return file.delete() && deleted;
	}
}
