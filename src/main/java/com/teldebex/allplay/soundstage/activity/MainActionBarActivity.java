package com.teldebex.allplay.soundstage.activity;

import android.os.Bundle;
import android.util.Log;

/**
 * The <i>MainActionBarActivity</i> class is the leader action bar enabled activity.
 *
 */
public class MainActionBarActivity extends MainActivity {
    
    /**
     * Logging tag key.
     */
    private static final String TAG = "MainActionBarActivity";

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
        // Only once the application is initialised does the full-screen show hook run; otherwise
        // creation just logs and delegates.
        if (mApp.isInit())
            onShowForFullScreen();
    }

    /**
     * The <i>onHideForFullScreen</i> will be called when full screen is activated.
     */
    @Override
    protected void onHideForFullScreen() {
        Log.v(TAG, "onHideForFullScreen()");
    }

    /**
     * The <i>onShowForFullScreen</i> method will be called when full screen is deactivated.
     */
    @Override
    protected void onShowForFullScreen() {
        Log.v(TAG, "onShowForFullScreen()");
    }

    /*
     * Troubleshooting
     */
    @Override
    public void onTroubleShootingClicked() {}

    /*
     * NewSpeakerSetup
     */
    @Override
    public void onNewSpeakerSetupClicked() {}
}
