/*
 * Runs a three-screen setup wizard in one frame by swapping fragments through show(). show() also
 * records the screen index in a Parcelable State, so the same screen comes back after the activity
 * is recreated. The control screen's two button callbacks move forward to the connect screen (1)
 * or the learn screen (2). Back returns to the control screen from any screen, and back on the
 * control screen closes the activity. The Next callback either sets a result code or starts
 * StartActivity, depending on whether the launching intent has a "from" extra, and then finishes.
 */
package com.teldebex.allplay.soundstage.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.fragment.WizardConnectFragment;
import com.teldebex.allplay.soundstage.fragment.WizardControlFragment;
import com.teldebex.allplay.soundstage.fragment.WizardLearnFragment;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;

public class WizardActivity extends BaseActivity implements
		WizardControlFragment.OnControlButtonClickedListener,
		WizardConnectFragment.OnConnectButtonClickedListener,
		WizardLearnFragment.OnLearnButtonClickedListener {
	/**
	 * Class.toString() returns "class " followed by the full class name, so every log line carries
	 * that whole string as its tag.
	 */
	private static final String TAG = WizardActivity.class.toString();
	private final String KEY_STATE = "State";
	/**
	 * Current screen index, 0 to 2; it is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private State mState;
	/**
	 * The fragment that show() last added; the next show() removes it before adding its
	 * replacement, so the frame holds one screen at a time.
	 */
	private Fragment mCurrentFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		if (savedInstanceState == null)
			mState = new State();
		else
			mState = savedInstanceState.getParcelable(KEY_STATE);
		// After recreation the fragment manager has put the old screen back; show() removes it.
		mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.wizard_frame);

		// A fresh start has position 0, so the control screen appears; after recreation the saved
		// screen is rebuilt without a slide animation.
		show(mState.getPosition(), FragmentAnimation.NONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		Log.v(TAG, "onSaveInstanceState(Bundle bundle)");
		// Only the position is saved; the fragment itself is rebuilt by show() in onCreate, which
		// replaces the one the fragment manager restores.
		bundle.putParcelable(KEY_STATE, mState);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed()");
		// Back does not walk the screen history; it always goes to screen 0.
		showFragments();
	}

	public void showFragments() {
		// Position 0 has no earlier screen, so back closes the wizard.
		if (mState.getPosition() == 0) {
			finish();
		}
		show(0, FragmentAnimation.BACKWARD);
	}

	private enum FragmentAnimation {
		NONE, FORWARD, BACKWARD
	}

	/**
	 * Maps pos to a new fragment (0 control, 1 connect, 2 learn) and stores pos in mState. It then
	 * removes the previous fragment and adds the new one in a single committed transaction.
	 */
	void show(int pos, FragmentAnimation animation) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		Fragment fragment = null;
		switch (pos) {
		case 0:
			mState.setPosition(pos);
			fragment = new WizardControlFragment(this);
			break;
		case 1:
			mState.setPosition(pos);
			fragment = new WizardConnectFragment(this);
			break;

		case 2:
			mState.setPosition(pos);
			fragment = new WizardLearnFragment(this);
			break;
		default:
			break;
		}

		// BACKWARD brings the new screen in from the left and pushes the old one out to the right;
		// FORWARD is the mirror image.
		if (animation == FragmentAnimation.BACKWARD)
			transaction.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right);
		else if (animation == FragmentAnimation.FORWARD)
			transaction.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);

		// mCurrentFragment is null on the first call after a fresh start, so nothing is removed
		// then; after recreation it is the restored fragment.
		if (null != mCurrentFragment) {
			transaction.remove(mCurrentFragment);
		}

		// The fragment's tag is its class's toString() string.
		transaction.add(R.id.wizard_frame, fragment, fragment.getClass()
				.toString());
		transaction.commit();
		mCurrentFragment = fragment;
	}

	/**
	 * Holds only the position int; writeToParcel and the Parcel constructor must write and read
	 * that one int in the same order.
	 */
	private static class State implements Parcelable {
		private int mPos;

		public State() {
			mPos = 0;
		}

		private State(Parcel parcel) {
			mPos = parcel.readInt();
		}

		public int getPosition() {
			return mPos;
		}

		public void setPosition(int pos) {
			mPos = pos;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mPos);
		}

		/**
		 * getParcelable in onCreate uses this creator to rebuild State from the saved bundle.
		 */
		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
			public State createFromParcel(Parcel parcel) {
				return new State(parcel);
			}

			public State[] newArray(int size) {
				return new State[size];
			}
		};
	}

	/**
	 * This override and the next four have empty bodies, so connection changes and dialog clicks
	 * have no effect in the wizard.
	 */
	@Override
	protected void connectionStateChanged() {
	}

	@Override
	public void onErrorDialogOkClick(int mIdDialog) {
	}

	@Override
	public void onErrorDialogCancelClick(int mIdDialog) {
	}

	@Override
	public void onErrorDialogSettingsClick(int mIdDialog) {
	}

	@Override
	public void onOrbjetDialogClick(OrbjetContentRequest mOrbjetRequest,
			OrbjetCategory mOrbjetCategoryInit,
			boolean directFromBrowser) {
	}

	@Override
	public void onYesIndeedButtonClicked() {
		// Slides forward to the connect screen, index 1.
		show(1, FragmentAnimation.FORWARD);
	}

	@Override
	public void onWhatsThatButtonClicked() {
		// Slides forward to the learn screen, index 2, skipping the connect screen.
		show(2, FragmentAnimation.FORWARD);
	}

	@Override
	public void onNextButtonClicked() {

		// With no "from" extra, the caller gets result code 2002. With the extra present,
		// StartActivity is launched instead. The wizard finishes in both cases.
		String src = getIntent().getStringExtra("from");
		if (src == null) {
			setResult(2002);
		} else {
			Intent lIntent = new Intent(WizardActivity.this, StartActivity.class);
			startActivity(lIntent);
		
		}
		finish();
	}

	@Override
	public void onLinkButtonClicked() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The address comes from a string resource; the system chooses the app that handles
		// ACTION_VIEW for it.
		intent.setData(Uri.parse(getString(R.string.wizard_http_link)));
		startActivity(intent);
	}
}
