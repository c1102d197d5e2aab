/*
 * Drives the app's start screen under Robolectric through its first-launch and signed-in paths and
 * checks which screen it starts next, plus the tutorials' own entry point. setUp starts Host
 * before each test, and tearDown destroys every recorded activity controller before Host.stop, so
 * screens from one test don't carry into the next. Sign-in state is written straight into the
 * "prefFirstTime" preferences instead of being clicked through. Started screens are taken from the
 * application shadow's queue by next(), which polls through Host.waitFor. Dialogs are found by
 * fragment tag ("noWifiDialog", "errorDialog"), or, for the connecting dialog, by the preloader
 * view it contains.
 */
package com.teldebex.allplay.soundstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.activity.SignInActivity;
import com.teldebex.allplay.soundstage.activity.StartActivity;
import com.teldebex.allplay.soundstage.activity.TermsOfServiceDialogActivity;
import com.teldebex.allplay.soundstage.activity.TutorialsActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.fragment.CustomDialogFragment;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.manager.WebServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: the launcher's terms, connecting, speaker list, main screen, errors, Wi-Fi; the tutorials. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Every controller the tests build, in build order; tests index into it (mScreens.get(0),
     * get(1)), so the order of launch() calls matters.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : mScreens) {
            // A test may already have stopped or destroyed a screen, and a second transition then
            // throws; the catch lets the remaining screens and Host.stop still run.
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        Host.stop();
    }

    @Test
    public void firstLaunch_showsTerms_viewTermsAndAccept() throws Exception {
        // No preferences have been set yet, so this launch stays on the terms text instead of
        // starting another screen.
        StartActivity start = launch();
        assertTrue(Host.screen(start).contains(text(R.string.termsTextOne)));

        start.findViewById(R.id.view_terms_button).performClick();
        Intent terms = next();
        assertEquals(TermsOfServiceDialogActivity.class.getName(), terms.getComponent().getClassName());
        // Robolectric only records a started intent, so the terms screen is built from it here by
        // hand.
        TermsOfServiceDialogActivity tos = Robolectric.buildActivity(TermsOfServiceDialogActivity.class, terms).setup().get();
        assertEquals("file:///android_asset/allplayeula.html", shadowOf((WebView) tos.findViewById(R.id.tos_text)).getLastLoadedUrl());
        assertNotNull(tos.getAssets().open("allplayeula.html"));
        assertTrue(Host.screen(tos).contains(text(R.string.tos_title)));
        tos.findViewById(R.id.webview_ok).performClick();
        assertTrue(tos.isFinishing());

        // Accepting the terms both starts sign-in and finishes the start screen.
        start.findViewById(R.id.accept_button).performClick();
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // The terms stay accepted: the next launch goes straight to sign-in.
        StartActivity again = launch();
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signedIn_connectsLoadsTheAppAndOpensTheSpeakerList() throws Exception {
        // With both flags set, launch() skips terms and sign-in and goes to connecting.
        signIn();
        AllPlayApplication app = (AllPlayApplication) Host.app();
        StartActivity start = launch();
        // Straight after launch the connecting dialog is up and the app is not yet initialised;
        // the idle-then-runServices steps below let loading finish.
        assertTrue(connecting().isShowing());
        assertTrue(Host.screen(start).contains(text(R.string.dialog_init_app)));
        assertFalse(app.isInit());

        Host.idleFor(3000);
        Host.runServices();
        Intent list = next();
        assertEquals(SelectDeviceActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(app.isInit());
        assertTrue(PlayToManager.getInstance().isStarted());
        assertNull(start.getSupportFragmentManager().findFragmentByTag("noWifiDialog"));

        SelectDeviceActivity devices = Robolectric.buildActivity(SelectDeviceActivity.class, list).setup().get();
        // The speaker names come from the speaker data, not from this test, and they show only
        // after discovery, hence the polling.
        Host.waitFor(() -> Host.screen(devices).contains("Kitchen"));
        assertTrue(Host.screen(devices).contains("Living Room"));

        // A later load finds the app loaded and keeps its web server.
        WebServerManager server = WebServerManager.getInstance();
        assertEquals(3, Host.load());
        assertSame(server, WebServerManager.getInstance());
    }

    @Test
    public void signedIn_withACurrentZone_opensTheMainScreen() throws Exception {
        signIn();
        assertEquals(3, Host.load());
        PlayToManager manager = PlayToManager.getInstance();
        // Picks the first zone found as current, then idles so the change has landed before the
        // start screen reads it.
        Host.waitFor(() -> !manager.getAvailableZones().isEmpty());
        manager.setCurrentZone(manager.getAvailableZones().get(0), false);
        Host.idle();

        StartActivity start = launch();
        Host.idleFor(3000);
        Host.runServices();
        assertEquals(MainNonActionBarActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void failingLoad_showsTheErrorDialog_andRetryLoadsAgain() throws Exception {
        signIn();
        // The property must already be set: Integer.getInteger returns null otherwise, and
        // unboxing null into int throws.
        int port = Integer.getInteger(WebServerManager.PORT_PROPERTY);
        StartActivity start;
        // Another program holds the web server's port: the load fails.
        try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            start = launch();
            Host.idleFor(3000);
            Host.runServices();
            // waitFor's result is asserted so a timeout fails here; leaving the try block then
            // closes the socket and frees the port for the retry.
            assertTrue(Host.waitFor(() -> errorDialog(start) != null));
        }
        assertFalse(((AllPlayApplication) Host.app()).isInit());
        CustomDialogFragment error = errorDialog(start);
        assertEquals(text(R.string.error_connection_internet), error.getMessage());

        // Retry is the dialog's neutral button.
        Button retry = ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(text(R.string.base_dialog_retry), retry.getText().toString());
        retry.performClick();
        Host.idle();
        Host.runServices();
        assertEquals(SelectDeviceActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(((AllPlayApplication) Host.app()).isInit());
    }

    @Test
    public void noWifi_showsItsDialogOnTheRegisteredScreen_untilWifiIsBack() throws Exception {
        signIn();
        StartActivity start = launch();
        Host.idleFor(3000);
        // Wi-Fi off while the phone has mobile data: only Wi-Fi counts.
        Host.wifi(false);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is made the active one, so the phone still has a connection, just not
        // Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        Host.runServices();
        assertTrue(Host.waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("noWifiDialog") != null));
        CustomDialogFragment noWifi = (CustomDialogFragment) start.getSupportFragmentManager().findFragmentByTag("noWifiDialog");
        assertEquals(text(R.string.dialog_no_wifi_message), noWifi.getMessage());
        // The no-Wi-Fi dialog replaces the connecting dialog instead of stacking over it.
        assertFalse(connecting().isShowing());
        // Speakers found meanwhile do not open the list while there is no Wi-Fi.
        Host.waitFor(() -> !PlayToManager.getInstance().getAvailableZones().isEmpty());
        Host.idle();
        // A null here means no screen start was queued, even though zones are now available.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // No idle is needed: turning Wi-Fi back on removes the dialog and shows the connecting
        // dialog again right away.
        Host.wifi(true);
        assertNull(start.getSupportFragmentManager().findFragmentByTag("noWifiDialog"));
        assertTrue(connecting().isShowing());
    }

    @Test
    public void termsViewedOnFirstLaunch_leavingTheAppLaterPutsTheSpeakersInStandby() throws Exception {
        StartActivity first = launch();
        ActivityController<?> firstScreen = mScreens.get(0);
        first.findViewById(R.id.view_terms_button).performClick();
        Intent terms = next();
        // The terms dialog covers the start screen, which pauses without stopping.
        firstScreen.pause();
        ActivityController<TermsOfServiceDialogActivity> tos = Robolectric.buildActivity(TermsOfServiceDialogActivity.class, terms).setup();
        tos.get().findViewById(R.id.webview_ok).performClick();
        // The terms screen pauses before the start screen resumes, and stops only afterwards, as
        // Android orders a covering activity's exit.
        tos.pause();
        firstScreen.resume();
        tos.stop().destroy();
        first.findViewById(R.id.accept_button).performClick();
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        // This screen stays in mScreens; the catch in tearDown absorbs its second destroy.
        firstScreen.pause().stop().destroy();

        // Signed in, the next launch loads the app and opens the speaker list; then the user leaves.
        signIn();
        launch();
        // The second launch's controller is index 1, after the first launch's at 0.
        ActivityController<?> start = mScreens.get(1);
        Host.idleFor(3000);
        Host.runServices();
        Intent list = next();
        // The old screen pauses before the list is set up and stops only after, so one screen is
        // always in the foreground; standby is still off while the list is resumed.
        start.pause();
        ActivityController<SelectDeviceActivity> devices = Robolectric.buildActivity(SelectDeviceActivity.class, list).setup();
        mScreens.add(devices);
        start.stop();
        assertFalse(PlayToManager.getInstance().isStandby());
        devices.pause().stop();
        assertTrue(PlayToManager.getInstance().isStandby());
    }

    @Test
    public void signedIn_leftWithinThreeSeconds_opensNothingUntilBackOnIt() throws Exception {
        signIn();
        launch();
        ActivityController<?> screen = mScreens.get(0);
        // The screen is left before the 3-second idle that would normally open the list.
        screen.pause().stop();
        Host.idleFor(3000);
        Host.runServices();
        PlayToManager manager = PlayToManager.getInstance();
        assertTrue(Host.waitFor(() -> manager.getAvailableZones().size() == 3));
        // A further second of idling shows that no screen start was only delayed.
        Host.idleFor(1000);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // Back on the start screen, the speakers found open the list.
        screen.restart().resume();
        assertEquals(SelectDeviceActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void setupFlow_leftWhileConnecting_loadsNoMore() throws Exception {
        signIn();
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class,
                new Intent(Host.app(), StartActivity.class).putExtra("setup_data", true)).setup();
        mScreens.add(screen);
        // The setup flow loads the app again every second while it connects.
        assertTrue(Host.waitFor(() -> {
            Host.idleFor(10);
            return shadowOf(Host.app()).getNextStartedService() != null;
        }));
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Each getNextStartedService call removes one entry, so this loop drains the starts queued
        // before leaving.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // started before it was left
        }
        // Real time of 2.5 seconds covers more than two one-second periods; any load still
        // scheduled would queue a new service start here.
        Thread.sleep(2500);
        Host.idleFor(10);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void tutorials_ownEntry_flipPagesAndEndAtSignIn() throws Exception {
        Intent entry = null;
        // Among the package's MAIN entries, takes TutorialsActivity only if it is exported; with
        // several matches the last one wins.
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).setPackage(Host.app().getPackageName()), 0)) {
            if (info.activityInfo.name.equals(TutorialsActivity.class.getName()) && info.activityInfo.exported) {
                entry = new Intent(Intent.ACTION_MAIN).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull("TutorialsActivity has its own MAIN entry", entry);
        ActivityController<TutorialsActivity> screen = Robolectric.buildActivity(TutorialsActivity.class, entry).setup();
        mScreens.add(screen);
        TutorialsActivity tutorials = screen.get();
        Button prev = tutorials.findViewById(R.id.prev_button);
        Button nextButton = tutorials.findViewById(R.id.next_button);
        // Pages are read as the number in their first TextView; page 1 has Prev disabled.
        assertEquals("1", page(tutorials));
        assertFalse(prev.isEnabled());

        nextButton.performClick();
        assertEquals("2", page(tutorials));
        assertTrue(prev.isEnabled());
        prev.performClick();
        assertEquals("1", page(tutorials));
        // A swipe from x=300 to x=60 moves forward and the reverse moves back.
        swipe(tutorials, 300, 60);
        assertEquals("2", page(tutorials));
        swipe(tutorials, 60, 300);
        assertEquals("1", page(tutorials));

        // Nine clicks from page 1 reach page 10, where Next reads as done and a forward swipe no
        // longer moves.
        for (int i = 1; i < 10; i++) {
            nextButton.performClick();
        }
        assertEquals("10", page(tutorials));
        assertEquals(text(R.string.tutorials_done), nextButton.getText().toString());
        swipe(tutorials, 300, 60);
        assertEquals("10", page(tutorials));

        // On the last page Next starts sign-in and finishes the screen without flipping past page
        // 10.
        nextButton.performClick();
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(tutorials.isFinishing());
        assertEquals("10", page(tutorials));
    }

    /**
     * Builds StartActivity from the manifest's launch intent, records its controller for tearDown,
     * and idles so work posted during setup runs before the caller looks.
     */
    private StartActivity launch() {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        mScreens.add(screen);
        Host.idle();
        return screen.get();
    }

    private static void signIn() {
        // commit writes synchronously, so the very next launch reads both flags.
        Host.app().getSharedPreferences("prefFirstTime", 0).edit()
                .putBoolean("eulaAccepted", true).putBoolean("signinDone", true).commit();
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    /** The next screen the app started, waiting for it. */
    private static Intent next() throws Exception {
        // The one-element array lets the lambda keep what it polled; each getNextStartedActivity
        // call removes the intent it returns.
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowOf(Host.app()).getNextStartedActivity()) != null);
        // waitFor's result is not checked here; this assertion reports the timeout instead.
        assertNotNull("a screen was started", started[0]);
        return started[0];
    }

    /** StartActivity's connecting dialog, the one holding the preloader. */
    private static Dialog connecting() {
        // Throws AssertionError instead of returning null when no shown dialog holds the
        // preloader, so callers can call isShowing directly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.preloaderID) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no connecting dialog");
    }

    private static CustomDialogFragment errorDialog(StartActivity start) {
        return (CustomDialogFragment) start.getSupportFragmentManager().findFragmentByTag("errorDialog");
    }

    /**
     * The text of the first TextView inside the flipper's displayed child, or null if it has none.
     */
    private static String page(TutorialsActivity tutorials) {
        ViewFlipper flipper = tutorials.findViewById(R.id.view_flipper);
        ViewGroup child = (ViewGroup) flipper.getChildAt(flipper.getDisplayedChild());
        for (int i = 0; i < child.getChildCount(); i++) {
            if (child.getChildAt(i) instanceof TextView) {
                return ((TextView) child.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Sends only a DOWN at fromX and an UP at toX 50 ms later, both at y=100, with no MOVE events
     * between.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
