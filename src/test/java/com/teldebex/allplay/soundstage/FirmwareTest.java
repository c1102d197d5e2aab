/*
 * Checks the firmware update flow: the main screen's prompt, FirmwareUpgradeActivity's list of
 * devices with their states, its guide fragments, and the steps of FirmwareUpdateSetupActivity.
 * Most tests call load with the firmware outcome for Kitchen and Living Room; it writes a speakers
 * file, points the speakers.file system property at it and loads the app, and tearDown stops Host
 * and clears that property so the next test starts from the default data. firmwareScreen reaches
 * the list as a user would: it picks Bedroom in SelectDeviceActivity, accepts the update prompt
 * and builds the activity from the intent the main screen started. rows turns each list row into
 * one string, so states, greying and progress are compared as text.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.activity.FirmwareUpdateSetupActivity;
import com.teldebex.allplay.soundstage.activity.FirmwareUpgradeActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.fragment.Monoster_firmware_upgrade_first_fragment;
import com.teldebex.allplay.soundstage.fragment.Monoster_firmware_upgrade_second_fragment;
import com.teldebex.allplay.soundstage.fragment.Monoster_firmware_upgrade_third_fragment;
import com.teldebex.allplay.soundstage.manager.PlayToManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Issue 9, firmware updates: the main screen's prompt, the firmware screen (FirmwareUpgradeActivity)
 * with its guide, and FirmwareUpdateSetupActivity, on the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Set by load; each test calls one of the load methods before using it.
     */
    private PlayToManager mManager;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        System.clearProperty("speakers.file");
    }

    /** Loads the app on Kitchen, Living Room (these firmware ends) and Bedroom (up to date). */
    private void load(String kitchen, String livingRoom, long firmwareMillis) throws Exception {
        // A temporary file, deleted when the JVM exits, holds this test's speaker data.
        File file = File.createTempFile("speakers", ".txt");
        file.deleteOnExit();
        // Bedroom's firmware=none makes it the up-to-date device; firmwareMillis comes from the
        // caller: 60000 where a row must still read 0% when checked, 200 to 10000 where updates
        // must end within the test.
        Files.write(file.toPath(), Arrays.asList(
                "speaker: id=A0F1-0001 | name=Kitchen | firmware=" + kitchen,
                "speaker: id=A0F1-0002 | name=Living Room | firmware=" + livingRoom,
                "speaker: id=A0F1-0003 | name=Bedroom | firmware=none",
                "timing: firmwareMillis=" + firmwareMillis + " | rebootMillis=100"));
        // Set before load, so the app reads this file instead of the default data.
        System.setProperty("speakers.file", file.getPath());
        load();
    }

    private void load() throws Exception {
        assertEquals(3, Host.load());
        mManager = PlayToManager.getInstance();
        // Host.load already counts 3, but the manager's zones appear later, so this waits until
        // all three are there.
        assertTrue(Host.waitFor(() -> mManager.getAvailableZones().size() == 3));
    }

    /**
     * The speaker list, as the app shows it first: a tap on the speaker makes it current and
     * closes the list; StartActivity then opens the main screen.
     */
    private ActivityController<?> mainScreen(String speaker) throws Exception {
        SelectDeviceActivity list = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        View[] row = { null };
        // Rows appear as devices are found, so the window is searched until a TextView with the
        // speaker's name shows; the one-element array lets the lambda hand the view out.
        assertTrue(Host.waitFor(() -> (row[0] = find(list.getWindow().getDecorView(), speaker)) != null));
        // The click listener sits on a container around the label, so the search climbs parents
        // until one has a listener.
        while (!row[0].hasOnClickListeners()) {
            row[0] = (View) row[0].getParent();
        }
        row[0].performClick();
        // The list finishing shows that the tap took effect; the main screen is then built
        // directly rather than through StartActivity.
        assertTrue(Host.waitFor(() -> list.isFinishing()));
        assertEquals(speaker, mManager.getCurrentZone().getDisplayName());
        return Robolectric.buildActivity(MainNonActionBarActivity.class).setup();
    }

    /**
     * Depth-first search that returns the first match in child order; contentEquals compares the
     * shown text whatever CharSequence type holds it.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits (20 s at most) for a shown alert whose message starts so. */
    private static AlertDialog alert(String message) throws Exception {
        // Only the latest alert counts, and only while it shows, so an older or dismissed alert
        // with the same text does not match.
        Callable<Boolean> shown = () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && shadowOf(dialog).getMessage().toString().startsWith(message);
        };
        // The second wait runs only when the first gives up, which doubles the time allowed.
        assertTrue(message, Host.waitFor(shown) || Host.waitFor(shown));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so whatever the button starts has run before the caller checks.
        Host.idle();
    }

    /** From the main screen: the prompt's Show me opens the firmware screen. */
    private FirmwareUpgradeActivity firmwareScreen() throws Exception {
        ActivityController<?> main = mainScreen("Bedroom");
        // The prompt shows even with Bedroom current, since Kitchen and Living Room offer updates;
        // Show me is its positive button.
        press(alert("A firmware update is available"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        assertEquals(FirmwareUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FirmwareUpgradeActivity.class, intent).setup().get();
    }

    /** Each row: "name: state", "(grey)" when greyed, the progress when its bar shows. */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.device_list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        // Footer rows are left out by stopping short by getFooterViewsCount.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.data_label);
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.firmware_progress_bar);
            // One string per row, for example "Kitchen: Update in progress (grey) 37%" for a
            // disabled label with its bar showing 37.
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + ": " + label.getText()
                    + (label.isEnabled() ? "" : " (grey)")
                    + (bar.getVisibility() == View.VISIBLE ? " " + bar.getProgress() + "%" : ""));
        }
        return rows;
    }

    /**
     * position counts adapter rows, which are in name order: 0 Bedroom, 1 Kitchen, 2 Living Room.
     */
    private static View row(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.device_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /** Confirms the update of Kitchen's row and returns the screen that the update starts. */
    private static Intent updateKitchen(FirmwareUpgradeActivity screen) throws Exception {
        row(screen, 1).performClick();
        press(alert("Kitchen will be updated"), DialogInterface.BUTTON_POSITIVE);
        Intent[] started = { null };
        // The next screen starts only after the confirmation, so the recorded intents are polled
        // until one appears.
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null));
        return started[0];
    }

    private static Button updateAll(Activity screen) {
        return (Button) screen.findViewById(R.id.update_all_button);
    }

    private static Fragment guide(FirmwareUpgradeActivity screen) {
        // The guide lives in frame_container; the lookup gives null once the guide has closed.
        return screen.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void next(FirmwareUpgradeActivity screen) {
        guide(screen).getView().findViewById(R.id.next_imageView).performClick();
        Host.idle();
    }

    private static int progress(Activity screen, String rowStart) {
        for (String row : rows(screen)) {
            // Only rows ending in % have their bar shown; the number is the text between the last
            // space and the %, so "Kitchen: Update in progress (grey) 37%" gives 37, and -1 means
            // no such row.
            if (row.startsWith(rowStart) && row.endsWith("%")) {
                return Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1, row.length() - 1));
            }
        }
        return -1;
    }

    @Test
    public void promptOnTheMainScreenLaterIsNotShownAgain() throws Exception {
        load(); // the stand-in's own data file: Kitchen is offered firmware
        ActivityController<?> main = mainScreen("Living Room");
        AlertDialog prompt = alert("A firmware update is available");
        // Later is the prompt's negative button.
        assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // The main screen checks again each time it comes back; Kitchen still offers firmware.
        int[] offers = { 0 };
        // Counts update offers, so the test knows the check after resume has run before it looks
        // for a new prompt.
        mManager.addOnDeviceUpdateAvailable(device -> offers[0]++);
        // Pausing and resuming makes the main screen check again.
        main.pause().resume();
        assertTrue(Host.waitFor(() -> offers[0] == 1));
        Host.idle();
        // The same dialog object, still hidden: after Later, the prompt is not shown again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void firmwareScreenListsEveryDeviceByNameWithItsState() throws Exception {
        // 60000 keeps Living Room's update running long enough for its row to be read at 0%.
        load("ok", "ok", 60000);
        FirmwareUpgradeActivity screen = firmwareScreen();
        assertTrue(updateAll(screen).isEnabled());
        assertEquals(Arrays.asList("Bedroom: Up to date (grey)", "Kitchen: Update available",
                "Living Room: Update available"), rows(screen));

        // Living Room's update starts (as its row's Update does): the row follows.
        mManager.performFirmwareUpdate(mManager.getDevice("A0F1-0002"));
        // The state arrives asynchronously, so the row text is polled; the updating row turns grey
        // and shows its bar at 0%.
        assertTrue(Host.waitFor(() -> rows(screen).get(2).equals("Living Room: Update in progress (grey) 0%")));
        assertEquals(Arrays.asList("Bedroom: Up to date (grey)", "Kitchen: Update available"), rows(screen).subList(0, 2));
        // Only Living Room's row is disabled; Update all stays enabled because Kitchen still
        // offers an update.
        assertTrue(row(screen, 1).isEnabled());
        assertFalse(row(screen, 2).isEnabled());
        assertTrue(updateAll(screen).isEnabled());
    }

    @Test
    public void updateOneDeviceWithTheGuide() throws Exception {
        // Living Room has none, so Kitchen is the only device with an update.
        load("ok", "none", 10000);
        FirmwareUpgradeActivity screen = firmwareScreen();
        assertEquals("Kitchen: Update available", rows(screen).get(1));
        row(screen, 1).performClick();
        press(alert("Kitchen will be updated"), DialogInterface.BUTTON_POSITIVE);

        // Confirming one update opens a three-page guide; each next moves one page, and after the
        // third the container is empty.
        assertTrue(guide(screen) instanceof Monoster_firmware_upgrade_first_fragment);
        next(screen);
        assertTrue(guide(screen) instanceof Monoster_firmware_upgrade_second_fragment);
        next(screen);
        assertTrue(guide(screen) instanceof Monoster_firmware_upgrade_third_fragment);
        next(screen);
        assertNull(guide(screen));

        // Progress must rise above 0 and then rise again, so a value set only once fails the test.
        assertTrue(Host.waitFor(() -> progress(screen, "Kitchen: Update in progress") > 0));
        int first = progress(screen, "Kitchen");
        assertTrue(Host.waitFor(() -> progress(screen, "Kitchen") > first));

        // Waits for the completion message before reading the final row.
        alert("Kitchen has been updated.");
        assertEquals("Kitchen: Up to date (grey)", rows(screen).get(1));
        // With all three devices up to date, Update all is disabled.
        assertFalse(updateAll(screen).isEnabled());
    }

    @Test
    public void updateAllStartsEveryDeviceWithAnUpdate() throws Exception {
        load("ok", "ok", 10000);
        FirmwareUpgradeActivity screen = firmwareScreen();
        updateAll(screen).performClick();
        press(alert("Update all devices"), DialogInterface.BUTTON_POSITIVE);

        // Both devices that offer updates start together; Bedroom is left out because it is up to
        // date.
        assertEquals(2, mManager.getUpdatingDevices().size());
        assertTrue(rows(screen).get(1).startsWith("Kitchen: Update in progress (grey) "));
        assertTrue(rows(screen).get(2).startsWith("Living Room: Update in progress (grey) "));
        // Update all opens the same guide that a single update does.
        assertTrue(guide(screen) instanceof Monoster_firmware_upgrade_first_fragment);

        List<String> done = Arrays.asList("Bedroom: Up to date (grey)", "Kitchen: Up to date (grey)",
                "Living Room: Up to date (grey)");
        // Both updates must finish, so two waits are allowed.
        assertTrue(Host.waitFor(() -> rows(screen).equals(done)) || Host.waitFor(() -> rows(screen).equals(done)));
        assertFalse(updateAll(screen).isEnabled());
    }

    @Test
    public void failedAndLowBatteryUpdatesShowTheirEnds() throws Exception {
        // fail and lowbattery are the failing outcomes: Kitchen's update fails and goes back to
        // Update available, while Living Room is refused and stays grey.
        load("fail", "lowbattery", 4000);
        FirmwareUpgradeActivity screen = firmwareScreen();
        updateAll(screen).performClick();
        press(alert("Update all devices"), DialogInterface.BUTTON_POSITIVE);

        alert("Living Room cannot update: its battery is too low.");
        alert("The firmware update of Kitchen failed.");
        assertEquals(Arrays.asList("Bedroom: Up to date (grey)", "Kitchen: Update available",
                "Living Room: Battery too low to update (grey)"), rows(screen));
        // Update all is enabled again because Kitchen still offers an update.
        assertTrue(updateAll(screen).isEnabled());
        // No device is left in the updating list after either failure.
        assertTrue(mManager.getUpdatingDevices().isEmpty());
    }

    @Test
    public void setupStepsForADeviceThatNeedsARestart() throws Exception {
        // reboot gives Kitchen an outcome that needs the setup steps; 200 keeps the update short.
        load("reboot", "none", 200);
        FirmwareUpgradeActivity screen = firmwareScreen();
        Intent started = updateKitchen(screen);
        assertEquals(FirmwareUpdateSetupActivity.class.getName(), started.getComponent().getClassName());
        // While the setup screen runs, Kitchen's row tells the user to unplug and replug.
        assertTrue(rows(screen).get(1).startsWith("Kitchen: Unplug and replug"));

        FirmwareUpdateSetupActivity setup = Robolectric.buildActivity(FirmwareUpdateSetupActivity.class, started)
                .setup().get();
        TextView text = (TextView) setup.findViewById(R.id.firmwareUpdate_subtext);
        Button button = (Button) setup.findViewById(R.id.wizard_back_button);
        assertEquals("Kitchen", ((TextView) setup.findViewById(R.id.deviceName)).getText().toString());
        String first = text.getText().toString();
        assertTrue(first, first.startsWith("Downloading the new firmware."));
        // Despite its id, wizard_back_button moves forward: two taps go from the first step to the
        // third, where it reads Finish.
        button.performClick();
        assertEquals("Download complete.", text.getText().toString());
        button.performClick();
        assertEquals("Installing the firmware on the speaker.", text.getText().toString());
        assertEquals("Finish", button.getText().toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back goes one step back each time; at the first step it leaves the activity open.
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Download complete.", text.getText().toString());
        setup.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(first, text.getText().toString());
        assertFalse(setup.isFinishing());

        // Two taps return to the third step, and Finish there closes the activity.
        button.performClick();
        button.performClick();
        assertEquals("Finish", button.getText().toString());
        button.performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupStepsLeftAtStepOneStopTheirAnimation() throws Exception {
        load("reboot", "none", 200);
        FirmwareUpgradeActivity screen = firmwareScreen();
        Intent started = updateKitchen(screen);
        ActivityController<FirmwareUpdateSetupActivity> setup =
                Robolectric.buildActivity(FirmwareUpdateSetupActivity.class, started).setup();
        // The first step's preloader runs at least one thread while it shows.
        assertTrue(preloaders() > 0);
        // Back on the first step finishes the activity.
        setup.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(setup.get().isFinishing());
        // After destroy every preloader thread must end; the wait gives them time to stop.
        setup.pause().stop().destroy();
        assertTrue(Host.waitFor(() -> preloaders() == 0));
    }

    /** The threads of FirmwareUpdateSetupActivity's preloader that still run. */
    private static long preloaders() {
        // A thread counts when its class is nested in FirmwareUpdateSetupActivity, as an anonymous
        // or inner Thread subclass declared there would be.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == FirmwareUpdateSetupActivity.class).count();
    }
}
