package com.teldebex.allplay.soundstage.activity;

import android.os.Bundle;
import android.util.Log;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.fragment.GroupDevicesFragment;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;

/**
 * The <i>GroupDevicesActivity</i> class is the main activity to handle device
 * grouping.
 * 
 */
public class GroupDevicesActivity extends BaseActivity implements
        GroupDevicesFragment.OnFinishGroupDeviceListener {

    /**
     * Logging tag key.
     */
    private static final String TAG = "GroupDevicesActivity";

    /**
     * A flag that indicates whether this activity is already active.
     */
    private static Boolean sIsActive = false;

    /**
     * Whether this instance set sIsActive; a duplicate that finished in onStart did not.
     */
    private boolean mIsActive = false;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState If the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data
     *            it most recently supplied in onSaveInstanceState(Bundle).
     *            <b>Note: Otherwise it is null</b>.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_devices);
    }

    @Override
    public void onFinish() {
        Log.v(TAG, "onFinish()");
        finish();
    }

	@Override
	protected void connectionStateChanged() {}

	@Override
	public void onErrorDialogCancelClick(int mIdDialog) {}

	@Override
	public void onErrorDialogSettingsClick(int mIdDialog) {}

	@Override
	public void onErrorDialogOkClick(int mIdDialog) {}

	public void onErrorDialogRetryClick(int mIdDialog) {}

	@Override
	public void onOrbjetDialogClick(OrbjetContentRequest request,
			OrbjetCategory orbjetCategoryInit, boolean directFromBrowser) {}

    /**
     * The onStart method will get called when the activity is becoming visible
     * to the user and it will get called even before onResume. The onStart
     * method will not mean that the activity is visible, as the activity has
     * not yet gained focus. This call indicates that the screen might soon
     * appear. You cannot place much work in this method and it will get called
     * quickly.
     * 
     * @see BaseActivity#onStart()
     */
    @Override
    public void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
        // Keeps only one instance visible: a second instance started while one is active finishes
        // itself.
        synchronized (sIsActive) {
            if (sIsActive)
                finish();
            else
                sIsActive = mIsActive = true;
        }
    }

    /**
     * The onStop method will get called advising the activity is not visible.
     * If the it is faster for a background application to use this application
     * then it will just get killed by the system.
     * 
     * @see BaseActivity#onStop()
     */
    @Override
    public void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
        // Clears the flag when the instance that set it stops, so a later onStart can claim it
        // again.
        synchronized (sIsActive) {
            if (mIsActive)
                sIsActive = mIsActive = false;
        }
    }
}
