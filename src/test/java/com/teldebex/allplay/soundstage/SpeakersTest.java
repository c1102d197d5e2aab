/*
 * Drives the speaker list screen under Robolectric and checks its rows, dialogs, buttons, drawer
 * and the screens it starts, with speakers loaded through Host. Each test starts with Host.start
 * and ends with Host.stop and a cleared speakers.file property, so a data file set by speakers
 * affects only the test that set it. The helpers read the UI as text: collect joins the non-empty
 * visible TextView texts with '|', rows does this for each list child, row finds a row by its
 * leading name, and dialog reads the latest showing dialog. Tests change zones through the
 * PlayToManager singleton and then wait for the screen to reflect the change.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.activity.AboutActivity;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.PlayingActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.activity.StartActivity;
import com.teldebex.allplay.soundstage.manager.PlayToManager;

import mediaserver.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Issue 3: the speaker list (SelectDeviceActivity) and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * Player ids for looking up zones; the data files in these tests pair A0F1-0001 with Kitchen
     * and A0F1-0002 with Living Room, and rows are expected in this order.
     */
    static final String KITCHEN = "A0F1-0001";
    static final String LIVING_ROOM = "A0F1-0002";
    static final String BEDROOM = "A0F1-0003";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // Cleared after Host.stop so that the next test's load does not pick up a file that
        // speakers set in this test.
        System.clearProperty("speakers.file");
    }

    /** Points the speaker stand-in at a data file of these lines. */
    static void speakers(String... lines) throws Exception {
        // deleteOnExit removes the file only when the JVM exits, so it outlives the test; the
        // property still points at it until tearDown.
        File file = File.createTempFile("speakers", ".txt");
        file.deleteOnExit();
        // Each argument becomes one line of the file, written as UTF-8; tests call this before
        // Host.load or signedInStart.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        System.setProperty("speakers.file", file.getPath());
    }

    static PlayToManager manager() {
        return PlayToManager.getInstance();
    }

    static Zone zone(String playerId) {
        // May return null before the player shows up, which is why the removed-speaker test waits
        // until zone(KITCHEN) is non-null.
        return manager().getZoneFromPlayerID(playerId);
    }

    /** Loads the app and opens the speaker list on its zones. */
    static SelectDeviceActivity openList() throws Exception {
        return listController().get();
    }

    static ActivityController<SelectDeviceActivity> listController() throws Exception {
        // Host.load must report 3, and the poll then holds until the manager knows at least three
        // zones, so the screen is built only after they exist.
        assertEquals(3, Host.load());
        assertTrue(Host.waitFor(() -> manager().getAvailableZones().size() >= 3));
        // setup takes the activity through create, start and resume; Host.idleFor(100) then runs
        // before the controller is handed back.
        ActivityController<SelectDeviceActivity> list = Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        Host.idleFor(100);
        return list;
    }

    /** The visible texts under the view, joined by '|'. */
    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view is skipped together with its whole subtree, so only what is on
        // screen is compared.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so separators never double: the texts "Kitchen", "" and "Group"
        // give "Kitchen|Group".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        // Depth-first, so a parent's text comes before its children's, and the children are read
        // in index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The list's rows, each as its texts, one a line (after the list has been laid out). */
    static String rows(Activity activity) {
        // Idles first so that the children reflect the latest state of the adapter.
        Host.idleFor(20);
        ListView list = (ListView) activity.findViewById(R.id.device_list_view);
        StringBuilder rows = new StringBuilder();
        // Only laid-out children are read. When the list is not visible the loop never runs and
        // the result is "", which the empty-state test relies on.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.append(texts(list.getChildAt(i))).append('\n');
        }
        return rows.toString();
    }

    /** The row whose texts start with the name. */
    static View row(Activity activity, String name) {
        // Called only to idle and lay out the list; its result is ignored.
        rows(activity);
        ListView list = (ListView) activity.findViewById(R.id.device_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The name must be followed by '|', so "Kitchen" does not match a row starting
            // "Kitchen Two|", and a row whose only text is the name never matches.
            if (texts(list.getChildAt(i)).startsWith(name + "|")) {
                return list.getChildAt(i);
            }
        }
        // The failure message includes the rows as they are now, to show what was there instead.
        throw new AssertionError("no row " + name + " in\n" + rows(activity));
    }

    static void tap(View view) {
        // performClick returns false when the view has no click listener, so tapping a view that
        // ignores taps fails here.
        assertTrue(view.performClick());
        Host.idle();
    }

    static String dialog() {
        Host.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the latest one was dismissed, so callers' contains
        // checks simply fail instead of throwing.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The next activity the screen started, by its class name. */
    static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next start. An empty Intent stands for none, so callers never get null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : new Intent();
    }

    static String startedClass(Activity activity) {
        Intent intent = started(activity);
        // For an implicit intent the action is used; with no start at all this yields "null"
        // through String.valueOf.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent.getAction());
    }

    @Test
    public void theStartOpensTheSpeakerListAndPickingAZoneOpensTheMainScreen() throws Exception {
        ActivityController<StartActivity> start = signedInStart(true);
        SelectDeviceActivity list = listFromStart(start);
        // Three rows in the order of the speaker data; an idle zone shows "Nothing playing" and a
        // Group label.
        assertEquals("Kitchen|Nothing playing|Group\nLiving Room|Nothing playing|Group\nBedroom|Nothing playing|Group\n",
                rows(list));
        pickOpensTheMainScreen(start, list, "Living Room");
        // The pick must also make Living Room the manager's current zone.
        assertEquals(zone(LIVING_ROOM), manager().getCurrentZone());
    }

    @Test
    public void aStartWithNoSpeakerOpensTheMainScreenOnceOneJoinsAndIsPicked() throws Exception {
        // One speaker with wifi=no and an OPEN network; the speaker is joined below by connecting
        // to it as an onboardee and sending it onto CafeOpen with an empty password.
        speakers("speaker: id=A0F1-0004 | name=New Speaker | wifi=no", "network: ssid=CafeOpen | auth=OPEN");
        // The list opens when the wait for speakers runs out (5 s on a later start, 10 s on the first).
        ActivityController<StartActivity> start = signedInStart(false);
        SelectDeviceActivity list = listFromStart(start);
        // get(0) assumes the onboardee list is non-empty; an empty list throws
        // IndexOutOfBoundsException.
        manager().connectToOnboardee(manager().getOnboardees().get(0));
        assertTrue(manager().connectOnboardeeToNetwork("CafeOpen", ""));
        // Waits until the joined speaker is the first row of the list.
        assertTrue(Host.waitFor(() -> rows(list).startsWith("New Speaker|")));
        pickOpensTheMainScreen(start, list, "New Speaker");
    }

    /** The launcher's StartActivity, signed in, on a first start or a later one. */
    private static ActivityController<StartActivity> signedInStart(boolean firstTime) throws Exception {
        // commit writes synchronously, so the flags are in place before StartActivity reads them
        // during setup; mode 0 is MODE_PRIVATE.
        Host.app().getSharedPreferences("prefFirstTime", 0).edit().putBoolean("eulaAccepted", true)
                .putBoolean("signinDone", true).putBoolean("firstTime", firstTime).commit();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Host.idleFor(3000);
        Host.runServices();
        return start;
    }

    /** The speaker list the start opens; the start stays under it. */
    private static SelectDeviceActivity listFromStart(ActivityController<StartActivity> start) throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it dequeued, because a second poll
        // would not return it again.
        assertTrue(Host.waitFor(() -> (next[0] = shadowOf(start.get()).getNextStartedActivity()) != null));
        assertEquals(SelectDeviceActivity.class.getName(), next[0].getComponent().getClassName());
        // The start screen must stay alive under the list so that it can open the main screen
        // later.
        assertFalse(start.get().isFinishing());
        // Pausing and stopping it mirrors it going under the list, which makes the later
        // restart().resume() a valid lifecycle step.
        start.pause().stop();
        // Built from the captured intent so that whatever it carries reaches the list.
        return Robolectric.buildActivity(SelectDeviceActivity.class, next[0]).setup().get();
    }

    /** Picks the zone in the list: the list closes and the start, back on top, opens the main screen. */
    private static void pickOpensTheMainScreen(ActivityController<StartActivity> start, SelectDeviceActivity list, String name)
            throws Exception {
        tap(row(list, name));
        // The progress dialog must appear as soon as the row is tapped; the dialog text is the
        // failure message.
        assertTrue(dialog(), dialog().contains("Selecting player…"));
        // The list closes itself once the selection completes, and the progress dialog must be
        // gone by then.
        assertTrue(Host.waitFor(list::isFinishing));
        assertEquals(name, manager().getCurrentZone().getDisplayName());
        assertFalse(dialog().contains("Selecting player…"));

        // Brings the stopped start screen back, which must then start the main screen.
        start.restart().resume();
        Host.idle();
        assertEquals(MainNonActionBarActivity.class.getName(), startedClass(start.get()));
    }

    @Test
    public void theListShowsGroupsAndWhatEachZonePlays() throws Exception {
        // Stopped in finally so that a failed assertion does not leave the media server running.
        MediaServerStandIn media = MediaServerStandIn.start(new File("stubs/media"), "Home Media", 0);
        try {
            SelectDeviceActivity list = openList();
            // Puts the Kitchen and Living Room lead players into the Kitchen zone, so both names
            // share one row.
            manager().manipulateZone(zone(KITCHEN), new HashSet<>(
                    Arrays.asList(zone(KITCHEN).getLeadPlayer(), zone(LIVING_ROOM).getLeadPlayer())));
            zone(KITCHEN).getLeadPlayer().setActiveInputSelector("linein");
            // Builds the file URL from the server's description location; %20 is the space in the
            // folder name.
            String url = media.getLocation().replace("description.xml", "media/Road%20Songs/Highway.wav");
            zone(BEDROOM).play(Arrays.asList(new MediaItem(url, "Highway", "Road Band", 60000)), 0);
            // The merged Living Room no longer has its own row. A line-in source shows as "[Line
            // In]", and the playing item shows as "title - artist".
            String expected = "Kitchen|Living Room|[Line In]|Group\nBedroom|Highway - Road Band|Group\n";
            // Also waits for Bedroom to report PLAYING, so that the row text alone does not pass
            // the test.
            assertTrue(rows(list), Host.waitFor(() -> rows(list).equals(expected)
                    && zone(BEDROOM).getPlayerState() == PlayerState.PLAYING));
        } finally {
            media.stop();
        }
    }

    @Test
    public void withNoSpeakerTheListShowsTheEmptyState() throws Exception {
        speakers("speaker: id=A0F1-0004 | name=New Speaker | wifi=no");
        assertEquals(3, Host.load());
        // Built directly, without waiting for zones, since the data gives none the list can show.
        SelectDeviceActivity list = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        Host.idleFor(100);
        // The list is hidden, so rows returns "" and the empty view with the new-device button is
        // shown instead.
        assertEquals("", rows(list));
        assertTrue(Host.screen(list).contains("No device found"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyview).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.new_device_button).getVisibility());
        // With no zones the pause-all area and the action bar's done button are both gone.
        assertEquals(View.GONE, list.findViewById(R.id.left_button_layout).getVisibility());
        assertEquals(View.GONE, list.getActionBar().getCustomView().findViewById(R.id.done_button).getVisibility());
    }

    @Test
    public void tappingTheCurrentZoneOpensTheMainScreenAndAGoneZoneIsNotSelected() throws Exception {
        SelectDeviceActivity list = openList();
        // Kitchen becomes the current zone, so tapping its row later takes the direct path.
        manager().setCurrentZone(zone(KITCHEN), true);
        Host.idle();

        // The Bedroom row is captured before its player restarts, so the tap hits a zone that is
        // away.
        View bedroom = row(list, "Bedroom");
        assertTrue(manager().restart(BEDROOM));
        tap(bedroom);
        assertTrue(Host.waitFor(() -> dialog().contains("Unable to Select Bedroom")));
        // Confirming the error must leave the list open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(list.isFinishing());

        // Tapping the current zone shows no selectPlayerDialog fragment; the list finishes and
        // starts the main screen directly.
        tap(row(list, "Kitchen"));
        assertNull(list.getSupportFragmentManager().findFragmentByTag("selectPlayerDialog"));
        assertTrue(list.isFinishing());
        assertEquals(MainNonActionBarActivity.class.getName(), startedClass(list));
        assertEquals(zone(KITCHEN), manager().getCurrentZone());
    }

    @Test
    public void pauseAllIsEnabledWhileAnInterruptibleZonePlaysAndPausesEach() throws Exception {
        SelectDeviceActivity list = openList();
        View pauseAll = list.findViewById(R.id.left_button);
        // Nothing plays yet, so pause all starts out disabled.
        assertFalse(pauseAll.isEnabled());

        zone(KITCHEN).getLeadPlayer().setActiveInputSelector("linein");
        // A playing but non-interruptible zone must not enable pause all.
        zone(KITCHEN).getLeadPlayer().setInterruptible(false);
        assertTrue(Host.waitFor(() -> rows(list).contains("[Line In]") && !zone(KITCHEN).isInterruptible()));
        assertFalse(pauseAll.isEnabled());

        // Once Living Room plays Bluetooth the button turns on. The tap pauses only Living Room,
        // Kitchen keeps PLAYING, and the button turns off again.
        zone(LIVING_ROOM).getLeadPlayer().setActiveInputSelector("bluetooth");
        assertTrue(Host.waitFor(pauseAll::isEnabled));
        tap(pauseAll);
        assertEquals(PlayerState.PAUSED, zone(LIVING_ROOM).getPlayerState());
        assertEquals(PlayerState.PLAYING, zone(KITCHEN).getPlayerState());
        assertTrue(Host.waitFor(() -> !pauseAll.isEnabled()));
    }

    @Test
    public void retryOfAnErrorRunsPauseAllOrStopAllAgain() throws Exception {
        SelectDeviceActivity list = openList();
        zone(KITCHEN).getLeadPlayer().setActiveInputSelector("linein");
        zone(LIVING_ROOM).getLeadPlayer().setActiveInputSelector("linein");

        // Both zones play line in, so a retry of pause all must pause both and a retry of stop all
        // must stop both.
        retry(list, PlayingActivity.RETRY_PAUSE_ALL);
        assertEquals(PlayerState.PAUSED, zone(KITCHEN).getPlayerState());
        assertEquals(PlayerState.PAUSED, zone(LIVING_ROOM).getPlayerState());

        retry(list, PlayingActivity.RETRY_STOP_ALL);
        assertEquals(PlayerState.STOPPED, zone(KITCHEN).getPlayerState());
        assertEquals(PlayerState.STOPPED, zone(LIVING_ROOM).getPlayerState());
    }

    @Test
    public void aDifferentErrorReplacesTheErrorDialogShown() throws Exception {
        SelectDeviceActivity list = openList();
        manager().setCurrentZone(zone(KITCHEN), true);
        list.showErrorDialog(BaseActivity.ID_PLAYING_ACTIVITY, list.getString(R.string.error_dialog_title),
                list.getString(R.string.error_unknown_message_retry), true, false, true, false, PlayingActivity.RETRY_PAUSE_ALL);
        Host.idle();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        // The network error for the current zone must dismiss the first dialog and name Kitchen in
        // its message.
        list.showErrorDialog(BaseActivity.ID_PLAYING_ACTIVITY, Error.NETWORK);
        Host.idle();
        assertFalse(first.isShowing());
        assertTrue(dialog().contains(list.getString(R.string.error_send_command_network, "Kitchen")));
    }

    /** Shows the error PlayingActivity shows when pause all / stop all fails, and taps Retry. */
    private static void retry(SelectDeviceActivity list, int action) {
        // Raises the same dialog that a failed pause all or stop all raises, with the given retry
        // action.
        list.showErrorDialog(BaseActivity.ID_PLAYING_ACTIVITY, list.getString(R.string.error_dialog_title),
                list.getString(R.string.error_unknown_message_retry), true, false, true, false, action);
        Host.idle();
        // The cast assumes the latest dialog is an AlertDialog; its neutral button is Retry.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
    }

    @Test
    public void theDrawerReloadsOpensSupportWhenOnlineAndAbout() throws Exception {
        SelectDeviceActivity list = openList();
        ListView drawer = (ListView) list.findViewById(R.id.list_slidermenu);

        // Drawer position 1 opens the support URL with ACTION_VIEW; once wifi is off the same item
        // starts nothing.
        drawer.performItemClick(null, 1, 1);
        Intent support = started(list);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(list.getString(R.string.support_url), support.getDataString());
        Host.wifi(false);
        drawer.performItemClick(null, 1, 1);
        assertNull(shadowOf(list).getNextStartedActivity());

        // Position 2 opens About.
        drawer.performItemClick(null, 2, 2);
        assertEquals(AboutActivity.class.getName(), startedClass(list));

        // Position 0 reloads: a fresh list starts and this one finishes.
        drawer.performItemClick(null, 0, 0);
        assertEquals(SelectDeviceActivity.class.getName(), startedClass(list));
        assertTrue(list.isFinishing());
    }

    @Test
    public void aCurrentSpeakerThatDisappearsShowsPlayerRemovedAndOkLeadsToTheList() throws Exception {
        // Only two speakers are listed, with rebootMillis set to 600000, and the restarted Kitchen
        // is expected not to return in time.
        speakers("speaker: id=A0F1-0001 | name=Kitchen", "speaker: id=A0F1-0002 | name=Living Room",
                "timing: rebootMillis=600000");
        assertEquals(3, Host.load());
        // The result is not asserted, and the next line fails if Kitchen never appeared.
        Host.waitFor(() -> zone(KITCHEN) != null);
        manager().setCurrentZone(zone(KITCHEN), true);
        Activity main = Robolectric.buildActivity(MainNonActionBarActivity.class).setup().get();
        Host.idleFor(100);

        // Restarting the current speaker makes the main screen show "Retrieving player" while it
        // waits.
        assertTrue(manager().restart(KITCHEN));
        assertTrue(Host.waitFor(() -> dialog().contains("Retrieving player")));
        // The wait is 10 s of real time (a java.util.Timer).
        Host.waitFor(() -> !dialog().contains("Retrieving player"));
        // After that wait the main screen must report that Kitchen is gone.
        assertTrue(dialog(), Host.waitFor(() -> dialog().contains("Kitchen is no longer available")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        String opened = "";
        // Drains all the starts and keeps the last, so only the final screen opened counts; each
        // intent is assumed to name a component.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            opened = intent.getComponent().getClassName();
        }
        assertEquals(SelectDeviceActivity.class.getName(), opened);
    }
}
