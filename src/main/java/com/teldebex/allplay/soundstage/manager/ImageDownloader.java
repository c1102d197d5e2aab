package com.teldebex.allplay.soundstage.manager;

import android.content.Context;

/**
 * Image loading for one screen, tied to its life cycle: paused while a list flings or the screen
 * is away, resumed with the screen's context, and released with its views. A released loader can
 * be resumed again.
 */
public class ImageDownloader {

	private Context mContext;
	private boolean mPaused = true;

	public synchronized void resume(Context context) {
		mContext = context.getApplicationContext();
		mPaused = false;
	}

	public synchronized void pause() {
		mPaused = true;
	}

	public synchronized void release() {
		mPaused = true;
		mContext = null;
	}
}
