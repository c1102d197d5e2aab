/*
 * Takes an email typed by the user, checks that it is non-empty and passes Utils.emailValidation,
 * then sends it to JSONParser.validateUser on a background thread behind a progress indicator. The
 * submit button runs the network check first; the keyboard action submits without it. A non-empty
 * reply is shown as success, and its OK stores signinDone, returns RESULT_OK to the caller and
 * opens StartActivity. A null or empty reply shows failure text, and its OK only closes the dialog
 * so the user can try again.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.json.JSONParser;
import com.teldebex.allplay.soundstage.utils.Utils;

public class SignInSubmitActivity extends Activity {
    private Button submit_button;
    private EditText emailEditText;
    private TextView infoText;
    private final int SETTINGS_CONSTANT = 1002;
    private final String TAG = "SignInSubmitActivity";

    private Typeface typeface;

    /**
     * Sets up the font, the keyboard submit and the button submit; the network check happens only
     * on a button click.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_signin_submit);
        Utils.checkIsTablet(this);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        submit_button = (Button) findViewById(R.id.submit_button);
        emailEditText = (EditText) findViewById(R.id.email_imageView);
        infoText = (TextView) findViewById(R.id.textView);
        infoText.setTypeface(typeface);
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done, or any key-down from the keyboard submits, a key-up never (Enter
                // comes here on both); unlike the button, this path skips the network check.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Returning true marks the action handled, so the keyboard does not act on it
                    // again.
                    validateUser();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs only when online; when offline, the settings dialog takes over.
                if (!checkNetworkState()) {
                    validateUser();
                }
            }
        });
    }

    /**
     * Looks up both networks on each call and returns true when offline with the dialog shown,
     * false when online.
     */
    private boolean checkNetworkState() {
        NetworkInfo mobile, mWifi;
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A Wi-Fi-only device (a tablet) has no mobile network info.
        if (!mWifi.isConnected() && (mobile == null || !mobile.isConnected())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View titleView = getLayoutInflater().inflate(R.layout.dialog_header, null);
            TextView headerTextView = (TextView) titleView.findViewById(R.id.headerTitle);
            headerTextView.setText(getString(R.string.dialog_no_wifi_title));
            builder.setCustomTitle(titleView);
            if (Utils.isAirplaneModeOn(SignInSubmitActivity.this)) {
                builder.setMessage(getString(R.string.airplanesettings_text));
            } else {
                builder.setMessage(getString(R.string.wifisettings_text));
            }
            // Picks airplane-mode settings or the general settings page by the current
            // airplane-mode state.
            builder.setNegativeButton(getString(R.string.menu_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (Utils.isAirplaneModeOn(SignInSubmitActivity.this))
                                startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), SETTINGS_CONSTANT);
                            else
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), SETTINGS_CONSTANT);
                        }
                    });
            builder.setPositiveButton(getString(R.string.palylist_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                            // Cancel closes this screen without a result, so SignInActivity stays
                            // open.
                            SignInSubmitActivity.this.finish();
                        }
                    });
            // The dialog cannot be dismissed by back or an outside tap.
            builder.setCancelable(false);
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Checks in order, an empty field and then a bad format, each with its own warning. Only a
     * passing email starts the progress indicator and the task.
     */
    private void validateUser() {
        if (emailEditText.getText().toString().equalsIgnoreCase("")) {
            Utils.buildAndShowAlertDialog(this, getResources().getString(R.string.warning_title), getResources().getString(R.string.warning_message));
        } else {
            if (!Utils.emailValidation(emailEditText.getText().toString())) {
                Utils.buildAndShowAlertDialog(this, getResources().getString(R.string.warning_title), getResources().getString(R.string.warning_errormessage));
            } else {
                // Paired with Utils.hideProgress in onPostExecute, which runs on both success and
                // failure.
                Utils.showProgress(this, null);
                SignInAsyncTask signInAsyncTask = new SignInAsyncTask();

                signInAsyncTask.execute();
            }
        }
    }

    /**
     * Sends the field's current text to validateUser off the main thread and turns the reply into
     * the response dialog.
     */
    class SignInAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser(SignInSubmitActivity.this);
            return jsonParser.validateUser(emailEditText.getText().toString());
        }

        protected void onPostExecute(String result) {
            // Hidden before the dialog is built, so the indicator never sits over the reply.
            Utils.hideProgress();
            // As in SignInActivity, any non-empty reply counts as success and is turned from HTML
            // into plain text.
            if (result != null && result.length() > 0) {
                showResponseDialog(Html.fromHtml(result).toString(), true);
            } else {
                showResponseDialog(getResources().getString(R.string.subscription_failed_text), false);
            }
        }
    }

    /**
     * Only logs; returning from settings does not check the network again or resubmit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "in onActivityResult" + resultCode + "  " + requestCode);
    }


    /**
     * Shows the reply in a non-cancelable dialog; only a success reply does anything beyond
     * closing it.
     */
    private void showResponseDialog(final String response, final boolean success) {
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
                        if (success) {
                            getSharedPreferences("prefFirstTime", 0).edit().putBoolean("signinDone", true).commit();
                            // Set before finish so SignInActivity receives RESULT_OK and closes
                            // itself as well.
                            setResult(RESULT_OK);
                            Intent intent = new Intent(SignInSubmitActivity.this, StartActivity.class);
                            // CLEAR_TOP brings StartActivity to the front and removes the
                            // activities above it if it is already in the stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

        builder.setCancelable(false);
        builder.show();
    }
}
