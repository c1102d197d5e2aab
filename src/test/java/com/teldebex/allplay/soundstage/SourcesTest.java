/*
 * Robolectric tests of the main screen's sources: saving and deleting playlists, switching a
 * speaker's input, browsing a media server, and searching both phone music and a media server.
 * setUp starts MediaServerStandIn on stubs/media and points the app's UPnP discovery at its SSDP
 * port through system properties before Host starts; tearDown undoes both. Each test calls home()
 * to load the speakers, make one zone current and build MainNonActionBarActivity, then drives it
 * with Host.tap and reads its rows with Host.rows. The helpers type(), search(), choose() and
 * playNow() handle the dialogs and wait for results.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;

import mediaserver.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 7: saved playlists, the speakers' inputs, media servers and search, each from the main
 * screen's home with a zone of the speaker stand-in current and the media server stand-in on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards. The phone-music test
     * registers its media there.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MediaServerStandIn mServer;
    private MainNonActionBarActivity mMain;
    private Zone mZone;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before the discovery property can name its SSDP port.
        mServer = MediaServerStandIn.start(new File("stubs/media"), "Home Media", 0);
        // These properties are set before Host.start(), so the app discovers the server at this
        // loopback address. The short timeout keeps browsing quick; the cancellation test raises
        // it.
        System.setProperty("soundstage.upnp.discovery", "127.0.0.1:" + mServer.getSsdpPort());
        System.setProperty("soundstage.upnp.timeout", "500");
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        mServer.stop();
        System.clearProperty("soundstage.upnp.discovery");
        System.clearProperty("soundstage.upnp.timeout");
    }

    /** Loads the app, makes the speaker's zone current and opens the main screen's home. */
    private void home(final String speaker) throws Exception {
        assertEquals(3, Host.load());
        // The zone appears asynchronously, so waitFor polls Host.zone. The lambda also stores the
        // zone it finds in mZone, which the tests use later.
        assertTrue(Host.waitFor(() -> (mZone = Host.zone(speaker)) != null));
        // The zone is made current before the activity is built, so the main screen opens on it.
        PlayToManager.getInstance().setCurrentZone(mZone, false);
        mMain = Robolectric.buildActivity(MainNonActionBarActivity.class).setup().get();
        Host.idle();
    }

    private ListView list() {
        return (ListView) mMain.findViewById(R.id.main_browse_list);
    }


    /** Types the text in the dialog that asks for one and presses OK. */
    private void type(String text) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Searches the shown level for the text and waits for the result. */
    private void search(String text) throws Exception {
        Host.tap(mMain, "Search…");
        type(text);
        // Search closes its progress dialog when it is done, so waiting for the latest dialog to
        // stop showing means waiting for the result.
        assertTrue(Host.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    /** Taps the row with this label in the action dialog shown under the tag. */
    private void choose(String tag, int position) {
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = (ListView) dialog.getView().findViewById(R.id.dialog_action_list);
        // performItemClick needs a row view. getView with a null convert view builds one from the
        // adapter at that position, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /** Taps a track and Play now in the action dialog, then waits until the zone plays it. */
    private void playNow(final String title) throws Exception {
        Host.tap(mMain, title);
        choose(BaseActivity.PLAY_OPTION_DIALOG_TAG, 0);
        // Waits for the playing state and for the current item's title to match, so a different
        // track that starts playing does not pass.
        assertTrue(Host.waitFor(() -> mZone.getPlayerState() == PlayerState.PLAYING
                && title.equals(mZone.getPlaylist().getCurrentItem().getTitle())));
    }

    /** Where the media server serves a file of stubs/media. */
    private String url(String path) {
        // Swaps the description path in the server's location for /media/ and the path, with
        // spaces turned into %20. For example, "Evening Jazz/Blue Night.wav" becomes
        // .../media/Evening%20Jazz/Blue%20Night.wav. No other characters are escaped.
        return mServer.getLocation().replace("/description.xml", "/media/" + path.replace(" ", "%20"));
    }

    private void queue(String... paths) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (String path : paths) {
            // The title is the text between the first slash and the last dot: "Road
            // Songs/Highway.wav" gives "Highway". A path without a slash starts at index 0, and a
            // deeper path keeps its inner folders.
            String name = path.substring(path.indexOf('/') + 1, path.lastIndexOf('.'));
            items.add(new MediaItem(url(path), name, "Stand-in", 600000));
        }
        // The test expects play to return null before the queue can be saved.
        assertEquals(null, mZone.play(items, 0));
        Host.idle();
    }

    /** Opens the main screen on Kitchen, queues the files and saves the queue under the name. */
    private void saveQueueAs(String name, String... paths) throws Exception {
        home("Kitchen");
        queue(paths);
        Host.tap(mMain, "Playlists");
        // Host.rows puts the level's title first, so "Playlists" leads the list, followed by the
        // two actions.
        assertEquals(Arrays.asList("Playlists", "Save queue as playlist…", "Clear queue"), Host.rows(mMain));
        Host.tap(mMain, "Save queue as playlist…");
        type(name);
        assertTrue(Host.waitFor(() -> Host.rows(mMain).contains(name)));
    }

    @Test
    public void queueSavedAsPlaylistPlaysAndOutlivesARestart() throws Exception {
        saveQueueAs("Road Trip", "Road Songs/Highway.wav", "Evening Jazz/Blue Night.wav");
        Host.tap(mMain, "Road Trip");
        assertEquals(Arrays.asList("Road Trip", "Play all (2)", "Highway", "Blue Night"), Host.rows(mMain));
        mZone.clearPlaylist();
        // The queue is cleared first, so the track that plays comes from the saved playlist and
        // not from the queue that saveQueueAs built.
        playNow("Blue Night");
        assertEquals(url("Evening Jazz/Blue Night.wav"), mZone.getPlaylist().getCurrentItem().getContentSource());

        // A process end: the application's state goes with the managers.
        ((AllPlayApplication) Host.app()).reset();
        // After the reset and the stop, home() loads the app again, so "Road Trip" can only come
        // back from where it was saved.
        Host.stop();
        home("Kitchen");
        Host.tap(mMain, "Playlists");
        assertEquals(Arrays.asList("Playlists", "Save queue as playlist…", "Clear queue", "Road Trip"), Host.rows(mMain));
        Host.tap(mMain, "Road Trip");
        assertEquals(Arrays.asList("Road Trip", "Play all (2)", "Highway", "Blue Night"), Host.rows(mMain));
    }

    @Test
    public void deletingAPlaylistAsksFirst() throws Exception {
        saveQueueAs("Drive", "Road Songs/Highway.wav");
        // Host.rows lists the title one place ahead of the list's positions. With the rows
        // Playlists, Save queue as playlist…, Clear queue and Drive, "Drive" sits at index 3 and
        // at list position 2.
        int position = Host.rows(mMain).indexOf("Drive") - 1;

        // The long-click listener is called directly, with a null view.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        Host.idle();
        assertTrue(Host.screen(mMain), Host.screen(mMain).endsWith("Dialog:\n  Delete playlist\n  Delete\n  Cancel\n"));
        // The confirm dialog lists Delete at row 0 and Cancel at row 1, so choosing row 1 cancels
        // and the playlist must still be listed afterwards.
        choose(BaseActivity.DIALOG_TAG, 1);
        mMain.onBackPressed();
        Host.tap(mMain, "Playlists");
        assertEquals(Arrays.asList("Playlists", "Save queue as playlist…", "Clear queue", "Drive"), Host.rows(mMain));

        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        Host.idle();
        choose(BaseActivity.DIALOG_TAG, 0);
        // Deleting finishes asynchronously, so the test polls until the row is gone.
        assertTrue(Host.waitFor(() -> Host.rows(mMain).equals(Arrays.asList("Playlists", "Save queue as playlist…", "Clear queue"))));

        // Clearing the zone's queue asks the same way.
        Host.tap(mMain, "Clear queue");
        // Cancel leaves the one queued item, and Delete then empties the queue.
        choose(BaseActivity.DIALOG_TAG, 1);
        assertEquals(1, mZone.getPlaylist().getItems().size());
        Host.tap(mMain, "Clear queue");
        choose(BaseActivity.DIALOG_TAG, 0);
        assertEquals(0, mZone.getPlaylist().getItems().size());
    }

    @Test
    public void inputsAreListedAndChoosingOneSwitchesTheSpeaker() throws Exception {
        home("Kitchen");
        Host.tap(mMain, "Inputs");
        // "(active)" marks the current input. Switching is asynchronous, so the test polls until
        // the mark has moved to linein.
        assertEquals(Arrays.asList("Inputs", "wifi (active)", "linein"), Host.rows(mMain));
        Host.tap(mMain, "linein");
        assertTrue(Host.waitFor(() -> Host.rows(mMain).equals(Arrays.asList("Inputs", "wifi", "linein (active)"))));
        assertEquals("linein", mZone.getLeadPlayer().getActiveInputSelector());

        // The speaker picker built from the started intent shows the active input in brackets next
        // to the speaker.
        mMain.onPickDeviceClick();
        Intent started = shadowOf(mMain).getNextStartedActivity();
        SelectDeviceActivity speakers = Robolectric.buildActivity(SelectDeviceActivity.class, started).setup().get();
        Host.idle();
        assertTrue(Host.screen(speakers), Host.screen(speakers).contains("[Line In]"));
    }

    @Test
    public void mediaServerFoldersAndTracksOpenAndATrackPlaysThroughItsUrl() throws Exception {
        home("Kitchen");
        Host.tap(mMain, "Media Servers");
        assertEquals(Arrays.asList("Media Servers", "Search…", "Home Media"), Host.rows(mMain));
        Host.tap(mMain, "Home Media");
        // A server level adds a Search… row under its title, while a folder of tracks adds "Play
        // all" with the number of tracks.
        assertEquals(Arrays.asList("Home Media", "Search…", "Evening Jazz", "Road Songs"), Host.rows(mMain));
        Host.tap(mMain, "Evening Jazz");
        assertEquals(Arrays.asList("Evening Jazz", "Play all (2)", "Blue Night", "Slow Walk"), Host.rows(mMain));
        playNow("Slow Walk");
        assertEquals(url("Evening Jazz/Slow Walk.wav"), mZone.getPlaylist().getCurrentItem().getContentSource());

        // A server that left: its folder does not open and the list stays as it was.
        mServer.stop();
        mMain.onBackPressed();
        Host.tap(mMain, "Road Songs");
        assertEquals(Arrays.asList("Home Media", "Search…", "Evening Jazz", "Road Songs"), Host.rows(mMain));
    }

    @Test
    public void phoneMusicAndAMediaServerAreSearchedByText() throws Exception {
        // The finally block shuts the registered media down even when an assert fails.
        PhoneMedia media = PhoneMedia.register(mFolder.getRoot());
        try {
            media.add("Slow Walk", "Ann & Bo", "Evening Jazz", 1, "Evening Jazz/Slow Walk.wav", true);
            media.add("Highway", "Road Crew", "Road Songs", 1, "Road Songs/Highway.wav", true);
            home("Kitchen");
            Host.tap(mMain, "My Music");
            search("road");
            // A result level is titled "source: text". With no match, only the title row remains.
            assertEquals(Arrays.asList("My Music: road", "Play all (1)", "Highway"), Host.rows(mMain));
            mMain.onBackPressed();
            search("polka");
            assertEquals(Arrays.asList("My Music: polka"), Host.rows(mMain));
    
            // onHomeClick goes back to the home list before Media Servers is opened.
            mMain.onHomeClick();
            Host.tap(mMain, "Media Servers");
            Host.tap(mMain, "Home Media");
            search("night");
            assertEquals(Arrays.asList("Home Media: night", "Play all (1)", "Blue Night"), Host.rows(mMain));
            mMain.onBackPressed();
            search("polka");
            assertEquals(Arrays.asList("Home Media: polka"), Host.rows(mMain));
        } finally {
            media.shutdown();
        }
    }

    @Test
    public void playlistNamesAreKeptAsTypedAndAFailedSaveIsShown() throws Exception {
        // A name containing "&" and "%" has to come back unchanged, both as a row and as the title
        // of the opened level.
        saveQueueAs("Rock & Roll 100%", "Road Songs/Highway.wav");
        Host.tap(mMain, "Rock & Roll 100%");
        assertEquals(Arrays.asList("Rock & Roll 100%", "Play all (1)", "Highway"), Host.rows(mMain));
        mMain.onBackPressed();
        Host.idle();

        // The phone's storage can't take the file: the SD card error, and nothing new is listed.
        File folder = new File(Environment.getExternalStorageDirectory(), "SoundStage");
        // A folder that still holds files cannot be deleted, so this properties file is removed
        // first. The assert then checks both that the folder was deleted and that a plain file
        // took its name, which makes the next save fail.
        new File(folder, "sample.properties").delete();
        assertTrue(folder.delete() && folder.createNewFile());
        Host.tap(mMain, "Save queue as playlist…");
        type("Drive");
        assertTrue(Host.screen(mMain), Host.screen(mMain).contains("The SD card cannot be read."));
        assertEquals(Arrays.asList("Playlists", "Save queue as playlist…", "Clear queue", "Rock & Roll 100%"), Host.rows(mMain));
    }

    @Test
    public void inputsOfASpeakerWithoutThemOrThatCannotBeInterrupted() throws Exception {
        // Bedroom has no inputs: only the title row and the empty-list text are shown.
        home("Bedroom");
        Host.tap(mMain, "Inputs");
        assertEquals(Arrays.asList("Inputs"), Host.rows(mMain));
        assertTrue(Host.screen(mMain).contains("Nothing here"));

        mMain.onHomeClick();
        PlayToManager.getInstance().setCurrentZone(mZone = Host.zone("Kitchen"), false);
        Host.idle();
        Host.tap(mMain, "Inputs");
        // The lead player is made non-interruptible after the list is already shown, so the
        // refusal happens when switching. The active input stays wifi and the message names the
        // speaker.
        mZone.getLeadPlayer().setInterruptible(false);
        Host.tap(mMain, "linein");
        assertEquals(Arrays.asList("Inputs", "wifi (active)", "linein"), Host.rows(mMain));
        assertTrue(Host.screen(mMain), Host.screen(mMain).contains("Kitchen is playing from a source that cannot be interrupted."));
        assertEquals("wifi", mZone.getLeadPlayer().getActiveInputSelector());
    }

    @Test
    public void aSearchCancelledWhileRunningIsDropped() throws Exception {
        // A timeout longer than setUp's 500 keeps the first search running long enough to be
        // cancelled from its progress dialog.
        System.setProperty("soundstage.upnp.timeout", "3000");
        home("Kitchen");
        Host.tap(mMain, "Media Servers");
        Host.tap(mMain, "Search…");
        type("night");
        AlertDialog searching = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(searching.isShowing());
        // Cancelling through the negative button drops the search. The later "walk" search must
        // show only its own result, and Back must return to Media Servers rather than to a
        // leftover result level.
        searching.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        search("walk");
        assertEquals(Arrays.asList("Media Servers: walk", "Play all (1)", "Slow Walk"), Host.rows(mMain));
        mMain.onBackPressed();
        assertEquals(Arrays.asList("Media Servers", "Search…", "Home Media"), Host.rows(mMain));
    }
}
