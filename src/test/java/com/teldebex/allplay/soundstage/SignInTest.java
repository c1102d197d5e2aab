/*
 * Robolectric tests that drive sign-in from the launcher through StartActivity, SignInActivity and
 * SignInSubmitActivity, with e-mail and Facebook sign-up checked against a SignUpServer started
 * for each test. Every screen is built through build(), which records its controller in mScreens
 * so tearDown can take each through pause, stop and destroy before stopping Host and the server.
 * Results are read in three ways: the latest alert dialog through message(), closed with ok(); the
 * "prefFirstTime" preferences; and the intents queued on the application or the activity.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.facebook.GraphRequest;
import com.facebook.login.widget.LoginButton;
import com.teldebex.allplay.soundstage.activity.SignInActivity;
import com.teldebex.allplay.soundstage.activity.SignInSubmitActivity;
import com.teldebex.allplay.soundstage.activity.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import signup.SignUpServer;

/** Issue 4: sign-in from the launcher, by e-mail and through Facebook, against the sign-up stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Holds the controller of each activity made by build(), in build order, for tearDown. JUnit
     * creates a new test instance per test, so the list starts empty every time.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private SignUpServer mServer;

    @Before
    public void setUp() throws Exception {
        // The tests compare getSubscribers() against an empty list, which relies on this server
        // being started afresh for each test.
        mServer = SignUpServer.start();
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        // The Facebook tests set these properties to choose the logged-in account and to make the
        // profile request fail. Clearing them here keeps a test that stops early on a failed
        // assert from changing the tests after it.
        System.clearProperty(LoginButton.ACCOUNT_PROPERTY);
        System.clearProperty(GraphRequest.ERROR_PROPERTY);
        for (ActivityController<?> screen : mScreens) {
            // A screen the test already finished or moved through its lifecycle may throw on a
            // second pass. Catching that lets teardown go on to the remaining screens and to
            // stopping Host and the server.
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        Host.stop();
        mServer.stop();
    }

    @Test
    public void email_warnsOnEmptyAndMalformed_signsUp_andKnowsTheAddressAgain() throws Exception {
        SignInActivity signIn = signInScreen();
        ShadowActivity.IntentForResult form = openForm(signIn);
        SignInSubmitActivity submit = build(SignInSubmitActivity.class, form.intent);

        // An empty address gives the warning_message text and a malformed one gives
        // warning_errormessage. The empty subscriber list shows that neither reached the server.
        submit(submit, "");
        assertEquals(text(R.string.warning_message), message());
        submit(submit, "ann@example");
        assertEquals(text(R.string.warning_errormessage), message());
        assertEquals(Collections.emptyList(), mServer.getSubscribers());

        submit(submit, "ann@example.com");
        // The sign-up answer arrives after the click returns, so the test polls for the dialog
        // text instead of reading it at once.
        assertTrue(Host.waitFor(() -> "Thank you! ann@example.com is now signed up.".equals(message())));
        ok();
        assertTrue(prefs().getBoolean("signinDone", false));
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        assertTrue(submit.isFinishing());
        Intent back = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        // SignInActivity sees the form's result only when the test feeds it back by hand. With
        // RESULT_OK it finishes as well.
        shadowOf(signIn).receiveResult(form.intent, Activity.RESULT_OK, null);
        assertTrue(signIn.isFinishing());
        // Back at the start, signed in: it connects.
        StartActivity start = build(StartActivity.class, back);
        assertTrue(Host.screen(start).contains(text(R.string.dialog_init_app)));

        // A second pass through a new sign-in screen. The mixed-case address is reported as
        // already signed up, and the server still holds one lowercase entry, so the addresses are
        // matched without regard to case.
        SignInSubmitActivity again = build(SignInSubmitActivity.class, openForm(build(SignInActivity.class, null)).intent);
        submit(again, "Ann@Example.com");
        assertTrue(Host.waitFor(() -> "Ann@Example.com is already signed up.".equals(message())));
        assertEquals(Arrays.asList("ann@example.com"), mServer.getSubscribers());
    }

    @Test
    public void email_enterOnAKeyboardAndTheSoftKeyboardsDoneEachSignUpOnce() throws Exception {
        // Each keyboard path must submit exactly once. If both the ENTER down event and the up
        // event submitted, the second answer would be "already signed up" and the assert on the
        // latest dialog would fail.
        SignInSubmitActivity submit = build(SignInSubmitActivity.class, openForm(signInScreen()).intent);
        EditText field = submit.findViewById(R.id.email_imageView);
        field.setText("ann@example.com");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("Thank you! ann@example.com is now signed up.", answerToAllSubmits());
        ok();

        field.setText("bob@example.com");
        // IME_ACTION_DONE goes through the editor-action path rather than the key-event path. It
        // gets a new address so that its answer is a fresh sign-up.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Thank you! bob@example.com is now signed up.", answerToAllSubmits());
    }

    @Test
    public void email_serverDown_showsTheFailure_andStaysSignedOut() throws Exception {
        // The port is read before the server stops, so the proxy can point at the address that is
        // now closed.
        int port = mServer.getPort();
        mServer.stop();
        // The sign-up host still routes to the server's old address, where nobody answers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        SignInSubmitActivity submit = build(SignInSubmitActivity.class, openForm(signInScreen()).intent);
        submit(submit, "ann@example.com");
        assertTrue(Host.waitFor(() -> text(R.string.subscription_failed_text).equals(message())));
        ok();
        // After a failure the form stays open, signinDone stays unset and no screen is started.
        assertFalse(submit.isFinishing());
        assertFalse(prefs().getBoolean("signinDone", false));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void email_anAddressWithAPlusSignsUpAsTyped() throws Exception {
        // The plus sign has to survive validation and the request, and the server's list holds the
        // address exactly as it was typed.
        SignInSubmitActivity submit = build(SignInSubmitActivity.class, openForm(signInScreen()).intent);
        submit(submit, "ann+music@example.com");
        assertEquals("Thank you! ann+music@example.com is now signed up.", answerToAllSubmits());
        assertEquals(Arrays.asList("ann+music@example.com"), mServer.getSubscribers());
    }

    @Test
    public void wifiOnlyTablet_withWifiOff_asksForWifiOnSubmitAndOnTheSignInScreen() throws Exception {
        // The form is built while the network is still up, so only the submit sees the offline
        // state.
        SignInSubmitActivity submit = build(SignInSubmitActivity.class, openForm(signInScreen()).intent);
        wifiOnlyTabletOffline();
        submit(submit, "ann@example.com");
        assertEquals(text(R.string.wifisettings_text), message());
        // The positive button of the Wi-Fi dialog closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(submit.isFinishing());

        // A new sign-in screen built while still offline puts up the same Wi-Fi dialog by itself.
        // Nothing was subscribed along the way.
        build(SignInActivity.class, null);
        assertEquals(text(R.string.wifisettings_text), message());
        assertEquals(Collections.emptyList(), mServer.getSubscribers());
    }

    @Test
    public void facebook_cancelledLogin_leavesNoLoadingDialog() throws Exception {
        SignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.facebook_button).performClick();
        Host.idle();
        // The result of Facebook's login screen, under its request code.
        signIn.onActivityResult(0xface, Activity.RESULT_CANCELED, null);
        // Cancelling must not leave behind the "Loading..." dialog that the click may have shown.
        assertFalse(Host.screen(signIn).contains("Loading..."));
    }

    @Test
    public void facebook_failedProfileRequestOrSignUp_showsTheFailure_andStaysSignedOut() throws Exception {
        SignInActivity signIn = signInScreen();
        // ACCOUNT_PROPERTY supplies the Facebook account and ERROR_PROPERTY makes the profile
        // request fail with that message. Either way, the failure dialog appears.
        System.setProperty(LoginButton.ACCOUNT_PROPERTY, "bob@example.com");
        System.setProperty(GraphRequest.ERROR_PROPERTY, "No connection");
        signIn.findViewById(R.id.facebook_button).performClick();
        assertTrue(Host.waitFor(() -> text(R.string.subscription_failed_text).equals(message())));
        ok();
        // The second failure comes from the sign-up request itself. The profile error is cleared,
        // and the server is stopped behind the proxy, as in the e-mail test.
        System.clearProperty(GraphRequest.ERROR_PROPERTY);

        int port = mServer.getPort();
        mServer.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        signIn.findViewById(R.id.facebook_button).performClick();
        assertTrue(Host.waitFor(() -> text(R.string.subscription_failed_text).equals(message())));
        ok();
        assertFalse(signIn.isFinishing());
        assertFalse(prefs().getBoolean("signinDone", false));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // Offline, Facebook asks for Wi-Fi; back from the settings nothing is loading.
        wifiOnlyTabletOffline();
        signIn.findViewById(R.id.facebook_button).performClick();
        assertEquals(text(R.string.wifisettings_text), message());
        ok(); // its Settings button
        // The Wi-Fi settings screen was started for result. Feeding back RESULT_CANCELED must
        // leave no loading dialog.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(Host.screen(signIn).contains("Loading..."));
    }

    @Test
    public void facebook_staysWithoutAnAccount_andSignsUpTheAccountsEmail() throws Exception {
        SignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.facebook_button).performClick();
        // With no account property set, login gives no account. After idling, nothing has been
        // finished, started or subscribed.
        Host.idleFor(1000);
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Collections.emptyList(), mServer.getSubscribers());

        System.setProperty(LoginButton.ACCOUNT_PROPERTY, "bob@example.com");
        signIn.findViewById(R.id.facebook_button).performClick();
        assertTrue(Host.waitFor(() -> "Thank you! bob@example.com is now signed up.".equals(message())));
        ok();
        assertTrue(prefs().getBoolean("signinDone", false));
        // Facebook sign-up also stores the account's address under facebooksigninDone, besides
        // setting signinDone.
        assertEquals("bob@example.com", prefs().getString("facebooksigninDone", null));
        assertEquals(StartActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void learnMore_opensTheLearnMorePage() throws Exception {
        SignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.learnmore_button).performClick();
        Intent page = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(text(R.string.learnmore_url)), page.getData());
    }

    /** Wi-Fi off on a device without mobile network (its network info is null), as on a Wi-Fi-only tablet. */
    private static void wifiOnlyTabletOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A null entry for TYPE_MOBILE is the case under test: the app's network check has to cope
        // when the mobile network info is missing.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** From the launcher: the terms, Accept, the sign-in screen. */
    private SignInActivity signInScreen() {
        // The package's launch intent starts StartActivity the way the home screen would.
        // Accepting the terms starts SignInActivity, whose intent is taken from the application's
        // queue of started activities.
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        StartActivity start = build(StartActivity.class, launcher);
        start.findViewById(R.id.accept_button).performClick();
        return build(SignInActivity.class, shadowOf(Host.app()).getNextStartedActivity());
    }

    private static ShadowActivity.IntentForResult openForm(SignInActivity signIn) {
        signIn.findViewById(R.id.signin_button).performClick();
        // The form is started for result, and the tests later hand that same intent to
        // receiveResult.
        ShadowActivity.IntentForResult form = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(SignInSubmitActivity.class.getName(), form.intent.getComponent().getClassName());
        // This drains the application's next started activity after the form's start. Later checks
        // of that queue expect StartActivity or nothing, so an entry left here would make them
        // fail.
        shadowOf(Host.app()).getNextStartedActivity();
        return form;
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and the steps in between. The controller is kept so
        // that tearDown can end the screen.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        Host.idle();
        return screen.get();
    }

    private static void submit(SignInSubmitActivity submit, String address) {
        ((EditText) submit.findViewById(R.id.email_imageView)).setText(address);
        submit.findViewById(R.id.submit_button).performClick();
        // Host.idle() is called before the caller reads message(), so that dialogs shown right
        // after the click, such as the validation warnings, are already up.
        Host.idle();
    }

    /** The dialog on top once every submit so far has had its answer (the submits run one after another). */
    private static String answerToAllSubmits() throws Exception {
        // A task queued on AsyncTask.SERIAL_EXECUTOR runs only after every task queued before it,
        // so awaiting this latch waits for all earlier submits. The 10-second limit turns a hang
        // into a failed assert, and the idle afterwards lets their dialogs show.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Host.idle();
        return message();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is dismissed, which lets waitFor
        // keep polling. The text is trimmed so that exact string comparisons hold.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage()).trim();
    }

    private static void ok() {
        // Clicks the negative button of the latest dialog and then idles, so that what the click
        // triggers is done before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests read signinDone and facebooksigninDone from this file,
        // and one test writes them.
        return Host.app().getSharedPreferences("prefFirstTime", 0);
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }
}
