/*
 * Drives the app's settings screen under Robolectric. Each test loads the app through Host, builds
 * the main screen, clicks its settings entry and builds the settings activity from the intent the
 * main screen asked to start. That activity is a tab group whose current child, reached through
 * its LocalActivityManager, is the Devices, Tools or About preference list, and the helpers read
 * and tap that list's rows by title. openSettings fills the fields the later helpers share, so it
 * must run first in every test. Speaker settings screens are built from the intent the Devices tab
 * started, and their result is handed back to the tab by hand to raise the confirmation dialog.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.activity.DeviceSettingsActivity;
import com.teldebex.allplay.soundstage.activity.FirmwareUpgradeActivity;
import com.teldebex.allplay.soundstage.activity.LegalPreferenceDialogActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.OnboardeeListActivity;
import com.teldebex.allplay.soundstage.activity.SignInActivity;
import com.teldebex.allplay.soundstage.activity.StartActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

/** Issue 8: the settings screen's Devices, Tools and About tabs, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The app's singleton manager, captured by openSettings and used by zoneOf, idOf and the
     * assertions on zones, devices and whether the manager is started.
     */
    private PlayToManager mManager;
    private ActivityController<MainNonActionBarActivity> mMain;
    /**
     * Kept so the reset test can return the settings result to the main screen as the answer to
     * this request.
     */
    private Intent mSettingsIntent;
    private PreferenceActivity mDevices;
    /**
     * The intent of the last speaker settings screen, kept so confirmation can return that
     * screen's result to the Devices tab against it.
     */
    private Intent mDeviceSettingsIntent;
    /**
     * Fully qualified because the simple name PreferenceActivity is imported as the platform
     * class, which is the type of each tab.
     */
    private ActivityController<com.teldebex.allplay.soundstage.activity.PreferenceActivity> mSettings;

    @Before
    public void setUp() throws Exception {
        // The host is started fresh before each test and stopped after it. The settings screen is
        // an activity group with child tabs.
        Host.start();
        Host.allowActivityGroups();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before the host stops, so a speakers file named by one test does not carry over
        // into the next.
        System.clearProperty("speakers.file");
        Host.stop();
    }

    /** Loads the app with Kitchen current, opens the main screen and its settings (Devices tab). */
    private PreferenceActivity openSettings() throws Exception {
        // Host.load is expected to return 3 in every setup here, including the one with no
        // speakers, so the value is not a speaker count.
        assertEquals(3, Host.load());
        mManager = PlayToManager.getInstance();
        // With no players, zoneOf would give null, so the current zone is set only when some
        // player exists.
        if (!mManager.getAllPlayers().isEmpty())
            mManager.setCurrentZone(zoneOf("Kitchen"), true);
        mMain = Robolectric.buildActivity(MainNonActionBarActivity.class).setup();
        Host.idle();
        mMain.get().onAppSettingsClicked();
        // The click only records a start request; the settings activity is then built by hand from
        // that intent, after main is paused and stopped as it would be when covered.
        mSettingsIntent = shadowOf(mMain.get()).getNextStartedActivity();
        mMain.pause().stop();
        mSettings = Robolectric.buildActivity(com.teldebex.allplay.soundstage.activity.PreferenceActivity.class, mSettingsIntent)
                .setup();
        Host.idle();
        // The first tab shown is Devices; deviceSettings and confirmation read it through
        // mDevices.
        return mDevices = current();
    }

    /**
     * Gives the first zone holding a player with this display name, or null if none matches.
     */
    private Zone zoneOf(String name) {
        for (Zone zone : mManager.getAvailableZones())
            for (Player player : zone.getPlayers())
                if (player.getDisplayName().equals(name))
                    return zone;
        return null;
    }

    /**
     * Gives the ID of the first player with this display name, or null once the speaker is gone,
     * as right after a factory reset.
     */
    private String idOf(String name) {
        for (Player player : mManager.getAllPlayers())
            if (player.getDisplayName().equals(name))
                return player.getID();
        return null;
    }

    /** The tab's child activity after a tap on the tab. */
    private PreferenceActivity tab(int id) {
        // The click switches the group's current child; idle lets the switch finish before
        // current() reads it.
        mSettings.get().findViewById(id).performClick();
        Host.idle();
        return current();
    }

    /** The tab shown, which knows its group (Robolectric's getParent() is only told so). */
    private PreferenceActivity current() {
        Activity tab = mSettings.get().getLocalActivityManager().getCurrentActivity();
        // Robolectric does not set a child's parent inside the group by itself, so it is set here;
        // code in the tab that calls getParent() then reaches the settings group.
        shadowOf(tab).setParent(mSettings.get());
        return (PreferenceActivity) tab;
    }

    /** The titles of the tab's rows, one a line. */
    private static String rows(PreferenceActivity tab) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = tab.getListView().getAdapter();
        // Header rows are included, so the list for Wi-Fi off begins with "Devices".
        for (int i = 0; i < adapter.getCount(); i++)
            text.append(((Preference) adapter.getItem(i)).getTitle()).append('\n');
        return text.toString();
    }

    /** The position of the tab's row with this title. */
    private static int row(PreferenceActivity tab, String title) {
        ListAdapter adapter = tab.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle())))
                return i;
        // A missing title fails the test with the full row list, to show what was there.
        throw new AssertionError("no row " + title + " in\n" + rows(tab));
    }

    private static void tap(PreferenceActivity tab, String title) {
        ListView list = tab.getListView();
        int i = row(tab, title);
        // The row view comes from the adapter, so the tap works whether or not the list has laid
        // out its rows.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Host.idle();
    }

    /** Taps the Settings control of the speaker's row (a second later, past the double-tap guard). */
    private ActivityController<DeviceSettingsActivity> deviceSettings(String name) {
        // Moving the clock on by 1000 ms puts this tap past the tab's one-second guard; without
        // it, a second call in the same test would start nothing and the next started activity
        // would be null.
        Host.idleFor(1000);
        ListView list = mDevices.getListView();
        // The button lives inside the speaker's row view, so that row is built by title and the
        // button clicked in it.
        list.getAdapter().getView(row(mDevices, name), null, list).findViewById(R.id.device_settings_button).performClick();
        mDeviceSettingsIntent = shadowOf(mDevices).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), mDeviceSettingsIntent.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceSettingsActivity.class, mDeviceSettingsIntent).setup();
    }

    /** Types the passwords (new one confirmed) and taps the button. */
    private void act(ActivityController<DeviceSettingsActivity> screen, int button, String current, String next) {
        // The confirm field gets the same text as the new field, so the match check passes unless
        // a test sets the fields itself.
        DeviceSettingsActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.device_settings_current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.device_settings_new_password)).setText(next);
        ((EditText) activity.findViewById(R.id.device_settings_confirm_password)).setText(next);
        activity.findViewById(button).performClick();
        Host.idle();
    }

    /** The confirmation the Devices tab shows for the screen's result, closed with OK. */
    private String confirmation(ActivityController<DeviceSettingsActivity> screen) {
        // The screen must have finished with a result; otherwise there is nothing to hand back.
        assertTrue(screen.get().isFinishing());
        // The group hands the result to the tab that asked for it.
        shadowOf(mDevices).receiveResult(mDeviceSettingsIntent, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        Host.idle();
        // The latest dialog is the one the tab showed for the result; title and message are joined
        // as "Title: Message", e.g. "Password set: The password of Kitchen is now on."
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        // Closing it with OK keeps it from being taken for a later dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    /** Presses a button of the dialog on top. */
    private static void press(int button) {
        // Only the most recently created dialog is reached, so a dialog left open under it would
        // not be pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void devicesTabListsSpeakersOrTheNoWifiRow() throws Exception {
        PreferenceActivity devices = openSettings();
        String rows = rows(devices);
        // contains is used because header rows surround the speakers; a row for an unnamed new
        // speaker must not be listed.
        assertTrue(rows, rows.contains("Kitchen\nLiving Room\nBedroom\nNew device\nSet up new device\n"));
        assertFalse(rows, rows.contains("New Speaker"));

        // The same tab object is read again after the change, so the tab must redraw itself when
        // Wi-Fi goes off and comes back.
        Host.wifi(false);
        assertEquals("Devices\nWi-Fi is off. Turn on Wi-Fi to find your speakers.\n",
                rows(devices));

        Host.wifi(true);
        rows = rows(devices);
        assertTrue(rows, rows.contains("Kitchen\nLiving Room\nBedroom\nNew device\nSet up new device\n"));
    }

    @Test
    public void devicesTabWithoutSpeakersNamesTheNetwork() throws Exception {
        // A speakers file with only a timing line gives the host no speakers; it is named through
        // the property before loading, and tearDown clears the property.
        File empty = File.createTempFile("speakers", ".txt");
        empty.deleteOnExit();
        Files.write(empty.toPath(), "timing: firmwareMillis=5000 | rebootMillis=2000\n".getBytes("UTF-8"));
        System.setProperty("speakers.file", empty.getPath());
        // The connection gets an SSID so the empty list's row can name the network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        PreferenceActivity devices = openSettings();
        assertEquals("Devices\nNo speakers found on HomeNet\nNew device\nSet up new device\n",
                rows(devices));
    }

    @Test
    public void tapOnASpeakerMakesItTheCurrentZonesSpeaker() throws Exception {
        PreferenceActivity devices = openSettings();
        tap(devices, "Bedroom");
        // Bedroom's player must join the current zone, and the screen must mark Bedroom, not
        // Kitchen, as the current speaker.
        assertTrue(mManager.getCurrentZone().getPlayers().contains(zoneOf("Bedroom").getPlayers().get(0)));
        assertTrue(Host.screen(mSettings.get()), Host.screen(mSettings.get()).contains("Bedroom\n  Current speaker"));
        assertFalse(Host.screen(mSettings.get()).contains("Kitchen\n  Current speaker"));
    }

    @Test
    public void eachSpeakerSettingReachesTheSpeakerAndIsConfirmed() throws Exception {
        PreferenceActivity devices = openSettings();
        // The ID is taken up front so the same device can be looked up after each change.
        String kitchen = idOf("Kitchen");

        ActivityController<DeviceSettingsActivity> screen = deviceSettings("Kitchen");
        // Each step opens a fresh settings screen, since the one before finished when its action
        // succeeded.
        act(screen, R.id.device_settings_set_password, "", "secret1");
        assertEquals("Password set: The password of Kitchen is now on.", confirmation(screen));
        assertTrue(mManager.getDevice(kitchen).isPasswordEnabled());

        screen = deviceSettings("Kitchen");
        act(screen, R.id.device_settings_change_password, "secret1", "secret2");
        assertEquals("Password changed: The password of Kitchen was changed.", confirmation(screen));

        screen = deviceSettings("Kitchen");
        act(screen, R.id.device_settings_remove_password, "secret2", "");
        assertEquals("Password off: The password of Kitchen is now off.", confirmation(screen));
        assertFalse(mManager.getDevice(kitchen).isPasswordEnabled());

        String bedroom = idOf("Bedroom");
        screen = deviceSettings("Bedroom");
        act(screen, R.id.device_settings_factory_reset, "", "");
        assertEquals("Factory reset: Bedroom was reset to factory settings.", confirmation(screen));
        // After a reset the speaker drops out at once, so idOf gives null; it comes back under the
        // ID taken beforehand, with its password off.
        assertNull(idOf("Bedroom"));
        assertTrue(Host.waitFor(() -> mManager.getDevice(bedroom) != null));
        assertFalse(mManager.getDevice(bedroom).isPasswordEnabled());

        screen = deviceSettings("Living Room");
        act(screen, R.id.device_settings_restart, "", "");
        assertEquals("Restarted: Living Room is restarting.", confirmation(screen));
        // A restart removes Living Room from the rows at once; waitFor polls until it is listed
        // again.
        assertFalse(rows(devices).contains("Living Room"));
        assertTrue(Host.waitFor(() -> rows(devices).contains("Living Room")));
    }

    @Test
    public void wrongOrEmptyPasswordsAreRefused() throws Exception {
        openSettings();
        ActivityController<DeviceSettingsActivity> screen = deviceSettings("Bedroom");
        EditText current = (EditText) screen.get().findViewById(R.id.device_settings_current_password);
        EditText confirm = (EditText) screen.get().findViewById(R.id.device_settings_confirm_password);

        // Each refused action sets an error on the field at fault and leaves the screen open:
        // empty current password, wrong current for remove, wrong current for change, then the
        // right current with an empty new one.
        act(screen, R.id.device_settings_remove_password, "", "");
        assertEquals("Enter a password", String.valueOf(current.getError()));
        act(screen, R.id.device_settings_remove_password, "wrong", "");
        assertEquals("Wrong password", String.valueOf(current.getError()));
        act(screen, R.id.device_settings_change_password, "wrong", "secret2");
        assertEquals("Wrong password", String.valueOf(current.getError()));
        act(screen, R.id.device_settings_change_password, "bedroom1", "");
        assertEquals("Enter a password",
                String.valueOf(((EditText) screen.get().findViewById(R.id.device_settings_new_password)).getError()));
        ((EditText) screen.get().findViewById(R.id.device_settings_new_password)).setText("secret2");
        confirm.setText("secret3");
        screen.get().findViewById(R.id.device_settings_change_password).performClick();
        assertEquals("The passwords do not match", String.valueOf(confirm.getError()));

        assertFalse(screen.get().isFinishing());
        // Bedroom's password, bedroom1, is still on after the refusals, and the right password
        // then finishes the screen.
        assertTrue(mManager.getDevice(idOf("Bedroom")).isPasswordEnabled());
        act(screen, R.id.device_settings_remove_password, "bedroom1", "");
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void setupAndFirmwareEntriesOpenTheirScreens() throws Exception {
        PreferenceActivity devices = openSettings();
        tap(devices, "Set up new device");
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(OnboardeeListActivity.class.getName(), intent.getComponent().getClassName());
        // One tap starts exactly one screen.
        assertNull(shadowOf(devices).getNextStartedActivity());

        // The clock moves on so this tap is past the guard set by the previous tap.
        Host.idleFor(1000);
        tap(devices, "Device and Wi-Fi module software updates");
        intent = shadowOf(devices).getNextStartedActivity();
        assertEquals(FirmwareUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        // The firmware screen must stay open once built from that intent.
        assertFalse(Robolectric.buildActivity(FirmwareUpgradeActivity.class, intent).setup().get().isFinishing());
        // A second tap within the second does not open the screen twice.
        tap(devices, "Device and Wi-Fi module software updates");
        assertNull(shadowOf(devices).getNextStartedActivity());
    }

    private PreferenceActivity signedInTools() throws Exception {
        // commit writes synchronously, so the app loads already past first run, with the licence
        // accepted and sign-in done.
        Host.app().getSharedPreferences("prefFirstTime", 0).edit().putBoolean("firstTime", false)
                .putBoolean("eulaAccepted", true).putBoolean("signinDone", true).commit();
        openSettings();
        return tab(R.id.toolsLayout);
    }

    @Test
    public void resetSignsOutAndStartsAgainAtSignIn() throws Exception {
        PreferenceActivity tools = signedInTools();
        tap(tools, "Reset app");
        // Confirming the reset; runServices runs the services started so far, and waitFor polls
        // until the settings screen finishes.
        press(DialogInterface.BUTTON_POSITIVE);
        Host.runServices();
        assertTrue(Host.waitFor(() -> mSettings.get().isFinishing()));
        // Settings ends with result code 2001, which is later handed to the main screen.
        assertEquals(2001, shadowOf(mSettings.get()).getResultCode());
        mSettings.pause().stop().destroy();

        AllPlayApplication app = (AllPlayApplication) Host.app();
        // The reset leaves the app uninitialised, the manager stopped and sign-in cleared, but
        // keeps the licence accepted.
        assertFalse(app.isInit());
        assertFalse(mManager.isStarted());
        SharedPreferences prefs = Host.app().getSharedPreferences("prefFirstTime", 0);
        assertFalse(prefs.getBoolean("signinDone", false));
        assertTrue(prefs.getBoolean("eulaAccepted", false));

        // Main was stopped while settings was open; it is restarted and given the result before it
        // resumes.
        mMain.restart();
        shadowOf(mMain.get()).receiveResult(mSettingsIntent, 2001, null);
        mMain.resume();
        assertTrue(mMain.get().isFinishing());
        mMain.pause().stop().destroy();
        // Main, finishing, starts StartActivity, which sends a signed-out user to SignInActivity.
        Intent start = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(startActivity).getNextStartedActivity().getComponent().getClassName());
        // Signed in again, the app loads: the old web server let its port go.
        prefs.edit().putBoolean("signinDone", true).commit();
        assertEquals(3, Host.load());
    }

    @Test
    public void cancelledResetLeavesAllAsItWas() throws Exception {
        PreferenceActivity tools = signedInTools();
        tap(tools, "Reset app");
        press(DialogInterface.BUTTON_NEGATIVE);
        // A cancelled reset starts no service and leaves everything the reset would clear
        // unchanged.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertFalse(mSettings.get().isFinishing());
        assertTrue(((AllPlayApplication) Host.app()).isInit());
        assertTrue(mManager.isStarted());
        assertTrue(Host.app().getSharedPreferences("prefFirstTime", 0).getBoolean("signinDone", false));
    }

    @Test
    public void sendLogsOpensTheMailChooserWithTheLogFile() throws Exception {
        openSettings();
        PreferenceActivity tools = tab(R.id.toolsLayout);
        tap(tools, "Send logs");
        press(DialogInterface.BUTTON_POSITIVE);
        // The chooser starts some time after OK, so waitFor polls the app's started activities
        // before the tab's request is taken.
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: SoundStage " + Utils.getFullVersionName(Host.app())));
        // The attachment URI is a file path, read directly.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Logs-SoundStage.log", log.getName());
        // The app's own log, through the phone's logcat.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("V/ToolsActivity: onCreate("));
    }

    @Test
    public void aboutShowsTheVersionAndTheLegalNotice() throws Exception {
        openSettings();
        PreferenceActivity about = tab(R.id.aboutLayout);
        // Host.screen gives each title followed by its value indented by two spaces, e.g.
        // "Version\n  " then the version name.
        assertTrue(Host.screen(mSettings.get()).contains("Version\n  " + Utils.getVersionName(Host.app()) + "\n"));
        tap(about, "Legal notices");
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalPreferenceDialogActivity.class.getName(), intent.getComponent().getClassName());
        Activity legal = Robolectric.buildActivity(LegalPreferenceDialogActivity.class, intent).setup().get();
        assertTrue(Host.screen(legal), Host.screen(legal).contains("Legal notices\n  This app uses open-source software."));
        // The legal notice is a dialog; its positive button finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(legal.isFinishing());
    }
}
