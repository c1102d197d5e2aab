/*
 * Shows the settings screen as a preference list: a category with one row per player, a
 * setup-new-player entry and, when devices report pending firmware, an upgrade entry. The activity
 * registers itself with the play-to manager and the connection-change receiver in onResume and
 * unregisters in onPause. Most player, zone, update and network callbacks funnel into updateView,
 * which rebuilds the list on the UI thread. Public entry points open device settings, the upgrade
 * screen or switch the current zone. Results from the device settings screen return through
 * onActivityResult as a confirmation dialog shown one at a time. The mIsSaveStateCalled flag, set
 * in onPause and onSaveInstanceState and cleared when the screen starts or resumes, keeps dialogs
 * and new screens from opening while the activity is in the background.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.provider.ConnectionChangeListener;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.teldebex.allplay.soundstage.view.DevicePreferenceView;
import com.teldebex.allplay.soundstage.view.EmptyDeviceListPreferenceView;
import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends android.preference.PreferenceActivity implements PlayToManager.OnPlayersListChangedListener,
        PlayToManager.OnDeviceListChangedListener, PlayToManager.OnDeviceUpdateAvailableListener,
        PlayToManager.OnDeviceUpdateStatusChangedListener, ConnectionChangeListener {

    private static final String TAG = "SettingsActivity";
    /**
     * Request code that showDeviceSettings passes to startActivityForResult; onActivityResult
     * reacts only to results carrying this code.
     */
    public static final int DEVICE_SETTINGS_ACTIVITY_RETURNED_STATUS = 0;

    private AllPlayApplication mApp = null;
    private PlayToManager mPlayToManager = null;

    private AlertDialog mAlertDialog = null;
    /**
     * True from onPause or onSaveInstanceState until the next onStart or onResume; while it is
     * true, setupNewPlayer, the update status dialog and the result receiver's actions are
     * skipped.
     */
    private boolean mIsSaveStateCalled;

    /**
     * Time from SystemClock.elapsedRealtime of the last accepted tap, shared by showDeviceSettings
     * and startFirmwareUpgradeActivity, so a tap on either within 1000 ms of the last accepted one
     * is dropped.
     */
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        Utils.checkIsTablet(this);

        mApp = (AllPlayApplication) getApplicationContext();

        // When the application is not initialized, the preferences are never loaded and
        // mPlayToManager stays null; the user is sent to StartActivity and this screen closes.
        if (mApp.isInit()) {
            addPreferencesFromResource(R.xml.settings_preferences);
            mIsSaveStateCalled = false;
            mPlayToManager = mApp.getPlayToManager();
        } else {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open confirmation dialog goes with the screen, so its window does not leak.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        mIsSaveStateCalled = true;
        // Listeners are detached here and reattached in onResume, so no callback reaches the
        // screen while it is paused; the null check covers the path where onCreate redirected
        // without a manager.
        mApp.getConnectionChangeReceiver().setConnectionChangeListener(null);
        if (mPlayToManager != null) {
            mPlayToManager.removeOnPlayersListChangedListener(this);
            mPlayToManager.removeOnDeviceListChangedListener(this);
            mPlayToManager.removeOnDeviceUpdateAvailable(this);
            mPlayToManager.removeOnDeviceUpdateStatusChangedListener(this);
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        mIsSaveStateCalled = false;

        // Registration mirrors onPause, and updateView then rebuilds the list to pick up whatever
        // changed while no callbacks were being received.
        mApp.getConnectionChangeReceiver().setConnectionChangeListener(this);

        if (mPlayToManager != null) {
            mPlayToManager.addOnPlayersListChangedListener(this);
            mPlayToManager.addOnDeviceListChangedListener(this);
            mPlayToManager.addOnDeviceUpdateAvailable(this);
            mPlayToManager.addOnDeviceUpdateStatusChangedListener(this);
        }

        updateView();
    }

    protected void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
        mIsSaveStateCalled = false;
    }

    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState(Bundle outState)");
        mIsSaveStateCalled = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Makes the zone holding the given player current, unless the current zone already contains
     * it. Available zones are scanned in order, and the first one containing the player is chosen;
     * if none does, the current zone is left as it is. A ContentProviderException from switching
     * is only logged, and the list is refreshed either way. A null player does nothing.
     */
    public void setCurrentPlayer(Player player) {
        if (player != null) {
            Log.v(TAG, "[setCurrentPlayer] " + player.getDisplayName());
            Zone currentZone = mPlayToManager.getCurrentZone();
            boolean setNewZone = currentZone == null ? true : false;
            if (currentZone != null)
                setNewZone = !currentZone.getPlayers().contains(player);
            if (setNewZone) {
                Zone setZone = null;
                List<Zone> zones = mPlayToManager.getAvailableZones();
                for (Zone zone : zones) {
                    if (zone.getPlayers().contains(player)) {
                        setZone = zone;
                        break;
                    }
                }
                if (setZone != null) {
                    try {
                        mPlayToManager.setCurrentZone(setZone, true);
                    } catch (ContentProviderException cpe) {
                        Log.e(TAG, "setCurrentZone " + cpe);
                    }
                }
            }
            updateView();
        }
    }

    /**
     * Opens DeviceSettingsActivity for the player, passing its ID under the satName extra and
     * asking for a result. Taps are debounced against mLastClickTime: with a last accepted tap at
     * 5000 ms, a tap at 5600 ms gives 600 < 1000 and returns without moving the timestamp, while
     * one at 6100 ms opens the screen and becomes the new reference.
     */
    public void showDeviceSettings(Player player) {
        if (player != null) {
            Log.v(TAG, "[showDeviceSettings] " + player.getDisplayName());
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(this, DeviceSettingsActivity.class);
            intent.putExtra("satName", player.getID());
            startActivityForResult(intent, DEVICE_SETTINGS_ACTIVITY_RETURNED_STATUS);
            // Reached only when the screen was actually launched, not for dropped taps.
            PreferenceActivity.markGoingToNewPage();
        }
    }

    public void startFirmwareUpgradeActivity() {
        // Same 1000 ms debounce as showDeviceSettings on the same timestamp, so a device tap
        // followed quickly by an upgrade tap drops the second one.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(this, FirmwareUpgradeActivity.class));
        PreferenceActivity.markGoingToNewPage();
    }

    private Preference.OnPreferenceClickListener mSetupNewPlayerPreferenceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            setupNewPlayer();
            // Returning false reports the click as not handled here, leaving the preference
            // framework's own handling to run after setupNewPlayer.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener mFirmwareUpgradePreferenceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            startFirmwareUpgradeActivity();
            // Returning true reports the click as handled.
            return true;
        }
    };

    /**
     * Updates AllPlay Settings activity view.
     */
    private void updateView() {
        // Both branches below read mPlayToManager without a null check, so this relies on the
        // manager set in onCreate.
        Log.v(TAG, "updateView()");
        final SettingsActivity activity = this;

        // The work is posted with runOnUiThread, so calls coming from listener callbacks change
        // the preference tree only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Device and WiFi module software upgrades screen
                PreferenceCategory firmwareUpdate = (PreferenceCategory) findPreference("firmware_update");
                // A removed category cannot be put back on its own, so when updates appear and the
                // firmware category is gone, the whole screen is cleared and reloaded from XML;
                // when updates go away, the category is simply removed.
                if (mPlayToManager.getDevicesHaveFirmwareUpdate() && firmwareUpdate == null) {
                    SettingsActivity.this.getPreferenceScreen().removeAll();
                    addPreferencesFromResource(R.xml.settings_preferences);
                } else if (!mPlayToManager.getDevicesHaveFirmwareUpdate() && firmwareUpdate != null) {
                    PreferenceScreen generalSetting = (PreferenceScreen) findPreference("general_setting_screen");
                    generalSetting.removePreference(firmwareUpdate);
                }

                PreferenceCategory devicePreference = (PreferenceCategory) findPreference("device_preference");
                // The device category is emptied and refilled on every call, so rows are never
                // duplicated across refreshes.
                devicePreference.removeAll();
                Preference deviceView;

                // Setup new player button
                PreferenceCategory setupNewPlayer = (PreferenceCategory) findPreference("setup");

                // If WIFI is not on, hide Setup New Allply Device sub-screen and Device and WiFi module software upgrades
                if (Utils.isWifiOff(SettingsActivity.this)) {
                    Log.d(TAG, "WIFI OFF");
                    // With Wi-Fi off, both the firmware and setup categories are removed and the
                    // device list holds only a no-Wi-Fi placeholder row.
                    if (firmwareUpdate != null) {
                        PreferenceScreen generalSetting = (PreferenceScreen) findPreference("general_setting_screen");
                        generalSetting.removePreference(firmwareUpdate);
                    }

                    if (setupNewPlayer != null) {
                        PreferenceScreen generalSetting = (PreferenceScreen) findPreference("general_setting_screen");
                        generalSetting.removePreference(setupNewPlayer);
                    }

                    deviceView = new EmptyDeviceListPreferenceView(activity, getString(R.string.dialog_no_wifi_settings));
                    devicePreference.addPreference(deviceView);
                } else {
                    // Coming back from the Wi-Fi-off state leaves setupNewPlayer null, so the
                    // screen is reloaded; the same happens when updates exist but the firmware
                    // category is missing. The three locals are fetched again because the reload
                    // replaced the objects they pointed to.
                    if (setupNewPlayer == null
                            || firmwareUpdate == null && mPlayToManager.getDevicesHaveFirmwareUpdate()) {
                        SettingsActivity.this.getPreferenceScreen().removeAll();
                        addPreferencesFromResource(R.xml.settings_preferences);
                        setupNewPlayer = (PreferenceCategory) findPreference("setup");
                        firmwareUpdate = (PreferenceCategory) findPreference("firmware_update");
                        devicePreference = (PreferenceCategory) findPreference("device_preference");
                    }

                    // A reload above can bring the firmware category back, so it is removed again
                    // here when no device reports an update.
                    if (!mPlayToManager.getDevicesHaveFirmwareUpdate() && firmwareUpdate != null) {
                        PreferenceScreen generalSetting = (PreferenceScreen) findPreference("general_setting_screen");
                        generalSetting.removePreference(firmwareUpdate);
                    }

                    // If there are no devices, show "No Allply devices found"
                    boolean isEmpty = false;
                    // isEmpty covers both a missing manager and an empty player list; in either
                    // case a single placeholder row naming the current Wi-Fi network is shown
                    // instead of device rows.
                    if (mPlayToManager != null) {
                        List<Player> players = mPlayToManager.getAllPlayers();
                        if (players.size() == 0)
                            isEmpty = true;
                        else {
                            for (Player p : players) {
                                // One DevicePreferenceView per player, in the order getAllPlayers
                                // returns them.
                                deviceView = new DevicePreferenceView(activity, p);
                                devicePreference.addPreference(deviceView);
                            }
                        }
                    } else
                        isEmpty = true;

                    if (isEmpty) {
                        deviceView = new EmptyDeviceListPreferenceView(activity, getString(R.string.dialog_no_devices_found_settings, Utils.getWifiNetworkName(SettingsActivity.this)));
                        devicePreference.addPreference(deviceView);
                    }

                    // Click listeners are set again on every pass because a reload creates new
                    // preference objects without them; the upgrade listener goes on the first
                    // child of the firmware category.
                    PreferenceScreen setupNewPlayerPreference = (PreferenceScreen) findPreference(getString(R.string.preferences_setup_new_player_key));
                    setupNewPlayerPreference.setOnPreferenceClickListener(mSetupNewPlayerPreferenceListener);
                    if (firmwareUpdate != null)
                        firmwareUpdate.getPreference(0).setOnPreferenceClickListener(mFirmwareUpgradePreferenceListener);
                }

                // Redraws the visible list rows after the preference changes above.
                getListView().invalidateViews();

            }
        });
    }

    /**
     * Turns results from DeviceSettingsActivity into one confirmation dialog that names the
     * returned player. Only the five listed result codes produce a dialog; any other code,
     * including a cancelled screen, returns quietly. While a dialog is open, new results are
     * dropped. The dialog cannot be cancelled, so only OK closes it, and that clears mAlertDialog
     * so the next result can show.
     */
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DEVICE_SETTINGS_ACTIVITY_RETURNED_STATUS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAlertDialog == null) {
                        String dialogTitle;
                        String dialogMessage;
                        switch (resultCode) {

                            case DeviceSettingsActivity.RESULT_PASSWORD_SET:
                                dialogTitle = getString(R.string.settings_dialog_password_set_title);
                                // Each handled code reads the returnedPlayerName extra from data
                                // to fill the message.
                                dialogMessage = getString(R.string.settings_dialog_password_turned_on, data.getStringExtra("returnedPlayerName"));
                                break;

                            case DeviceSettingsActivity.RESULT_FACTORY_RESET:
                                dialogTitle = getString(R.string.settings_dialog_factory_resetting_title);
                                dialogMessage = getString(R.string.settings_dialog_factory_reset_done, data.getStringExtra("returnedPlayerName"));
                                break;

                            case DeviceSettingsActivity.RESULT_PASSWORD_CHANGED:
                                dialogTitle = getString(R.string.settings_dialog_password_changed_title);
                                dialogMessage = getString(R.string.settings_dialog_password_changed, data.getStringExtra("returnedPlayerName"));
                                break;

                            case DeviceSettingsActivity.RESULT_PASSWORD_TURNED_OFF:
                                dialogTitle = getString(R.string.settings_dialog_password_turned_off_title);
                                dialogMessage = getString(R.string.settings_dialog_password_turned_off, data.getStringExtra("returnedPlayerName"));
                                break;

                            case DeviceSettingsActivity.RESULT_RESTARTED:
                                dialogTitle = getString(R.string.settings_dialog_device_restarted_title);
                                dialogMessage = getString(R.string.settings_dialog_device_restarted, data.getStringExtra("returnedPlayerName"));
                                break;

                            default:
                                return;
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this)
                                .setIcon(R.drawable.icon_controller).setTitle(dialogTitle)
                                .setMessage(dialogMessage).setCancelable(false)
                                .setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (mAlertDialog != null) {
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    }
                                });
                        mAlertDialog = alertDialogBuilder.create();
                        mAlertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Result receiver that acts only while the screen is neither finishing nor past saving state.
     * Code -1 logs the error and errorValue extras, each defaulting to -1. Code 3 with a retCode
     * of 9 sets the application's from-settings flag, then sets result 2001 on the parent activity
     * and finishes it. Any other code or retCode is ignored.
     */
    private class ApplicationReceiver extends ResultReceiver {
        public ApplicationReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            Log.v(TAG, "onReceiveResult(final int resultCode, final Bundle resultData)");
            // command defaults to 0 when absent and is used only in the debug log below.
            int command = resultData.getInt("command", 0);

            if (Log.isLoggable("Debug", Log.DEBUG))
                Log.d("Debug", "SettingsActivity.onReceiveResult command: " + command + ", resultCode: " + resultCode);
            switch (resultCode) {
                case -1:
                    if (!isFinishing() && !mIsSaveStateCalled) {
                        int error = resultData.getInt("error", -1);
                        int errorValue = resultData.getInt("errorValue", -1);
                        Log.e(TAG, "error occured (" + error + "-" + errorValue + ")");
                    }
                    break;

                case 3:
                    if (!isFinishing() && !mIsSaveStateCalled) {
                        int retCode = resultData.getInt("retCode");
                        switch (retCode) {
                            case 9:
                                mApp.setFromSettings(true);
                                getParent().setResult(2001);
                                getParent().finish();
                                break;

                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onDeviceAdded(Device device) {
        // Check for firmware update on discovered new devices
        List<Device> devices = Arrays.asList(device);
        // Wraps the single new device in a one-element list so the manager's batch firmware check
        // runs on it alone.
        mPlayToManager.checkForFirmwareUpdate(devices);
    }

    @Override
    public void onDeviceRemoved(Device device) {

    }

    @Override
    public void onDeviceDisplayNameChanged(Device device) {

    }

    /**
     * Called when the user presses the back key.
     * If no zone is selected, opens the device selection screen instead.
     */
    @Override
    public void onBackPressed() {
        // markGoingBack runs before either branch, so the transition is marked whichever screen
        // comes next. When it goes to device selection, this screen is also finished rather than
        // left on the back stack.
        PreferenceActivity.markGoingBack();
        if (mPlayToManager.getCurrentZone() == null) {
            Intent intent = new Intent(SettingsActivity.this, SelectDeviceActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlayersListChanged(Zone zone) {
        // Player and zone changes always trigger a full rebuild, since updateView has no partial
        // update.
        updateView();
    }

    @Override
    public void onZoneAdded(Zone zone) {
        updateView();
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        Log.d(TAG, "onZoneRemoved");
        updateView();
    }

    @Override
    public void onDeviceUpdateAvailable(Device device) {
        updateView();

    }

    @Override
    public void onDeviceUpdateStatusChanged(final String deviceName, final UpdateStatus updateStatus) {
        // Skipped once state is saved; otherwise the status dialog is built on the UI thread
        // through runOnUiThread.
        if(!mIsSaveStateCalled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    com.teldebex.allplay.soundstage.utils.Utils.showFirmwareUpdateDialog(deviceName, updateStatus, SettingsActivity.this);
                }
            });
        }
    }

    @Override
    public void onDeviceUpdateProgressChanged(String deviceName, double progress) {

    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired(String deviceName) {

    }

    public void setupNewPlayer() {
        // Unlike the upgrade and device screens, this launch has no tap debounce, only the
        // saved-state guard.
        if(!mIsSaveStateCalled){
            startActivity(new Intent(this, OnboardeeListActivity.class));
        }
    }


    @Override
    public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {

    }

    @Override
    public void onZoneSelected(Zone zone) {
        updateView();
    }

    @Override
    public void onZoneDisplayNameChanged(Zone zone) {
        updateView();
    }

    @Override
    public void onNewMacOrIpAddress(String macAddress, String IpAddress) {

    }

    @Override
    public void onNetworkChanged(String newConnectionType) {
        // A network change can turn Wi-Fi on or off, which decides in updateView between the
        // placeholder row and the full list.
        updateView();
    }
}
