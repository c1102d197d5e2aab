/*
 * Exercises the main screen's playback, seek, loop, shuffle and volume controls against the zones
 * that Host.load brings up, with tracks served over loopback by MediaServerStandIn. setUp starts
 * the media server, then Host, and waits for three zones. open makes one zone current, queues
 * tracks with playNow and waits for PLAYING before it builds the activity, so the screen renders a
 * zone that is already playing. touch turns a fraction of a bar's track into an x coordinate, so
 * drags state target values as fractions of the bar's maximum. Assertions check both the zone's
 * state and the widgets, polling with Host.waitFor where updates arrive asynchronously.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.view.CheckableImageButton;
import com.teldebex.allplay.soundstage.view.LoopImageButton;

import mediaserver.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Issue 5: the main screen's playback controls, on a zone of the speaker stand-in made current as
 * the speaker list does, playing tracks that the media server stand-in serves on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Serves the files under stubs/media. Its location URL is the base from which open builds
     * track URLs.
     */
    private MediaServerStandIn media;
    private PlayToManager manager;
    /**
     * Set by open to the zone being played; the tests read its player state, playlist modes and
     * volumes.
     */
    private Zone zone;
    /**
     * Built by open only after playback has started, so it is null until open runs.
     */
    private MainNonActionBarActivity main;

    @Before
    public void setUp() throws Exception {
        media = MediaServerStandIn.start(new File("stubs/media"), "Home Media", 0);
        Host.start();
        // Load answers 3 when it has finished and -1 when it has failed, so anything but 3 stops
        // the test.
        assertEquals(3, Host.load());
        manager = PlayToManager.getInstance();
        assertTrue(Host.waitFor(() -> manager.getAvailableZones().size() == 3));
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        media.stop();
    }

    /** Makes the zone current, plays tracks of these lengths (ms) on it and opens the main screen. */
    private void open(String zoneName, int... durations) throws Exception {
        zone = Host.zone(zoneName);
        manager.setCurrentZone(zone, true);
        // One path per duration, so at most three tracks can be queued; the paths are already
        // URL-encoded.
        String[] paths = { "Road%20Songs/Highway.wav", "Evening%20Jazz/Blue%20Night.wav", "Evening%20Jazz/Slow%20Walk.wav" };
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < durations.length; i++) {
            Item item = new Item();
            item.setField(Item.FIELD_TITLE, "Track " + (i + 1));
            // The track URL is the server's location with description.xml replaced by media/ and
            // the path.
            item.setField(Item.FIELD_URL, media.getLocation().replace("description.xml", "media/" + paths[i]));
            item.setField(Item.FIELD_DURATION, String.valueOf(durations[i]));
            items.add(item);
        }
        // The test treats a null result from playNow as the queue being accepted.
        assertNull(manager.playNow(items));
        assertTrue(Host.waitFor(() -> zone.getPlayerState() == PlayerState.PLAYING));
        // The activity is built only once the zone plays, then gets 100 ms of looper time to bind
        // to it.
        main = Robolectric.buildActivity(MainNonActionBarActivity.class, new Intent()).setup().get();
        Host.idleFor(100);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(view(id).performClick());
        Host.idleFor(100);
    }

    /** A touch on a bar at a fraction of its track. */
    private static void touch(View bar, int action, double fraction) {
        // x is measured inside the padding: fraction 0 is the track's left end and 1 its right
        // end, and values above 1 land past it. For width 300 and padding 10 on each side, 0.5
        // gives 10 + 0.5 * 280 = 150.
        float x = (float) (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
        long now = SystemClock.uptimeMillis();
        // The touch goes at the bar's vertical middle, and the idle lets listeners react before
        // the next event.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        Host.idle();
    }

    /** A finger put down at one fraction of the bar, moved to another and lifted. */
    private static void drag(View bar, double from, double to) {
        touch(bar, MotionEvent.ACTION_DOWN, from);
        touch(bar, MotionEvent.ACTION_MOVE, to);
        touch(bar, MotionEvent.ACTION_UP, to);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void playPauseFollowsTheZone() throws Exception {
        // The button is checked while playing. On a click the zone pauses at once, but the button
        // follows only after the state change comes back, hence the wait.
        open("Kitchen", 60000, 60000);
        CheckableImageButton button = view(R.id.play_pause_button);
        assertTrue(button.isChecked());
        click(R.id.play_pause_button);
        assertEquals(PlayerState.PAUSED, zone.getPlayerState());
        assertTrue(Host.waitFor(() -> !button.isChecked()));
        click(R.id.play_pause_button);
        assertTrue(Host.waitFor(() -> zone.getPlayerState() == PlayerState.PLAYING && button.isChecked()));
    }

    @Test
    public void nextAndPreviousMoveTheIndex() throws Exception {
        // With two tracks at index 0, previous is disabled and next enabled; moving to index 1
        // swaps both.
        open("Kitchen", 60000, 60000);
        assertFalse(view(R.id.previous_button).isEnabled());
        assertTrue(view(R.id.next_button).isEnabled());
        click(R.id.next_button);
        assertEquals(1, manager.getCurrentIndex());
        assertTrue(Host.waitFor(() -> view(R.id.previous_button).isEnabled() && !view(R.id.next_button).isEnabled()));
        click(R.id.previous_button);
        assertEquals(0, manager.getCurrentIndex());
        assertTrue(Host.waitFor(() -> !view(R.id.previous_button).isEnabled() && view(R.id.next_button).isEnabled()));
    }

    @Test
    public void nowPlayingShowsPositionAndSeeks() throws Exception {
        // The seek bar's max is the current track's length in ms, so the 0.4 to 0.5 drag seeks to
        // about 30000 of 60000. The drag to 1.2 ends past the track and moves playback to index 1,
        // whose 45000 becomes the new max.
        open("Kitchen", 60000, 45000);
        click(R.id.now_playing_button);
        assertEquals("1 of 2", text(R.id.item_number_text));
        String shown = text(R.id.elapsed_time_chrono);
        // Waits until the elapsed text compares greater than the first reading, which shows that
        // playback time advances on screen.
        assertTrue(Host.waitFor(() -> text(R.id.elapsed_time_chrono).compareTo(shown) > 0));
        SeekBar bar = view(R.id.seek_bar);
        assertEquals(60000, bar.getMax());
        drag(bar, 0.4, 0.5);
        assertEquals(30000, manager.getCurrentPosition(), 500);
        assertTrue(Host.waitFor(() -> text(R.id.elapsed_time_chrono).startsWith("00:3")));
        drag(bar, 0.5, 1.2);
        assertEquals(1, manager.getCurrentIndex());
        assertTrue(Host.waitFor(() -> text(R.id.item_number_text).equals("2 of 2") && bar.getMax() == 45000));
    }

    @Test
    public void loopAndShuffleChangeTheZoneMode() throws Exception {
        open("Kitchen", 60000, 60000);
        click(R.id.now_playing_button);
        CheckableImageButton shuffle = view(R.id.shuffle_button);
        LoopImageButton loop = view(R.id.loop_button);
        click(R.id.shuffle_button);
        assertEquals(ShuffleMode.SHUFFLE, zone.getPlaylist().getShuffleMode());
        assertTrue(shuffle.isChecked());
        // Each loop click steps the zone through ONE, ALL and NONE, while the button's mode and
        // drawable level run 1, 2, 0 as (i + 1) % 3.
        LoopMode[] modes = { LoopMode.ONE, LoopMode.ALL, LoopMode.NONE };
        for (int i = 0; i < 3; i++) {
            click(R.id.loop_button);
            assertEquals(modes[i], zone.getPlaylist().getLoopMode());
            assertEquals((i + 1) % 3, loop.getLoopMode());
            assertEquals((i + 1) % 3, loop.getDrawable().getLevel());
        }
        click(R.id.shuffle_button);
        assertEquals(ShuffleMode.LINEAR, zone.getPlaylist().getShuffleMode());
        assertFalse(shuffle.isChecked());
    }

    @Test
    public void masterBarAndVolumeKeysSetAOneSpeakerZone() throws Exception {
        // The master bar starts at 40, and the 0.4 to 0.7 drag sets 70. Volume up adds 16 (70 to
        // 86), the second press stops at 100 rather than 102, and volume down from 100 gives 84.
        open("Kitchen", 60000);
        click(R.id.volume_button);
        SeekBar master = view(R.id.seek_volume_bar);
        assertEquals(40, master.getProgress());
        drag(master, 0.4, 0.7);
        assertEquals(70, zone.getVolume());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Host.idle();
        assertEquals(86, zone.getVolume());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Host.idle();
        assertEquals(100, zone.getVolume());
        assertEquals(100, master.getProgress());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Host.idle();
        assertEquals(84, zone.getVolume());
    }

    /**
     * Searches only the laid-out rows of the zone-volume panel's list, and fails with the name
     * when none matches.
     */
    private SeekBar row(String name) {
        ListView list = main.getSupportFragmentManager().findFragmentByTag(BaseActivity.ZONE_VOLUME_TAG).getView()
                .findViewById(R.id.device_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.device_name)).getText().toString().equals(name)) {
                return row.findViewById(R.id.device_volume_bar);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Searches the current zone's players by display name and fails with the name when none
     * matches.
     */
    private Player player(String name) {
        for (Player player : zone.getPlayers()) {
            if (player.getDisplayName().equals(name)) {
                return player;
            }
        }
        throw new AssertionError(name);
    }

    /** Kitchen (40) and Living Room (60) grouped, the zone volume panel opened from the master bar. */
    private SeekBar openGroupVolume() throws Exception {
        // Grouping leaves two zones, the merged one named "Kitchen + Living Room". Its master bar
        // shows 60, and the first touch on it opens the per-speaker panel without changing the
        // volume.
        Zone kitchen = Host.zone("Kitchen");
        manager.manipulateZone(kitchen, new HashSet<>(Arrays.asList(
                kitchen.getLeadPlayer(), Host.zone("Living Room").getLeadPlayer())));
        assertTrue(Host.waitFor(() -> manager.getAvailableZones().size() == 2));
        open("Kitchen + Living Room", 60000);
        click(R.id.volume_button);
        SeekBar master = view(R.id.seek_volume_bar);
        assertEquals(60, master.getProgress());
        touch(master, MotionEvent.ACTION_DOWN, 0.2);
        assertEquals(60, zone.getVolume());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(BaseActivity.ZONE_VOLUME_TAG).isVisible());
        assertEquals(40, row("Kitchen").getProgress());
        assertEquals(60, row("Living Room").getProgress());
        Thread.sleep(700); // the master bar acts directly once the panel is open
        Host.idle();
        return master;
    }

    @Test
    public void groupVolumePanelSetsEachSpeaker() throws Exception {
        // After the player bars set 20 and 50, the master shows 50. Dragging the master to 25
        // halves each player along with it: Kitchen 20 to 10, Living Room 50 to 25.
        SeekBar master = openGroupVolume();
        drag(row("Kitchen"), 0.4, 0.2);
        drag(row("Living Room"), 0.6, 0.5);
        assertEquals(20, player("Kitchen").getVolume());
        assertEquals(50, player("Living Room").getVolume());
        assertEquals(50, master.getProgress());
        drag(master, 0.5, 0.25);
        assertEquals(25, zone.getVolume());
        assertEquals(10, player("Kitchen").getVolume());
        Host.idleFor(100);
        assertEquals(10, row("Kitchen").getProgress());
        assertEquals(25, row("Living Room").getProgress());
        // Done hides the panel. After the pause, a touch on the master bar reopens it and leaves
        // the volume at 25.
        click(R.id.done_button);
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag(BaseActivity.ZONE_VOLUME_TAG);
        assertFalse(panel.isVisible());
        Thread.sleep(700);
        touch(master, MotionEvent.ACTION_DOWN, 0.9);
        assertTrue(panel.isVisible());
        assertEquals(25, zone.getVolume());
        // The group falls apart: the panel closes and the master bar sets the lone speaker again.
        manager.manipulateZone(zone, new HashSet<>(Arrays.asList(player("Kitchen"))));
        assertTrue(Host.waitFor(() -> !panel.isVisible()));
        Thread.sleep(700);
        drag(master, 0.1, 0.3);
        assertEquals(30, player("Kitchen").getVolume());
    }

    @Test
    public void holdingAPlayerBarLocksTheMasterBarAndBack() throws Exception {
        // While the Kitchen bar is held, a master drag changes nothing (still 60), and releasing
        // Kitchen at 0.3 sets it to 30. While the master is held at 0.9, Living Room shows 90
        // rather than the 10 its own drag aimed at, and once the master is released a Living Room
        // drag to 0.5 sets 50.
        SeekBar master = openGroupVolume();
        SeekBar kitchen = row("Kitchen");
        touch(kitchen, MotionEvent.ACTION_DOWN, 0.4);
        touch(kitchen, MotionEvent.ACTION_MOVE, 0.3);
        drag(master, 0.6, 0.9);
        assertEquals(60, zone.getVolume());
        assertEquals(60, master.getProgress());
        touch(kitchen, MotionEvent.ACTION_UP, 0.3);
        assertEquals(30, player("Kitchen").getVolume());
        touch(master, MotionEvent.ACTION_DOWN, 0.6);
        touch(master, MotionEvent.ACTION_MOVE, 0.9);
        drag(row("Living Room"), 0.6, 0.1);
        assertEquals(90, player("Living Room").getVolume());
        touch(master, MotionEvent.ACTION_UP, 0.9);
        drag(row("Living Room"), 0.9, 0.5);
        assertEquals(50, player("Living Room").getVolume());
    }

    @Test
    public void pickDeviceAndNowPlayingSwitchViews() throws Exception {
        // Pick device starts SelectDeviceActivity and shows the current zone's name. Now playing
        // toggles between its container and the browse view, and home returns from now playing and
        // restores that button's label.
        open("Kitchen", 60000);
        click(R.id.pick_device_button);
        assertEquals(SelectDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Kitchen", text(R.id.pick_device_button));
        assertTrue(main.isHome());
        click(R.id.now_playing_button);
        assertEquals(View.VISIBLE, view(R.id.main_now_playing_container).getVisibility());
        assertEquals(View.GONE, view(R.id.main_browse_view).getVisibility());
        assertFalse(main.isHome());
        click(R.id.now_playing_button);
        assertEquals(View.GONE, view(R.id.main_now_playing_container).getVisibility());
        assertTrue(main.isHome());
        click(R.id.now_playing_button);
        click(R.id.home_button);
        assertTrue(main.isHome());
        assertEquals(main.getString(R.string.main_now_playing), text(R.id.now_playing_button));
    }

    @Test
    public void uninterruptibleZoneDisablesControls() throws Exception {
        // Marking the lead player not interruptible disables play/pause and the other listed
        // controls and shows the uninterruptible message with the zone's name. Marking it
        // interruptible again re-enables them all.
        open("Kitchen", 60000, 60000);
        click(R.id.now_playing_button);
        zone.getLeadPlayer().setInterruptible(false);
        assertTrue(Host.waitFor(() -> !view(R.id.play_pause_button).isEnabled()));
        int[] controls = { R.id.next_button, R.id.shuffle_button, R.id.loop_button, R.id.seek_bar };
        for (int id : controls) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(Host.screen(main), Host.screen(main).contains(main.getString(R.string.base_uninterruptible_message, "Kitchen")));
        zone.getLeadPlayer().setInterruptible(true);
        assertTrue(Host.waitFor(() -> view(R.id.play_pause_button).isEnabled()));
        for (int id : controls) {
            assertTrue(view(id).isEnabled());
        }
    }
}
