/*
 * Shows the sign-in choices: an email button that opens SignInSubmitActivity for a result, a
 * custom Facebook row that clicks the hidden LoginButton, and a button that opens a web page. A
 * network check runs at start and before the Facebook and web actions. It shows a blocking dialog
 * that sends the user to settings or closes the screen. After a Facebook login, a Graph "me"
 * request stores the email in userEmail, SignInAsyncTask sends it to JSONParser.validateUser on a
 * background thread, and showResponseDialog shows the reply. facebookLoginPending is shared by
 * onClick, the Facebook callbacks, onActivityResult and showResponseDialog, so the loading dialog
 * shows only while that login is running.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.json.JSONParser;
import com.teldebex.allplay.soundstage.utils.Logger;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity implements View.OnClickListener {
    private Button signin_button;
    private RelativeLayout facebook_button;
    private Button learnmore_button;
    private TextView fbLogintextview;
    /**
     * Refreshed by checkNetworkConnection on every network check; may be null on a device with no
     * mobile network.
     */
    private NetworkInfo mobile;
    private NetworkInfo mWifi;
    private ConnectivityManager connManager;
    private ProgressDialog dialog;
    /**
     * Shown by onActivityResult during a Facebook login, dismissed by showResponseDialog or
     * onDestroy.
     */
    private ProgressDialog loadingDialog;
    private Typeface typeFace;
    private SharedPreferences mSettings;
    private final String TAG = "SignInActivity";
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private static final String PERMISSION = "email";
    /**
     * Written by the Graph callback, then read by SignInAsyncTask, the OK button of the reply
     * dialog and gotoHomePage.
     */
    private String userEmail = "";

    /**
     * True only while a Facebook login started from facebook_button is in flight, until its
     * cancel, error or reply; onActivityResult uses it to show the loading dialog.
     */
    private boolean facebookLoginPending = false;
    /**
     * Request code for the settings screen; its result gets no handling of its own in
     * onActivityResult.
     */
    private final int SETTINGS_CONSTANT = 1002;
    /**
     * Request code for SignInSubmitActivity; a RESULT_OK with it closes this screen.
     */
    private final int SIGNINSUBMIT_CONSTANT = 1001;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Utils.checkIsTablet(this);
        // The manager must exist before registerCallback, and onActivityResult forwards every
        // result to it so these callbacks fire.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_signin);
        loginButton = (LoginButton) findViewById(R.id.login_button);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("login success");
                // The Graph reply reaches onCompleted after the request is sent asynchronously
                // below; fields are limited to id and email by the parameters.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.i("LoginActivity", response.toString());

                        try {
                            // If the request failed (no object) or the response has no email,
                            // userEmail keeps its previous value (empty at first) and the validation
                            // still runs.
                            if (object != null)
                                userEmail =object.getString("email");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An AsyncTask runs only once per instance, so each reply gets a new task.
                        SignInAsyncTask async = new SignInAsyncTask();

                        async.execute();
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                System.out.println("login cancel");
                // No login is in flight any more, so its result shows no loading dialog.
                facebookLoginPending = false;
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("login error");
                facebookLoginPending = false;
            }
        });
        learnmore_button = (Button) findViewById(R.id.learnmore_button);
        signin_button = (Button) findViewById(R.id.signin_button);
        facebook_button = (RelativeLayout) findViewById(R.id.facebook_button);
        fbLogintextview = (TextView) findViewById(R.id.fbLogintextview);

        typeFace = Typeface.createFromAsset(getAssets(), "fonts/Antenna-Bold.otf");
        fbLogintextview.setTypeface(typeFace);

        learnmore_button.setText(getResources().getString(R.string.learnmore));
        signin_button.setText(getResources().getString(R.string.signin));

        learnmore_button.setOnClickListener(this);
        signin_button.setOnClickListener(this);
        facebook_button.setOnClickListener(this);
        mSettings = getSharedPreferences("prefFirstTime", 0);
        connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checked at start so an offline user sees the settings dialog at once.
        checkNetworkState();
    }

    /**
     * Looks up both networks again on each call so the check reflects the current state, not the
     * state at creation.
     */
    private void checkNetworkConnection() {
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns true when neither Wi-Fi nor mobile is connected and the dialog is shown, false when
     * online; callers go on only on false.
     */
    private boolean checkNetworkState() {

        checkNetworkConnection();
        // A Wi-Fi-only device (a tablet) has no mobile network info.
        if (!mWifi.isConnected() && (mobile == null || !mobile.isConnected())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View titleView = getLayoutInflater().inflate(R.layout.dialog_header, null);
            TextView headerTextView = (TextView) titleView.findViewById(R.id.headerTitle);
            headerTextView.setText(getString(R.string.dialog_no_wifi_title));
            builder.setCustomTitle(titleView);
            if (Utils.isAirplaneModeOn(SignInActivity.this))
                builder.setMessage(getString(R.string.airplanesettings_text));
            else
                builder.setMessage(getString(R.string.wifisettings_text));
            // Opens airplane-mode settings when airplane mode is on, otherwise the general
            // settings page, both under SETTINGS_CONSTANT.
            builder.setNegativeButton(getString(R.string.menu_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            if (Utils.isAirplaneModeOn(SignInActivity.this))
                                startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), SETTINGS_CONSTANT);
                            else
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), SETTINGS_CONSTANT);
                        }
                    });
            // Cancel closes this screen, since nothing here works offline.
            builder.setPositiveButton(getString(R.string.palylist_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                            finish();
                        }
                    });

            // Not cancelable, so the user must pick settings or cancel.
            builder.setCancelable(false);
            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin_button:
                // Cleared so the email screen's result does not open the loading dialog.
                facebookLoginPending = false;
                Intent intent = new Intent(SignInActivity.this, SignInSubmitActivity.class);

                startActivityForResult(intent, SIGNINSUBMIT_CONSTANT);

                break;
            case R.id.facebook_button:
                if (!checkNetworkState()) {
                    // Set before the click, so that when the Facebook result comes back through
                    // onActivityResult the loading dialog shows while the Graph request and
                    // validation run.
                    facebookLoginPending = true;
                    // Starts the SDK login through the hidden LoginButton; its result comes back
                    // through onActivityResult to callbackManager.
                    loginButton.performClick();
                }
                break;

            case R.id.learnmore_button:
                if (!checkNetworkState()) {
                    // Opens the web address from resources in whatever app handles ACTION_VIEW.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.learnmore_url)));
                    startActivity(intent1);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "OnResume");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "in onActivityResult" + resultCode + "  " + requestCode);
        // Forwarded first, so onSuccess, onCancel or onError runs before the checks below. For a
        // cancel, onCancel clears facebookLoginPending here, and no loading dialog follows.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // The email screen sets RESULT_OK only after a successful reply, and this screen then
        // closes too.
        if (requestCode == SIGNINSUBMIT_CONSTANT && resultCode == RESULT_OK)
            finish();
        else if (facebookLoginPending) {
            if (dialog != null)
                dialog.dismiss();
            loadingDialog = ProgressDialog.show(this, "", "Loading...");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so no dialog window outlives the activity.
        if (dialog != null)
            dialog.dismiss();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Runs validation for the Facebook email off the main thread; userEmail is read when
     * doInBackground starts.
     */
    class SignInAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(SignInActivity.this);
            return jsonParser.validateUser(userEmail);
        }

        protected void onPostExecute(String result) {
            try {
                // Any non-empty reply counts as success; it may hold HTML, so it is turned into
                // plain text for the dialog. A null or empty reply shows the failure text.
                if (result != null && result.length() > 0) {
                    showResponseDialog(Html.fromHtml(result).toString(), true);
                } else {
                    showResponseDialog(getResources().getString(R.string.subscription_failed_text), false);
                }
            } catch (Exception ex) {
                // Any exception while building the dialog is only printed, so the loading dialog
                // may stay up.
                ex.printStackTrace();
            }
        }
    }

    /**
     * OK opens the home page only after a success reply for a Facebook email.
     */
    private void showResponseDialog(final String response, final boolean success) {

        // Builds a non-cancelable info dialog with the shared header layout and one OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View titleView = getLayoutInflater().inflate(R.layout.dialog_header, null);
        TextView headerText = (TextView) titleView.findViewById(R.id.headerTitle);
        headerText.setText(getResources().getString(R.string.info_text));

        builder.setCustomTitle(titleView);
        builder.setMessage(response);

        builder.setNegativeButton(getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                        // Also requires a non-empty userEmail, so a reply for an empty email never
                        // reaches the home page.
                        if (success && userEmail != null && userEmail.length() > 0)
                            gotoHomePage();
                    }
                });

        builder.setCancelable(false);
        // Dismisses the loading dialog from onActivityResult before showing the reply; the login
        // is over, so a later result (e.g. from the settings screen) shows it no more.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        facebookLoginPending = false;
        builder.show();
    }

    /**
     * Stores signinDone as true and the Facebook email under facebooksigninDone in prefFirstTime,
     * each committed synchronously, then opens StartActivity with CLEAR_TOP and closes this
     * screen.
     */
    private void gotoHomePage() {
        (getSharedPreferences("prefFirstTime", 0)).edit().putBoolean("signinDone", true).commit();
        (getSharedPreferences("prefFirstTime", 0)).edit().putString("facebooksigninDone", userEmail).commit();
        Intent intent = new Intent(SignInActivity.this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
