package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The repeat button: 0 repeat none, 1 repeat one, 2 repeat all. A click moves to the next mode
 * (0, 1, 2, then 0 again) before the click listener runs, so the listener reads the new mode. The
 * mode is shown as the image level, so a level-list drawable shows one picture per mode.
 */
public class LoopImageButton extends ImageButton {

	private static final int MODE_COUNT = 3;

	private int mLoopMode = 0;

	public LoopImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageLevel(mLoopMode);
	}

	public int getLoopMode() {
		return mLoopMode;
	}

	/**
	 * Shows the given mode without a click, so nothing is sent to the click listener.
	 */
	public void setLoopModeWithoutPropagateNewState(int loopMode) {
		mLoopMode = loopMode;
		setImageLevel(loopMode);
	}

	@Override
	public boolean performClick() {
		setLoopModeWithoutPropagateNewState((mLoopMode + 1) % MODE_COUNT);
		return super.performClick();
	}
}
