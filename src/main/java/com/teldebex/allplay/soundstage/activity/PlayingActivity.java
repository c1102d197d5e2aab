package com.teldebex.allplay.soundstage.activity;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;

/**
 * Base of the screens whose fragments control playback. The fragments send their play actions here
 * and they go to the current zone through PlayToManager. A failed action shows an error dialog: the
 * speaker's error for single zone actions, and a dialog with Retry for pause all and stop all.
 */
public abstract class PlayingActivity extends BaseActivity implements PlayToManager.OnPlayerActionListener {

	/**
	 * Retry actions of the error dialog, mapped by SelectDeviceActivity.onErrorDialogRetryClick.
	 */
	public static final int RETRY_PAUSE_ALL = 10;
	public static final int RETRY_STOP_ALL = 11;

	@Override
	public void play() {
		showActionError(mApp.getPlayToManager().play());
	}

	@Override
	public void pause() {
		showActionError(mApp.getPlayToManager().pause());
	}

	@Override
	public void previous() {
		showActionError(mApp.getPlayToManager().previous());
	}

	@Override
	public void next() {
		showActionError(mApp.getPlayToManager().next());
	}

	@Override
	public void setShuffleMode(ShuffleMode shuffleMode) {
		showActionError(mApp.getPlayToManager().setShuffleMode(shuffleMode));
	}

	@Override
	public void setLoopMode(LoopMode loopMode) {
		showActionError(mApp.getPlayToManager().setLoopMode(loopMode));
	}

	@Override
	public void pauseAll() {
		if (mApp.getPlayToManager().pauseAll() != null) {
			showRetryError(RETRY_PAUSE_ALL);
		}
	}

	@Override
	public void stopAll() {
		if (mApp.getPlayToManager().stopAll() != null) {
			showRetryError(RETRY_STOP_ALL);
		}
	}

	/**
	 * A null error means the action succeeded.
	 */
	protected void showActionError(Error error) {
		if (error != null) {
			showErrorDialog(ID_PLAYING_ACTIVITY, error);
		}
	}

	private void showRetryError(int retryAction) {
		showErrorDialog(ID_PLAYING_ACTIVITY, getString(R.string.error_dialog_title),
				getString(R.string.error_unknown_message_retry), true, false, true, false, retryAction);
	}

	/**
	 * Called when full screen is deactivated.
	 */
	protected abstract void onShowForFullScreen();

	/**
	 * Called when full screen is activated.
	 */
	protected abstract void onHideForFullScreen();
}
