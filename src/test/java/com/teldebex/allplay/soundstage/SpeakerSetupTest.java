/*
 * Robolectric tests of adding speakers: the power-up and WPS guide pages inside
 * SelectDeviceActivity, onboarding a waiting speaker onto a network in OnboardeeListActivity, and
 * the speaker setup and troubleshooting guides reached from the settings' hub. setUp starts Host,
 * and each test opens either the speaker list with openList() or the settings with openSettings();
 * both load the speakers, and openSettings also makes a zone current before building its screens.
 * Helpers read and drive the screens: tap() insists the view is shown, pick() finds a list row by
 * its exact text, header() reads the list's step title, and join() goes from the onboarding
 * instructions to a join attempt. tearDown clears the speakers.file property that one test sets.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.OnboardeeListActivity;
import com.teldebex.allplay.soundstage.activity.PreferenceActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.activity.SpeakerConnectActivity;
import com.teldebex.allplay.soundstage.activity.StartActivity;
import com.teldebex.allplay.soundstage.activity.WizardActivity;
import com.teldebex.allplay.soundstage.manager.PlayToManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Issue 10: the power-up and WPS guides of the speaker list, onboarding a waiting speaker of the
 * stand-in onto Wi-Fi, and the speaker setup and troubleshooting screens of the settings' hub.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSetupTest {
    /**
     * openList and openSettings set this after Host.load, so a test may only use it after calling
     * one of them.
     */
    private PlayToManager mManager;
    /**
     * The list's controller is kept so that a test can pause and stop the list while onboarding
     * covers it, and later restart and resume it.
     */
    private ActivityController<SelectDeviceActivity> mList;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("speakers.file");
        Host.stop();
    }

    /**
     * Formats a string resource with its arguments, so expected texts match the app's formatted
     * messages, for example setup_complete_instruction with "Office".
     */
    private static String s(int id, Object... args) {
        return Host.app().getString(id, args);
    }

    /** Loads the app on the stand-in's speakers and opens the speaker list. */
    private SelectDeviceActivity openList() throws Exception {
        assertEquals(3, Host.load());
        mManager = PlayToManager.getInstance();
        // Idles before the list is built, so that work pending from the load has run.
        Host.idleFor(500);
        mList = Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        Host.idle();
        return mList.get();
    }

    /** Taps a view the screen shows. */
    private static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // On failure the assert message is the whole screen dump. Without this check, performClick
        // would still fire the listener of a hidden view and the test would pass on a path a user
        // cannot take.
        assertTrue(Host.screen(activity), view.isShown());
        view.performClick();
        Host.idle();
    }

    private static boolean shows(View view, String text) {
        // Searches depth first. A TextView matches only on its whole text, and a group matches
        // when any descendant does, so a partial text never matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the row of the list that shows this text. */
    private static void pick(Activity activity, int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        // Rows are built from the adapter rather than taken from the visible children, so rows off
        // screen are found too. The first matching row is clicked with the adapter's own item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        // The error lists the screen, so the rows that were on offer show in the failure.
        throw new AssertionError("no row " + text + " in\n" + Host.screen(activity));
    }

    /** The step title the action bar shows. */
    private static String header() {
        // customtextview is read through the class, so it holds whatever view the last
        // SelectDeviceActivity put there.
        assertTrue(SelectDeviceActivity.customtextview.isShown());
        return SelectDeviceActivity.customtextview.getText().toString();
    }

    /** The onboarding screen of the intent, on its instructions page. */
    private OnboardeeListActivity onboarding(Intent intent) {
        assertEquals(OnboardeeListActivity.class.getName(), intent.getComponent().getClassName());
        OnboardeeListActivity onboard = Robolectric.buildActivity(OnboardeeListActivity.class, intent).setup().get();
        Host.idle();
        // The onboarding screen must open on its first page, the one whose frame holds the
        // setup_title text.
        assertTrue(Host.screen(onboard), shows(onboard.findViewById(R.id.onboard_frame), s(R.string.setup_title)));
        return onboard;
    }

    /** From the instructions: the waiting speaker, then the network with its password. */
    private static void join(OnboardeeListActivity onboard, String ssid, String password) {
        // Each step has to run in this order, because each pick is made from the page the previous
        // tap opened: the speaker list, then the network list, then the password and Join.
        tap(onboard, R.id.next_button);
        pick(onboard, R.id.onboardee_listview, "New Speaker");
        pick(onboard, R.id.onboard_network_listview, ssid);
        ((EditText) onboard.findViewById(R.id.onboard_password)).setText(password);
        tap(onboard, R.id.onboard_join_button);
    }

    // Job 1 ////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void plusOfTheSpeakerListWalksThePowerUpAndWpsGuides() throws Exception {
        SelectDeviceActivity list = openList();
        assertTrue(SelectDeviceActivity.addView.isShown());
        SelectDeviceActivity.addView.performClick();
        Host.idle();
        // The header names each page. Next on connect-to-power leads to power-up, and from there
        // OK leads through two pages that are known only by their texts.
        assertEquals(s(R.string.monoster_connecttopower), header());
        tap(list, R.id.next_imageView);
        assertEquals(s(R.string.monoster_powerup), header());
        tap(list, R.id.ok_button);
        assertTrue(Host.screen(list).contains("ready for wireless setup"));
        tap(list, R.id.ok_button);
        assertTrue(Host.screen(list).contains("power button"));
        // Back from the deepest power-up page returns to connect-to-power, skipping the pages in
        // between.
        list.onBackPressed();
        Host.idle();
        assertEquals(s(R.string.monoster_connecttopower), header());
        tap(list, R.id.next_imageView);
        tap(list, R.id.next_imageView);
        // From connect-to-power, two Nexts lead to the "light on the speaker" page, and Back from
        // there returns to the "power button" page.
        assertTrue(Host.screen(list).contains("light on the speaker"));
        list.onBackPressed();
        Host.idle();
        assertTrue(Host.screen(list).contains("power button"));
        tap(list, R.id.next_imageView);
        tap(list, R.id.next_imageView);
        // Two more Nexts reach the wireless-setup page, where the WPS branches start.
        assertEquals(s(R.string.monoster_wireless_setup), header());

        tap(list, R.id.wps_button);
        assertEquals(s(R.string.monoster_wps), header());
        // OK on the WPS page returns to wireless setup.
        tap(list, R.id.ok_button);
        assertEquals(s(R.string.monoster_wireless_setup), header());

        tap(list, R.id.wps_setup_button);
        assertEquals(s(R.string.monoster_wps_setup), header());
        tap(list, R.id.next_imageView);
        // The first Next on WPS setup keeps the same header. The second one ends the guide: the
        // back stack is empty, the speakers are listed again, the add view shows and the header is
        // hidden.
        assertEquals(s(R.string.monoster_wps_setup), header());
        tap(list, R.id.next_imageView);
        assertEquals(0, list.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(Host.screen(list).contains("Kitchen"));
        assertEquals(View.VISIBLE, SelectDeviceActivity.addView.getVisibility());
        assertEquals(View.GONE, SelectDeviceActivity.customtextview.getVisibility());
    }

    // Jobs 1 and 2 /////////////////////////////////////////////////////////////////////////////

    @Test
    public void emptyListSetsUpTheWaitingSpeakerFromTheWirelessChoice() throws Exception {
        File file = File.createTempFile("speakers", ".txt");
        file.deleteOnExit();
        // The file holds one waiting speaker without Wi-Fi, one WPA2 network with a password and
        // one open network. The property is set before openList, so the load reads this file.
        Files.write(file.toPath(), Arrays.asList("speaker: id=A0F1-0004 | name=New Speaker | wifi=no",
                "network: ssid=HomeNet | auth=WPA2 | password=homepass1", "network: ssid=CafeOpen | auth=OPEN"));
        System.setProperty("speakers.file", file.getPath());
        SelectDeviceActivity list = openList();
        assertTrue(Host.screen(list).contains(s(R.string.dialog_devicelist_no_device_found)));

        tap(list, R.id.new_device_button);
        // The setup pages' titles show in the header the empty list put up.
        assertEquals(s(R.string.monoster_connecttopower), header());
        tap(list, R.id.next_imageView);
        tap(list, R.id.next_imageView);
        // Three Nexts go from connect-to-power to wireless setup, the same number as from the plus
        // button.
        tap(list, R.id.next_imageView);
        assertEquals(s(R.string.monoster_wireless_setup), header());
        tap(list, R.id.device_setup_button);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The onboarding screen is started for result. The list is paused and stopped, as when
        // another screen covers it.
        mList.pause().stop();
        OnboardeeListActivity onboard = onboarding(started.intent);

        // An open network joins with an empty password.
        join(onboard, "CafeOpen", "");
        assertTrue(Host.screen(onboard).contains(s(R.string.choose_name_title)));
        // Picking "Office" completes the setup directly, without a page for typing a name.
        pick(onboard, R.id.choose_name_listview, "Office");
        assertTrue(Host.screen(onboard).contains(s(R.string.setup_complete_instruction, "Office")));
        tap(onboard, R.id.setup_complete_done_button);
        assertTrue(onboard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboard).getResultCode());

        // The result reaches the list, which opens afresh and shows the speaker under its name.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
        Intent again = shadowOf(list).getNextStartedActivity();
        assertEquals(SelectDeviceActivity.class.getName(), again.getComponent().getClassName());
        SelectDeviceActivity fresh = Robolectric.buildActivity(SelectDeviceActivity.class, again).setup().get();
        Host.idle();
        assertTrue(Host.screen(fresh), Host.screen(fresh).contains("Office"));
        assertFalse(Host.screen(fresh).contains(s(R.string.dialog_devicelist_no_device_found)));
        // The joined speaker no longer waits.
        assertTrue(mManager.getOnboardees().isEmpty());
    }

    // Job 2 ////////////////////////////////////////////////////////////////////////////////////

    @Test
    public void setUpPlayerRefusesBadPasswordsThenJoinsUnderATypedName() throws Exception {
        SelectDeviceActivity list = openList();
        tap(list, R.id.done_button);
        // Done starts onboarding with a plain start, not one for result, so the list is later
        // restarted by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        mList.pause().stop();
        OnboardeeListActivity onboard = onboarding(intent);

        join(onboard, "HomeNet", "");
        // Each bad attempt shows its own error and leaves the networks page open. An empty
        // password, a wrong password naming the speaker and network, and OldRouter's auth type are
        // all refused.
        assertTrue(Host.screen(onboard).contains(s(R.string.onboard_error_empty_password)));
        ((EditText) onboard.findViewById(R.id.onboard_password)).setText("homepass2");
        tap(onboard, R.id.onboard_join_button);
        assertTrue(Host.screen(onboard).contains(s(R.string.onboard_error_join, "New Speaker", "HomeNet")));
        pick(onboard, R.id.onboard_network_listview, "OldRouter");
        tap(onboard, R.id.onboard_join_button);
        assertTrue(Host.screen(onboard).contains(s(R.string.onboard_error_auth_type, "OldRouter")));
        // Nothing joined: the speaker still waits, the list has its three speakers.
        assertEquals(1, mManager.getOnboardees().size());
        assertEquals(3, mManager.getAvailableZones().size());
        assertTrue(Host.screen(onboard).contains(s(R.string.onboard_networks_title)));

        pick(onboard, R.id.onboard_network_listview, "HomeNet");
        ((EditText) onboard.findViewById(R.id.onboard_password)).setText("homepass1");
        tap(onboard, R.id.onboard_join_button);
        // Unlike "Office", the first predefined name leads to a page for typing a display name,
        // which shows the speaker's current name.
        pick(onboard, R.id.choose_name_listview, Host.app().getResources().getStringArray(R.array.predefined_player_names_array)[0]);
        assertTrue(Host.screen(onboard).contains(s(R.string.player_name, "New Speaker")));
        ((EditText) onboard.findViewById(R.id.display_name)).setText("Study");
        tap(onboard, R.id.display_name_next_button);
        assertTrue(Host.screen(onboard).contains(s(R.string.setup_complete_instruction, "Study")));
        tap(onboard, R.id.setup_complete_done_button);
        assertTrue(onboard.isFinishing());

        // The same list is restarted and resumed, not rebuilt, so it has to refresh on its own.
        // "Study" replaces "New Speaker" while Kitchen stays.
        mList.restart().resume();
        Host.idle();
        String shown = Host.screen(list);
        assertTrue(shown, shown.contains("Study") && shown.contains("Kitchen"));
        assertFalse(shown.contains("New Speaker"));
    }

    // Job 3 ////////////////////////////////////////////////////////////////////////////////////

    /** The main screen's settings, with a zone of the stand-in current. */
    private PreferenceActivity openSettings() throws Exception {
        Host.allowActivityGroups();
        assertEquals(3, Host.load());
        mManager = PlayToManager.getInstance();
        // Waits for the three zones, then makes the first available one current before the main
        // screen is built.
        Host.waitFor(() -> mManager.getAvailableZones().size() == 3);
        mManager.setCurrentZone(mManager.getAvailableZones().get(0), true);
        ActivityController<MainNonActionBarActivity> main = Robolectric.buildActivity(MainNonActionBarActivity.class).setup();
        Host.idle();
        main.get().onAppSettingsClicked();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped as the settings screen covers it, and the settings
        // screen is built from the intent that was started.
        main.pause().stop();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        Host.idle();
        return settings;
    }

    @Test
    public void setUpAnotherPlayerFromSettingsStartsAgain() throws Exception {
        PreferenceActivity settings = openSettings();
        // The settings screen hosts a platform PreferenceActivity as its current local activity.
        // Its list holds the entry for setting up a new player.
        android.preference.PreferenceActivity devices =
                (android.preference.PreferenceActivity) settings.getLocalActivityManager().getCurrentActivity();
        pick(devices, android.R.id.list, s(R.string.prefs_setup_new_player_title));
        OnboardeeListActivity onboard = onboarding(shadowOf(devices).getNextStartedActivity());
        join(onboard, "CafeOpen", "");
        pick(onboard, R.id.choose_name_listview, "Patio");
        assertTrue(Host.screen(onboard).contains(s(R.string.setup_complete_instruction, "Patio")));

        // Setting up another player goes back to the instructions page inside the same activity:
        // it does not finish, and its back stack is empty. The speaker list after Next is empty,
        // because the only waiting speaker has joined.
        tap(onboard, R.id.setup_complete_another_player_button);
        assertFalse(onboard.isFinishing());
        assertEquals(0, onboard.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shows(onboard.findViewById(R.id.onboard_frame), s(R.string.setup_title)));
        tap(onboard, R.id.next_button);
        assertEquals(View.VISIBLE, onboard.findViewById(R.id.onboardee_empty).getVisibility());
        assertEquals(0, ((ListView) onboard.findViewById(R.id.onboardee_listview)).getAdapter().getCount());
    }

    // Jobs 4 and 5, from the settings' hub ///////////////////////////////////////////////////

    /** Opens the settings' hub with its icon and taps the entry; gives the intent it started. */
    private Intent hubEntry(int position) throws Exception {
        PreferenceActivity settings = openSettings();
        tap(settings, R.id.hub_icon);
        DrawerLayout drawer = (DrawerLayout) settings.findViewById(R.id.drawer_layout);
        Host.idleFor(100);
        // The drawer slides in over time. Idling for a while and running one computeScroll frame
        // moves it far enough for isDrawerVisible on the END side.
        drawer.computeScroll(); // a frame of the drawer's slide
        assertTrue(drawer.isDrawerVisible(Gravity.END));
        // position indexes hub_array_lstvw_contents. The tests below use 4, which they assert
        // starts SpeakerConnectActivity, and 5, which starts WizardActivity.
        pick(settings, R.id.drawer_left_view, Host.app().getResources().getStringArray(R.array.hub_array_lstvw_contents)[position]);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The same screen and extra as BaseActivity.showSpeakerSetupNew/showTroubleshooting give.
        assertEquals(s(R.string.HUB_MENU_TITLE), intent.getStringExtra("from"));
        return intent;
    }

    private static String step(SpeakerConnectActivity guide) {
        // Joins the instruction text and the step index with "|". An empty index gives "text|",
        // and a lettered step gives "text|A".
        return ((TextView) guide.findViewById(R.id.speakersetup_Text)).getText() + "|"
                + ((TextView) guide.findViewById(R.id.spakersetup_index)).getText();
    }

    private static void back(Activity activity) {
        // Only a key-down event is sent, and it goes to onKeyDown rather than to onBackPressed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void speakerSetupGuideTakesBothWpsBranchesAndSearches() throws Exception {
        Intent intent = hubEntry(4);
        assertEquals(SpeakerConnectActivity.class.getName(), intent.getComponent().getClassName());
        SpeakerConnectActivity guide = Robolectric.buildActivity(SpeakerConnectActivity.class, intent).setup().get();
        // The first screen has no step index and shows an image.
        assertEquals(s(R.string.speaker_setup_screen1) + "|", step(guide));
        assertTrue(((ImageView) guide.findViewById(R.id.speakersetup_img)).getDrawable() != null);
        tap(guide, R.id.speakersetup_button_next);
        tap(guide, R.id.speakersetup_button_next);
        back(guide);
        // Two Nexts followed by Back end on screen 2, so Back undoes a single step.
        assertEquals(s(R.string.speaker_setup_screen2) + "|", step(guide));
        tap(guide, R.id.speakersetup_button_next);
        tap(guide, R.id.speakersetup_button_next);
        assertEquals(s(R.string.speaker_setup_screen4) + "|", step(guide));
        // Screen 4 shows the bar with WPS yes and no.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.speakersetupwps_bottom_layout).getVisibility());

        tap(guide, R.id.speakersetupwps_yes);
        assertEquals(s(R.string.speaker_setup_screen6) + "|A", step(guide));
        back(guide);
        assertEquals(s(R.string.speaker_setup_screen4) + "|", step(guide));
        tap(guide, R.id.speakersetupwps_no);
        // Yes leads to lettered steps starting at A on screen 6, and No to numbered steps starting
        // at 1 on screen 9. Back from either one returns to screen 4.
        assertEquals(s(R.string.speaker_setup_screen9) + "|1", step(guide));
        assertTrue(Host.screen(guide).contains(s(R.string.speaker_setup_screen13)));
        back(guide);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.speakersetupwps_bottom_layout).getVisibility());
        tap(guide, R.id.speakersetupwps_yes);
        tap(guide, R.id.speakersetup_button_next);
        // Step B on screen 7 ends the yes branch. Its Next finishes the guide and starts a screen
        // with setup_data set to true.
        assertEquals(s(R.string.speaker_setup_screen7) + "|B", step(guide));
        assertTrue(Host.screen(guide).contains(s(R.string.firmware_activity_close_button)));
        tap(guide, R.id.speakersetup_button_next);
        assertTrue(guide.isFinishing());
        assertTrue(shadowOf(guide).getNextStartedActivity().getBooleanExtra("setup_data", false));

        guide = Robolectric.buildActivity(SpeakerConnectActivity.class, intent).setup().get();
        for (int i = 0; i < 3; i++) {
            tap(guide, R.id.speakersetup_button_next);
        }
        tap(guide, R.id.speakersetupwps_no);
        for (int i = 0; i < 3; i++) {
            tap(guide, R.id.speakersetup_button_next);
        }
        // A fresh guide from the same intent: three Nexts reach screen 4, then No, then three more
        // Nexts reach step 4 on screen 12, whose Next finishes the guide and starts StartActivity.
        assertEquals(s(R.string.speaker_setup_screen12) + "|4", step(guide));
        tap(guide, R.id.speakersetup_button_next);
        assertTrue(guide.isFinishing());
        Intent end = shadowOf(guide).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("setup_data", false));

        // The start screen searches for speakers; it finds them with a zone current (the settings'
        // one), so it opens the main screen.
        Host.app().getSharedPreferences("prefFirstTime", 0).edit().putBoolean("eulaAccepted", true)
                .putBoolean("signinDone", true).commit();
        // eulaAccepted and signinDone are written first, so StartActivity skips its terms and
        // sign-in and shows dialog_init_app.
        final StartActivity start = Robolectric.buildActivity(StartActivity.class, end).setup().get();
        Host.idle();
        assertTrue(Host.screen(start).contains(s(R.string.dialog_init_app)));
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
        // array and the asserts below can read it.
        assertTrue(Host.waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null));
        assertEquals(MainNonActionBarActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void speakerSetupGuideKeepsTheLastYesStepWhenRotated() throws Exception {
        ActivityController<SpeakerConnectActivity> screen =
                Robolectric.buildActivity(SpeakerConnectActivity.class, hubEntry(4)).setup();
        for (int i = 0; i < 3; i++) {
            tap(screen.get(), R.id.speakersetup_button_next);
        }
        tap(screen.get(), R.id.speakersetupwps_yes);
        tap(screen.get(), R.id.speakersetup_button_next);
        // recreate() runs a configuration change. The guide has to come back on step B of screen 7
        // and still finish on Next.
        screen.recreate();
        SpeakerConnectActivity guide = screen.get();
        assertEquals(s(R.string.speaker_setup_screen7) + "|B", step(guide));
        tap(guide, R.id.speakersetup_button_next);
        assertTrue(guide.isFinishing());
        assertTrue(shadowOf(guide).getNextStartedActivity().getBooleanExtra("setup_data", false));
    }

    @Test
    public void troubleshootingWizardAsksShowsAndLinks() throws Exception {
        Intent intent = hubEntry(5);
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        Host.idle();
        assertTrue(Host.screen(wizard).contains(s(R.string.r2_wizard_control)));

        tap(wizard, R.id.wizard_whats_that_button);
        // "What's that" shows the learn page with the website link. Back returns to the control
        // question.
        assertTrue(Host.screen(wizard).contains(s(R.string.r2_wizard_learn)));
        tap(wizard, R.id.wizard_website_link);
        Intent link = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(s(R.string.wizard_http_link), link.getDataString());
        wizard.onBackPressed();
        Host.idle();
        assertTrue(Host.screen(wizard).contains(s(R.string.r2_wizard_control)));

        tap(wizard, R.id.wizard_yes_button);
        assertTrue(Host.screen(wizard).contains(s(R.string.r2_wizard_connect)));
        tap(wizard, R.id.wizard_back_button);
        String shown = Host.screen(wizard);
        // Yes shows the connect page, and the wizard's own back button puts the control page back
        // in its place.
        assertTrue(shown.contains(s(R.string.r2_wizard_control)) && !shown.contains(s(R.string.r2_wizard_connect)));
        tap(wizard, R.id.wizard_yes_button);
        tap(wizard, R.id.wizard_next_button);
        assertTrue(wizard.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        // Back on the first page finishes the wizard without starting anything.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    /** The wizard shows its connect screen, and only that one. */
    private static void showsConnect(WizardActivity wizard) {
        Host.idle();
        // wizard_frame must hold exactly one child, so a restore that adds a second page on top of
        // the first fails here.
        assertEquals(Host.screen(wizard), 1, ((ViewGroup) wizard.findViewById(R.id.wizard_frame)).getChildCount());
        assertTrue(Host.screen(wizard).contains(s(R.string.r2_wizard_connect)));
    }

    @Test
    public void troubleshootingWizardKeepsItsScreenWhenRotatedOrRestored() throws Exception {
        Intent intent = hubEntry(5);
        ActivityController<WizardActivity> screen = Robolectric.buildActivity(WizardActivity.class, intent).setup();
        Host.idle();
        tap(screen.get(), R.id.wizard_yes_button);
        screen.recreate();
        showsConnect(screen.get());

        // The process ends in the background; its saved state comes back through a parcel.
        Bundle saved = new Bundle();
        // The state is saved between pause and stop, and the activity is then destroyed. Writing
        // the bundle to a Parcel and reading it back, as after the process ends, checks that every
        // value the wizard saved survives parceling.
        screen.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // The position is reset to 0 so that createFromParcel reads from the start and not from
        // where the write ended.
        parcel.setDataPosition(0);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent)
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        parcel.recycle();
        showsConnect(wizard);
        tap(wizard, R.id.wizard_next_button);
        assertTrue(wizard.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
