package com.teldebex.allplay.soundstage.view;

import android.preference.Preference;
import android.view.View;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.SettingsActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

/**
 * One row of the Devices tab: the player's name, and "Current speaker" when the current zone holds
 * it. A tap on the row makes the player the current one; the Settings button opens its settings.
 * SettingsActivity rebuilds the rows on every refresh, so the state is read once here.
 */
public class DevicePreferenceView extends Preference {

    private final SettingsActivity mActivity;
    private final Player mPlayer;

    public DevicePreferenceView(SettingsActivity activity, Player player) {
        super(activity);
        mActivity = activity;
        mPlayer = player;
        setLayoutResource(R.layout.preference_device);
        setTitle(player.getDisplayName());

        Zone currentZone = ((AllPlayApplication) activity.getApplicationContext()).getPlayToManager().getCurrentZone();
        if (currentZone != null && currentZone.getPlayers().contains(player))
            setSummary(R.string.prefs_device_current);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.findViewById(R.id.device_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showDeviceSettings(mPlayer);
            }
        });
    }

    @Override
    protected void onClick() {
        mActivity.setCurrentPlayer(mPlayer);
    }
}
