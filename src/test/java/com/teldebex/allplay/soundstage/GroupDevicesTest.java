/*
 * Drives the speaker list's Group button under Robolectric. Each test opens the list through the
 * SpeakersTest helpers and taps a row's Group button. It then either follows the started intent
 * into GroupDevicesActivity or checks the dialog that refuses to open it. The group helper sends
 * the list to the background before it builds the grouping screen, and done closes that screen and
 * brings the list back, so both activities go through the lifecycle order a phone gives them.
 * Results are read back through the manager's zones and the list's rendered rows, polled with
 * Host.waitFor because they arrive asynchronously.
 */
package com.teldebex.allplay.soundstage;

import static com.teldebex.allplay.soundstage.SpeakersTest.KITCHEN;
import static com.teldebex.allplay.soundstage.SpeakersTest.LIVING_ROOM;
import static com.teldebex.allplay.soundstage.SpeakersTest.dialog;
import static com.teldebex.allplay.soundstage.SpeakersTest.listController;
import static com.teldebex.allplay.soundstage.SpeakersTest.manager;
import static com.teldebex.allplay.soundstage.SpeakersTest.row;
import static com.teldebex.allplay.soundstage.SpeakersTest.rows;
import static com.teldebex.allplay.soundstage.SpeakersTest.tap;
import static com.teldebex.allplay.soundstage.SpeakersTest.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.activity.GroupDevicesActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** Issue 3, job 4: grouping speakers from the speaker list's Group button. */
@RunWith(RobolectricTestRunner.class)
public class GroupDevicesTest {
    /**
     * Host.start runs before each test's listController, so the app already finds a signed
     * package, Wi-Fi on and a free web server port.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Host.stop clears the managers' singletons, so zones grouped in one test do not reach the
     * next.
     */
    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Taps the row's Group button and opens the screen it starts (the list goes to the background). */
    private static ActivityController<GroupDevicesActivity> group(ActivityController<SelectDeviceActivity> list, String name) {
        // Robolectric only records the intent the tap starts, so it is taken from the list's
        // shadow, checked and built by hand.
        tap(row(list.get(), name).findViewById(R.id.group_button));
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(GroupDevicesActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped first, so the restart and resume in done match a return
        // from a screen that lay on top of it.
        list.pause().stop();
        ActivityController<GroupDevicesActivity> group = Robolectric.buildActivity(GroupDevicesActivity.class, intent).setup();
        // 100 ms of main-looper time lets the new screen's posted work run, so its player rows
        // exist before players reads them.
        Host.idleFor(100);
        return group;
    }

    /** The players listed, each "[x] name" or "[ ] name". */
    private static String players(Activity group) {
        // Only the child views the ListView has laid out are read, not the whole adapter. For
        // Kitchen checked and Living Room unchecked the result is "[x] Kitchen\n[ ] Living
        // Room\n".
        Host.idleFor(20);
        ListView list = (ListView) group.findViewById(R.id.device_list_view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            text.append(row.isChecked() ? "[x] " : "[ ] ").append(row.getText()).append('\n');
        }
        return text.toString();
    }

    /** Done: the grouping runs, the screen closes and the list comes back to the front. */
    private static void done(ActivityController<GroupDevicesActivity> group, ActivityController<SelectDeviceActivity> list) throws Exception {
        // waitFor polls until the activity calls finish. The progress dialog is then searched
        // among every dialog shown so far, because it may already be closed by then.
        tap(group.get().findViewById(R.id.done_button));
        assertTrue(Host.waitFor(group.get()::isFinishing));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown.findViewById(android.R.id.message) != null
                && "Grouping players…".equals(((TextView) shown.findViewById(android.R.id.message)).getText().toString())));
        // The grouping screen is torn down before the list restarts and resumes, in the order the
        // back stack would use.
        group.pause().stop().destroy();
        list.restart().resume();
    }

    @Test
    public void doneGroupsTheCheckedPlayersAndTheListShowsTheGroup() throws Exception {
        // A screen opened from Kitchen's row carries Kitchen's zone ID and starts with only
        // Kitchen's player checked.
        ActivityController<SelectDeviceActivity> list = listController();
        ActivityController<GroupDevicesActivity> group = group(list, "Kitchen");
        assertEquals(KITCHEN, group.get().getIntent().getStringExtra("zoneID"));
        assertEquals("[x] Kitchen\n[ ] Living Room\n", players(group.get()));

        // The right button checks Living Room as well.
        tap(group.get().findViewById(R.id.right_button));
        assertEquals("[x] Kitchen\n[x] Living Room\n", players(group.get()));
        done(group, list);
        // After grouping, both names resolve to the same zone, and the list shows it as one row
        // whose fields, joined by "|", name both players.
        assertEquals(zone(KITCHEN), zone(LIVING_ROOM));
        assertTrue(rows(list.get()), Host.waitFor(() -> rows(list.get())
                .equals("Kitchen|Living Room|Nothing playing|Group\nBedroom|Nothing playing|Group\n")));
    }

    @Test
    public void uncheckedPlayersLeaveTheEditedZoneAndItsLeadStaysCurrent() throws Exception {
        ActivityController<SelectDeviceActivity> list = listController();
        // Kitchen and Living Room are grouped through the manager and Kitchen's zone is made
        // current, so the screen opens with both players checked.
        manager().manipulateZone(zone(KITCHEN), new HashSet<>(
                Arrays.asList(zone(KITCHEN).getLeadPlayer(), zone(LIVING_ROOM).getLeadPlayer())));
        assertTrue(Host.waitFor(() -> rows(list.get()).startsWith("Kitchen|Living Room|")));
        manager().setCurrentZone(zone(KITCHEN), true);
        ActivityController<GroupDevicesActivity> group = group(list, "Kitchen");
        assertEquals("[x] Kitchen\n[x] Living Room\n", players(group.get()));

        // The left button clears every check. Clicking Living Room twice turns it on and back off,
        // so Done is pressed with nothing checked.
        tap(group.get().findViewById(R.id.left_button));
        assertEquals("[ ] Kitchen\n[ ] Living Room\n", players(group.get()));
        ListView players = (ListView) group.get().findViewById(R.id.device_list_view);
        players.performItemClick(players.getChildAt(1), 1, 1);
        assertEquals("[ ] Kitchen\n[x] Living Room\n", players(group.get()));
        players.performItemClick(players.getChildAt(1), 1, 1);
        done(group, list);
        // With no player kept, the group splits into three one-speaker rows (Bedroom, Kitchen,
        // Living Room), and the current zone is still Kitchen's.
        assertTrue(rows(list.get()), Host.waitFor(() -> rows(list.get()).equals(
                "Bedroom|Nothing playing|Group\nKitchen|Nothing playing|Group\nLiving Room|Nothing playing|Group\n")));
        assertEquals(zone(KITCHEN), manager().getCurrentZone());
    }

    @Test
    public void aZoneThatCannotBeGroupedShowsWhyInstead() throws Exception {
        // Each refusal is checked twice: by the dialog's text and by no activity having been
        // started.
        ActivityController<SelectDeviceActivity> list = listController();
        tap(row(list.get(), "Bedroom").findViewById(R.id.group_button));
        assertTrue(dialog(), dialog().contains("Bedroom cannot be grouped: party mode is off"));
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // With party mode off on Living Room, only one party-mode player is left, below the two
        // grouping needs, so Kitchen's button is refused too.
        zone(LIVING_ROOM).getLeadPlayer().setPartyModeEnabled(false);
        assertTrue(Host.waitFor(() -> manager().getPartyModeEnabledPlayers().size() == 1));
        tap(row(list.get(), "Kitchen").findViewById(R.id.group_button));
        assertTrue(dialog(), dialog().contains("Grouping needs at least two speakers with party mode on."));
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }
}
