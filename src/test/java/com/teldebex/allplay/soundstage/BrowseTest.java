/*
 * Drives the main screen through the menu and the phone's music, then checks what the current zone
 * plays and queues. setUp starts Host, registers five media entries in a temporary folder, loads
 * the app, makes Kitchen the current zone and builds MainNonActionBarActivity; tearDown stops Host
 * and shuts the media down. The helpers read the screen's rows, the play-option dialog and the
 * zone's queue. back and choose call Host.idle after acting, so the screen has caught up before
 * the next assertion.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.PreferenceActivity;
import com.teldebex.allplay.soundstage.manager.PlayToManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 6: the menu and the phone's music, browsed from the main screen's home and played on the
 * current zone of the speaker stand-in, which fetches each track from the phone's web server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so media files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MainNonActionBarActivity mMain;
    private PlayToManager mPlayTo;
    /**
     * Found in setUp and made current there, so every play in these tests goes to this zone.
     */
    private Zone mZone;
    /**
     * Kept so a test can delete Highway's file and make its download fail.
     */
    private File mHighway;
    private PhoneMedia mMedia;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Track order differs from title order; one track has no tags; a ring tone is no music.
        mMedia = PhoneMedia.register(mFolder.getRoot());
        mMedia.add("Slow Walk", "Ann & Bo", "Evening Jazz", 1, "Evening Jazz/Slow Walk.wav", true);
        mMedia.add("Blue Night", "Ann & Bo", "Evening Jazz", 2, "Evening Jazz/Blue Night.wav", true);
        mHighway = mMedia.add("Highway", "Road Crew", "Road Songs", 1, "Road Songs/Highway.wav", true);
        // Demo has no artist or album and track number 0, so it lands in the groups without a
        // name; it reuses Highway's file.
        mMedia.add("Demo", null, null, 0, "Road Songs/Highway.wav", true);
        mMedia.add("Ring Tone", "Phone", "Tones", 1, "Road Songs/Highway.wav", false);
        assertEquals(3, Host.load());
        mPlayTo = PlayToManager.getInstance();
        // The zone shows up only after loading, so the lambda both polls for it and stores it; the
        // result is asserted, so a zone that never appears fails here rather than later as a null.
        assertTrue(Host.waitFor(() -> (mZone = Host.zone("Kitchen")) != null));
        // Made current before the activity is built, so the main screen starts with a zone to play
        // on.
        mPlayTo.setCurrentZone(mZone, false);
        // setup() takes the activity through create, start and resume, so its views exist for the
        // helpers.
        mMain = Robolectric.buildActivity(MainNonActionBarActivity.class).setup().get();
        Host.idle();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        mMedia.shutdown();
    }

    private ListView list() {
        return (ListView) mMain.findViewById(R.id.main_browse_list);
    }


    private void back() {
        mMain.onBackPressed();
        Host.idle();
    }

    /** The action dialog's title, then its rows. */
    private List<String> dialog() {
        // Found by the tag BaseActivity uses for the play-option dialog.
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(BaseActivity.PLAY_OPTION_DIALOG_TAG);
        List<String> rows = new ArrayList<String>();
        rows.add(((TextView) dialog.getView().findViewById(R.id.dialog_action_title)).getText().toString());
        ListView list = (ListView) dialog.getView().findViewById(R.id.dialog_action_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter, so its label is read whether or not the
            // list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.data_label)).getText().toString());
        }
        return rows;
    }

    /** Taps the action dialog's row with this label. */
    private void choose(String label) {
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(BaseActivity.PLAY_OPTION_DIALOG_TAG);
        ListView list = (ListView) dialog.getView().findViewById(R.id.dialog_action_list);
        // dialog() puts the title first, so the row index is one less than the label's place; a
        // label that is not there gives -1 - 1 = -2 and fails the next assertion.
        int position = dialog().indexOf(label) - 1;
        assertTrue(label + " in " + dialog(), position >= 0);
        // The position is passed as both position and id, as the list's item-click listener would
        // get them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /** Taps a track, then the action with this label. */
    private void play(String track, String label) throws Exception {
        Host.tap(mMain, track);
        // Every single track offers the same four actions under its own title.
        assertEquals(Arrays.asList(track, "Play now", "Play next", "Play last", "Cancel"), dialog());
        choose(label);
    }

    /** The titles in the zone's queue. */
    private List<String> queue() {
        List<String> titles = new ArrayList<String>();
        // Titles are read in playlist order, so the assertions check the order the zone would
        // play.
        for (MediaItem item : mZone.getPlaylist().getItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Waits until the zone plays this track (the speaker got it). */
    private void assertPlays(String title) throws Exception {
        // Both conditions are needed, since PLAYING alone could still be the previous track; the
        // queue in the message shows what was there if the wait fails.
        assertTrue(queue().toString(), Host.waitFor(() -> mZone.getPlayerState() == PlayerState.PLAYING
                && title.equals(mZone.getPlaylist().getCurrentItem().getTitle())));
    }

    @Test
    public void menuListsCategoriesOpensOneAndBackReturns() throws Exception {
        assertEquals(Arrays.asList("Home", "My Music", "Playlists", "Inputs", "Media Servers", "App Settings"), Host.rows(mMain));
        Host.tap(mMain, "My Music");
        // Opening a category lists its title row first, then its children.
        assertEquals(Arrays.asList("My Music", "Search…", "Artists", "Albums", "Songs"), Host.rows(mMain));
        back();
        assertEquals(Arrays.asList("Home", "My Music", "Playlists", "Inputs", "Media Servers", "App Settings"), Host.rows(mMain));
    }

    @Test
    public void musicListsArtistsOrAlbumsAndTheirTracks() throws Exception {
        Host.tap(mMain, "My Music");
        Host.tap(mMain, "Artists");
        // Music only, grouped by artist; a track without one is in the group without a name.
        assertEquals(Arrays.asList("Artists", "Search…", "", "Ann & Bo", "Road Crew"), Host.rows(mMain));
        Host.tap(mMain, "Ann & Bo");
        // Within an artist the tracks are in title order, Blue Night before Slow Walk, while the
        // album below lists them by track number, 1 then 2; the count in Play all is the group's
        // track count.
        assertEquals(Arrays.asList("Ann & Bo", "Play all (2)", "Blue Night", "Slow Walk"), Host.rows(mMain));
        back();
        // The nameless group is opened by tapping its empty label.
        Host.tap(mMain, "");
        assertEquals(Arrays.asList("", "Play all (1)", "Demo"), Host.rows(mMain));
        back();
        // Two steps back: from the group to Artists, then to My Music.
        back();
        Host.tap(mMain, "Albums");
        assertEquals(Arrays.asList("Albums", "Search…", "", "Evening Jazz", "Road Songs"), Host.rows(mMain));
        Host.tap(mMain, "Evening Jazz");
        assertEquals(Arrays.asList("Evening Jazz", "Play all (2)", "Slow Walk", "Blue Night"), Host.rows(mMain));
    }

    @Test
    public void trackPlaysNowFromTheWebServerOrIsQueuedNextOrLast() throws Exception {
        Host.tap(mMain, "My Music");
        Host.tap(mMain, "Songs");
        play("Highway", "Play now");
        assertPlays("Highway");
        String url = mZone.getPlaylist().getCurrentItem().getContentSource();
        // The track is fetched from the phone's web server on loopback, on the port the build
        // passes as a system property.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + System.getProperty("soundstage.webserver.port") + "/audio/"));
        play("Slow Walk", "Play last");
        play("Blue Night", "Play next");
        // Play next puts Blue Night right after the playing track, ahead of Slow Walk, which was
        // added last; Highway keeps playing throughout.
        assertEquals(Arrays.asList("Highway", "Blue Night", "Slow Walk"), queue());
        assertPlays("Highway");
    }

    @Test
    public void withRepeatOneOnTheDialogAsksBeforeQueueing() throws Exception {
        Host.tap(mMain, "My Music");
        Host.tap(mMain, "Songs");
        play("Highway", "Play now");
        mPlayTo.setLoopMode(LoopMode.ONE);
        // With repeat one on, queueing asks first instead of acting at once.
        play("Demo", "Play last");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Repeat one is on. Turn it off and add this at the end?", shadowOf(ask).getMessage().toString());
        // Answering no queues nothing and leaves repeat one on.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Highway"), queue());
        assertTrue(mPlayTo.isRepeatOneOn());

        // Songs lists the four music tracks, Demo included and Ring Tone left out, hence the count
        // 4.
        Host.tap(mMain, "Play all (4)");
        choose("Play next");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Repeat one is on. Turn it off and play this next?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(LoopMode.NONE, mZone.getPlaylist().getLoopMode());
        // After yes, repeat is off and the four tracks follow Highway in title order: Blue Night,
        // Demo, Highway, Slow Walk.
        assertEquals(Arrays.asList("Highway", "Blue Night", "Demo", "Highway", "Slow Walk"), queue());
    }

    @Test
    public void playAllPlaysTheListWithItsCountInTheTitle() throws Exception {
        Host.tap(mMain, "My Music");
        Host.tap(mMain, "Albums");
        Host.tap(mMain, "Evening Jazz");
        Host.tap(mMain, "Play all (2)");
        assertEquals(Arrays.asList("Play all (2)", "Play now", "Play next", "Play last", "Cancel"), dialog());
        choose("Play now");
        // Play now on an album starts its first track and queues the rest in album order.
        assertPlays("Slow Walk");
        assertEquals(Arrays.asList("Slow Walk", "Blue Night"), queue());
    }

    @Test
    public void aTrackTheWebServerCannotServeShowsThePlaybackError() throws Exception {
        Host.tap(mMain, "My Music");
        Host.tap(mMain, "Songs");
        // With the file gone the web server answers 404, which comes back as the playback error in
        // a toast while the zone stays stopped.
        assertTrue(mHighway.delete());
        play("Highway", "Play now");
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to play Highway. (error 4: HTTP 404"));
        assertEquals(PlayerState.STOPPED, mZone.getPlayerState());
    }

    @Test
    public void appSettingsOpensTheSettingsScreen() throws Exception {
        Host.tap(mMain, "App Settings");
        // Robolectric records the started intent without opening the screen, so only its target
        // class is checked.
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), started.getComponent().getClassName());
    }
}
