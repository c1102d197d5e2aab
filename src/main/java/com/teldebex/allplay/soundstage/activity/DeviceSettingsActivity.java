package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.Player;

/**
 * Settings of one speaker, opened from the Devices tab with the player's ID under "satName": turn
 * its password on, change it or turn it off, restart the speaker or reset it to factory state.
 * A done action closes the screen with the result code SettingsActivity turns into a confirmation
 * dialog, and the player's name under "returnedPlayerName".
 */
public class DeviceSettingsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "DeviceSettingsActivity";

    // Result codes read by SettingsActivity.onActivityResult.
    public static final int RESULT_PASSWORD_SET = 1;
    public static final int RESULT_FACTORY_RESET = 2;
    public static final int RESULT_PASSWORD_CHANGED = 3;
    public static final int RESULT_PASSWORD_TURNED_OFF = 4;
    public static final int RESULT_RESTARTED = 5;

    private PlayToManager mPlayToManager = null;
    private String mPlayerId;
    private String mPlayerName;

    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        Utils.checkIsTablet(this);

        AllPlayApplication app = (AllPlayApplication) getApplicationContext();
        // Without an initialised application there is no PlayToManager, as in the other screens.
        if (!app.isInit()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }
        mPlayToManager = app.getPlayToManager();

        mPlayerId = getIntent().getStringExtra("satName");
        // The ID stands in for the name if the player has gone from the list meanwhile.
        mPlayerName = mPlayerId;
        for (Player player : mPlayToManager.getAllPlayers()) {
            if (player.getID().equals(mPlayerId)) {
                mPlayerName = player.getDisplayName();
                break;
            }
        }

        setContentView(R.layout.activity_device_settings);
        ((TextView) findViewById(R.id.device_settings_name)).setText(mPlayerName);
        mCurrentPassword = (EditText) findViewById(R.id.device_settings_current_password);
        mNewPassword = (EditText) findViewById(R.id.device_settings_new_password);
        mConfirmPassword = (EditText) findViewById(R.id.device_settings_confirm_password);

        // With the password on it can be changed or turned off, both with the current one; with it
        // off it can only be turned on.
        boolean passwordOn = mPlayToManager.isPasswordEnabled(mPlayerId);
        ((TextView) findViewById(R.id.device_settings_password_state)).setText(passwordOn ? R.string.device_settings_password_on
                : R.string.device_settings_password_off);
        mCurrentPassword.setVisibility(passwordOn ? View.VISIBLE : View.GONE);
        findViewById(R.id.device_settings_set_password).setVisibility(passwordOn ? View.GONE : View.VISIBLE);
        findViewById(R.id.device_settings_change_password).setVisibility(passwordOn ? View.VISIBLE : View.GONE);
        findViewById(R.id.device_settings_remove_password).setVisibility(passwordOn ? View.VISIBLE : View.GONE);

        findViewById(R.id.device_settings_set_password).setOnClickListener(this);
        findViewById(R.id.device_settings_change_password).setOnClickListener(this);
        findViewById(R.id.device_settings_remove_password).setOnClickListener(this);
        findViewById(R.id.device_settings_restart).setOnClickListener(this);
        findViewById(R.id.device_settings_factory_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String currentPassword;
        String newPassword;
        switch (v.getId()) {
            case R.id.device_settings_set_password:
                newPassword = readNewPassword();
                if (newPassword == null)
                    return;
                if (mPlayToManager.setPassword(mPlayerId, newPassword))
                    done(RESULT_PASSWORD_SET);
                else
                    showFailed();
                break;

            case R.id.device_settings_change_password:
                currentPassword = readCurrentPassword();
                if (currentPassword == null)
                    return;
                newPassword = readNewPassword();
                if (newPassword == null)
                    return;
                if (mPlayToManager.changePassword(mPlayerId, currentPassword, newPassword))
                    done(RESULT_PASSWORD_CHANGED);
                else
                    mCurrentPassword.setError(getString(R.string.device_settings_error_wrong));
                break;

            case R.id.device_settings_remove_password:
                currentPassword = readCurrentPassword();
                if (currentPassword == null)
                    return;
                if (mPlayToManager.removePassword(mPlayerId, currentPassword))
                    done(RESULT_PASSWORD_TURNED_OFF);
                else
                    mCurrentPassword.setError(getString(R.string.device_settings_error_wrong));
                break;

            case R.id.device_settings_restart:
                if (mPlayToManager.restart(mPlayerId))
                    done(RESULT_RESTARTED);
                else
                    showFailed();
                break;

            case R.id.device_settings_factory_reset:
                if (mPlayToManager.factoryReset(mPlayerId))
                    done(RESULT_FACTORY_RESET);
                else
                    showFailed();
                break;

            default:
                break;
        }
    }

    /** The current password, or null (with the field marked) when it is empty. */
    private String readCurrentPassword() {
        String password = mCurrentPassword.getText().toString();
        if (password.length() == 0) {
            mCurrentPassword.setError(getString(R.string.device_settings_error_empty));
            return null;
        }
        return password;
    }

    /** The new password, or null (with the field marked) when it is empty or not confirmed. */
    private String readNewPassword() {
        String password = mNewPassword.getText().toString();
        if (password.length() == 0) {
            mNewPassword.setError(getString(R.string.device_settings_error_empty));
            return null;
        }
        if (!password.equals(mConfirmPassword.getText().toString())) {
            mConfirmPassword.setError(getString(R.string.device_settings_error_mismatch));
            return null;
        }
        return password;
    }

    private void showFailed() {
        Toast.makeText(this, getString(R.string.device_settings_error_failed, mPlayerName), Toast.LENGTH_SHORT).show();
    }

    private void done(int resultCode) {
        // SettingsActivity reads the name from the data of every code from 1 to 5.
        setResult(resultCode, new Intent().putExtra("returnedPlayerName", mPlayerName));
        finish();
    }
}
