package com.teldebex.allplay.soundstage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton with a checked state. A click toggles the state before the click listener runs,
 * so the listener reads the new state. The state is merged into the drawable state as
 * state_checked, so a selector drawable shows it.
 */
public class CheckableImageButton extends ImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		setCheckedWithoutPropagateNewState(checked);
	}

	/**
	 * Shows the given state without a click, so nothing is sent to the click listener; used to
	 * follow the player's state.
	 */
	public void setCheckedWithoutPropagateNewState(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
