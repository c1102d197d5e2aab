package com.teldebex.allplay.soundstage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.utils.Utils;

/**
 * This activity handles the second level menu Settings - About in the
 * Preference menu.
 */
public class AboutActivity extends android.preference.PreferenceActivity {

    private static final String TAG = "AboutActivity";

    private AllPlayApplication mApp = null;

    private boolean hideTitle = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains
     * the data it most recently supplied in
     * onSaveInstanceState(Bundle). <b>Note: Otherwise it is
     * null</b>.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        Utils.checkIsTablet(this);
        setContentView(R.layout.about_layout);
        // Only the "from_settings" extra with value exactly "1" hides the header; a missing extra,
        // a missing extras bundle or any other value leaves it shown.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // check if the intent is from Settings or main
            if (getIntent().getExtras().getString("from_settings", "0").equals("1"))
                hideTitle = true;
            else
                hideTitle = false;
        } else
            hideTitle = false;
        
        // The header is hidden before the init check, so it is hidden even when the activity goes
        // on to finish.
        if(hideTitle)
            ((RelativeLayout) findViewById(R.id.about_headerLayout)).setVisibility(View.GONE);
        
        mApp = (AllPlayApplication) getApplicationContext();
        // When the application is not initialised the preferences are never loaded; StartActivity
        // is launched and this activity finishes.
        if (mApp.isInit())
            addPreferencesFromResource(R.xml.about_preferences);
        else {
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The onStart method will get called when the activity is becoming visible
     * to the user and it will get called even before onResume. The onStart
     * method will not mean that the activity is visible, as the activity has
     * not yet gained focus. This call indicates that the screen might soon
     * appear. You cannot place much work in this method and it will get called
     * quickly.
     */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
    }

    /**
     * The onStop method will get called advising the activity is not visible.
     * If the it is faster for a background application to use this application
     * then it will just get killed by the system.
     */
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Records the back navigation in PreferenceActivity before the default back handling
        // closes this screen.
        PreferenceActivity.markGoingBack();
        super.onBackPressed();
    }
}
