package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.teldebex.allplay.soundstage.R;

/**
 * The main bar button that switches between the home view (state 0, the button offers "now
 * playing") and the now-playing view (state 1, the button offers to go back to browsing). In
 * state 0 it also tells when the playlist holds an item that failed. The thumb of the playing
 * item, when given, shows beside the text.
 */
public class NowPlayingButton extends Button {

	public static final int STATE_HOME = 0;
	public static final int STATE_NOW_PLAYING = 1;

	private int mState = STATE_HOME;
	private boolean mPlaylistHasError = false;

	public NowPlayingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		showState();
	}

	/**
	 * Moves to the other state; the error flag is the playlist's as of now.
	 */
	public void switchState(boolean playlistHasError) {
		setState((mState == STATE_HOME) ? STATE_NOW_PLAYING : STATE_HOME, playlistHasError);
	}

	public int getActualState() {
		return mState;
	}

	public void setState(int state, boolean playlistHasError) {
		mState = state;
		mPlaylistHasError = playlistHasError;
		showState();
	}

	/**
	 * A null thumb removes the picture.
	 */
	public void setThumb(Bitmap thumb) {
		Drawable drawable = null;
		if (thumb != null) {
			int size = getResources().getDimensionPixelSize(R.dimen.main_now_playing_thumb);
			drawable = new BitmapDrawable(getResources(), thumb);
			drawable.setBounds(0, 0, size, size);
		}
		setCompoundDrawables(drawable, null, null, null);
	}

	private void showState() {
		if (mState == STATE_NOW_PLAYING) {
			setText(R.string.main_browse);
		} else {
			setText(mPlaylistHasError ? R.string.main_now_playing_error : R.string.main_now_playing);
		}
	}
}
