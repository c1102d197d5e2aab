/*
 * Hosts an UpgradeDeviceFragment inside a PlayingActivity and closes when that fragment calls
 * onFinish. When mApp.isInit() is false, the activity finishes straight away without setting a
 * layout. The other inherited callbacks are left empty.
 */
package com.teldebex.allplay.soundstage.activity;

import android.os.Bundle;
import android.util.Log;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.fragment.UpgradeDeviceFragment;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;

public class FirmwareUpgradeActivity extends PlayingActivity implements
		UpgradeDeviceFragment.OnFinishSelectDeviceListener {

	/**
	 * Logging tag key.
	 */
	private static final String TAG = "FirmwareUpgradeActivity";

	private UpgradeDeviceFragment mUpgradeDeviceFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		// The fragment can only be looked up after setContentView, because it comes from the
		// activity_firmware_upgrade layout.
		if (mApp.isInit()) {
			setContentView(R.layout.activity_firmware_upgrade);
			mUpgradeDeviceFragment = (UpgradeDeviceFragment) getSupportFragmentManager()
					.findFragmentById(R.id.upgrade_device_fragment);
		} else {
			finish();
		}
	}

	@Override
	protected void onShowForFullScreen() {
	}

	@Override
	protected void onHideForFullScreen() {
	}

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
	public void onOrbjetDialogClick(OrbjetContentRequest request,
			OrbjetCategory orbjetCategoryInit, boolean directFromBrowser) {
	}

	@Override
	public void onFinish() {
		finish();
	}
}
