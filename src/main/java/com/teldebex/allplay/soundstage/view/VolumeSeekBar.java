package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar whose touches can be switched off, for example while another volume bar is held.
 * Progress set from code still shows.
 */
public class VolumeSeekBar extends SeekBar {

	private boolean mTouchEnabled = true;

	public VolumeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableTouch(boolean enable) {
		mTouchEnabled = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are taken and dropped while disabled, so the thumb does not move.
		if (!mTouchEnabled) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
