/*
 * Decides the first screen of the app and then waits until a player is available. If the stored
 * terms flag is false, a terms layout with accept and view buttons is shown; accepting stores the
 * flag and moves to sign-in, as does an accepted but not yet signed-in state. Otherwise a
 * connecting indicator runs and mStartupRunnable is posted once after 3 s, or every second when
 * the intent carries setup_data; it asks ApplicationService to load the application and registers
 * for player-list callbacks. checkApplicationState then opens the main screen when a zone is
 * selected, opens device selection when players exist, or starts a one-shot WaitForPlayerTimer.
 * The flags mEULAAccepted, preloaderFlag and mFoundPlayer are shared by the lifecycle methods, the
 * timers and the callbacks.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.service.ApplicationService;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Start screen: handles the terms of service, sign-in and waiting for players.
 */
public class StartActivity extends BaseActivity implements PlayToManager.OnPlayersListChangedListener, View.OnClickListener {

    protected static final String APPLICATION_USER_LIST_DIALOG_TAG = "applicationUserListDialog";
    protected static final String APPLICATION_LOGIN_DIALOG_TAG = "applicationLoginDialog";
    protected static final String APPLICATION_INIT_DIALOG_TAG = "applicationInitDialog";
    protected static final String APPLICATION_LOGIN_SETTING_DIALOG_TAG = "applicationLoginSettingDialog";

	private static final String TAG = "StartActivity";

    /**
     * Makes showDevices start SelectDeviceActivity only once; onRestart sets it back to false
     * after a main reset or when the intent carries DEVICE_ONBOARDED.
     */
    private Boolean mStartedDeviceSelectionActivity = false;
    /**
     * Makes startMainActivity launch the main screen only once; onRestart resets it under the same
     * conditions as the device-selection guard.
     */
    private Boolean mStartedMainActivity = false;

	/*****************************************
	 * Private variables
	 *****************************************/

    private Dialog mDialogConnecting;
    /**
     * Non-null only while a wait for players is pending. initialize skips the state check while it
     * is set, and the zone callbacks only cut the wait short while it is set;
     * stopWaitingForPlayers cancels it and sets it to null.
     */
    private Timer mWaitForPlayerTimer;
    /**
     * Read from the "firstTime" preference, defaulting to true. It picks the 10 s or 5 s wait, and
     * only when it is true do zone changes end the wait early.
     */
    private boolean mIsFirstTime;
	/**
	 * Both timeouts are in milliseconds and are passed straight to Timer.schedule.
	 */
	private final int mWaitForPlayerTimeout = 10000; //10 seconds
	private final int mWaitForLastPlayerTimeout = 5000; //5 seconds
	/**
	 * Created while the activity is constructed on the main thread, so ApplicationReceiver results
	 * are delivered there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * True between onResume and onPause or onStop. mStartupRunnable and onZoneSelected check it,
	 * and the receiver checks it before adding the connection listener.
	 */
	private boolean mIsVisible;
    /**
     * Loaded from the "eulaAccepted" preference in handleToS and set by accept.
     */
    private boolean mEULAAccepted = false;

    /**
     * Recomputed as "available zones list is not empty" by staticStartup and by each player-list
     * callback.
     */
    private boolean mFoundPlayer = false;
    /**
     * Index of the next frame in preloaders. CustomPreloader wraps it to 0 when it reaches 8.
     */
    int preloaderCount = 0;
    /**
     * Loop condition of the preloader thread. showConnectingDialog and setupConnectingDialog set
     * it to true; hideConnectingDialog and onDestroy set it to false, which ends the thread after
     * its current sleep.
     */
    boolean preloaderFlag = true;
    /**
     * The "prefFirstTime" preferences file that holds the firstTime, eulaAccepted and signinDone
     * keys.
     */
    private SharedPreferences mSettings;
    private boolean signinDone = false;
    private Typeface typeFaceRegular;
    private Button mCancelButton;
    private TextView mStartTextView;
    /**
     * mTimer, mTask and mStartupHandler are set only by the startup branch of handleToS.
     * clearTimers cancels or clears all three.
     */
    private Timer mTimer;
    private TimerTask mTask;
    private Handler mStartupHandler;


    /*****************************************
	 * Activity life cycle events
	 *****************************************/

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        Utils.setTypeface(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Loaded before handleToS because the cancel button and setTypaFace use this typeface.
        typeFaceRegular = Typeface.createFromAsset(getAssets(),
                "fonts/Antenna-Regular.otf");


        // Computes a SHA digest of each signing certificate of the package and logs it
        // Base64-encoded under the "KeyHash:" tag. If the package or the algorithm cannot be
        // found, nothing is logged and startup continues.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.teldebex.allplay.soundstage",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }


        // Chooses the layout and the startup path from the stored flags.
        handleToS();
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons of the first-launch layout use this listener; any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.accept_button:
                accept();
                break;
            case R.id.view_terms_button:
                Intent termsIntent = new Intent(this, TermsOfServiceDialogActivity.class);
                startActivity(termsIntent);
                break;
        }
    }

    /**
     * Runs again from onConfigurationChanged and from onRestart after a main reset, so each call
     * sets the content view again and, on the signed-in path, starts a new startup run.
     */
    private void handleToS() {
        mSettings = getSharedPreferences("prefFirstTime", MODE_PRIVATE);
        mIsFirstTime = mSettings.getBoolean("firstTime", true);
        mEULAAccepted = mSettings.getBoolean("eulaAccepted", false);
        signinDone = mSettings.getBoolean("signinDone", false);
        Log.d(TAG, "User signing values are" + signinDone);
        // Example: with eulaAccepted false the terms layout is shown, whatever signinDone holds;
        // with eulaAccepted true and signinDone false the activity moves to sign-in and finishes.
        if (!mEULAAccepted) {
            setContentView(R.layout.activity_start_first_launch);
            Button acceptBtn = (Button) findViewById(R.id.accept_button);
            acceptBtn.setOnClickListener(this);
            Button viewTermsBtn = (Button) findViewById(R.id.view_terms_button);
            viewTermsBtn.setOnClickListener(this);

            Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/Antenna-Regular.otf");
            acceptBtn.setTypeface(regularFont);
            viewTermsBtn.setTypeface(regularFont);

            this.getString(R.string.eula_title);

            TextView eulaTextOne = (TextView) this.findViewById(R.id.eulaTitleOne);
            TextView eulaTextTwo = (TextView) this.findViewById(R.id.eulaTitleTwo);
            eulaTextOne.setTypeface(regularFont);

            // LinkMovementMethod lets links in the text react to taps, and the transparent
            // highlight hides the press tint.
            eulaTextOne.setText(getResources().getString(R.string.termsTextOne));
            eulaTextOne.setHighlightColor(Color.TRANSPARENT);
            eulaTextOne.setMovementMethod(LinkMovementMethod.getInstance());

            eulaTextTwo.setTypeface(regularFont);
            eulaTextTwo.setText(getResources().getString(R.string.termsTextTwo));
            eulaTextTwo.setHighlightColor(Color.TRANSPARENT);
            eulaTextTwo.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            if (!signinDone) {
                gotoSignInPage();
            } else {
                // The flag is cleared here and set back to true only at the end of mStartupRunnable, so
                // onResume, onRestart and onStop skip the player logic until startup has actually
                // run.
                mEULAAccepted = false;
                int startupDelayMs = 3000;
                // The setup_data extra selects the layout with a cancel button and the per-second
                // polling; without it the startup runs once.
                if (getIntent() != null && getIntent().getBooleanExtra("setup_data", false)) {
                    setContentView(R.layout.actvity_start_new);

                    mCancelButton = (Button)findViewById(R.id.cancel_button);
                    mCancelButton.setTypeface(typeFaceRegular);
                    // Cancel stops the polling and any pending startup posts before it opens
                    // device selection and closes this screen.
                    mCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearTimers();
                            startActivityForResult(new Intent(StartActivity.this, SelectDeviceActivity.class), 0);
                            finish();
                        }
                    });

                    // On this path setupConnectingDialog uses the startText view in the activity
                    // layout. This call styles it straight away when mStartTextView has already
                    // been set.
                    setTypaFace();
                    showConnectingDialog();
                    // The setup_data path polls: the TimerTask below posts mStartupRunnable once per
                    // second, so the startup work is retried repeatedly instead of run once after
                    // a delay.
                    mStartupHandler = new Handler();
                    mTimer = new Timer();
                    mTask = new TimerTask() {
                        @Override
                        public void run() {
                            // With a 1000 ms period, stopping once setupPollCount passes 120 gives 121
                            // posts, roughly two minutes of retries before all timers are cleared.
                            if (setupPollCount > 120)
                                clearTimers();
                            else {
                                mStartupHandler.postDelayed(mStartupRunnable, 1);
                                setupPollCount++;
                            }
                        }
                    };
                    // The task starts after 1 ms and repeats every 1000 ms on the Timer's own
                    // thread, so it only posts to mStartupHandler and never touches views directly.
                    mTimer.schedule(mTask, 1, 1000);
                } else {
                    // Normal path: one run of mStartupRunnable after startupDelayMs, which is 3000
                    // ms, behind the connecting dialog.
                    setContentView(R.layout.activity_start);
                    showConnectingDialog();
                    mStartupHandler = new Handler();
                    mStartupHandler.postDelayed(mStartupRunnable, startupDelayMs);
                }
            }
        }
    }

    /**
     * Each part is checked for null, so this is a no-op on paths that never created the timers. A
     * cancelled Timer cannot schedule again, which is why handleToS builds a new one each time.
     */
    private void clearTimers() {
        if (mTimer != null)
            mTimer.cancel();
        if (mTask != null)
            mTask.cancel();
        if (mStartupHandler != null)
            mStartupHandler.removeCallbacks(mStartupRunnable);
    }

    /**
     * Only configuration changes that the activity declares it handles reach this method. The
     * layout is rebuilt through handleToS instead of recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleToS();
    }

    @Override
	protected void onRestart() {
        Log.v(TAG, "onRestart()");
        super.onRestart();

        // After a main reset both launch guards are cleared and the startup sequence is run again
        // from the stored flags.
        if (mApp.isMainReset()) {
            mStartedDeviceSelectionActivity = false;
            mStartedMainActivity = false;

            hideConnectingDialog();
            handleToS();
        } else {
            // A DEVICE_ONBOARDED extra clears the guards so that device selection or the main
            // screen can be started again.
            if(this.getIntent().getBooleanExtra("DEVICE_ONBOARDED",false)){
                mStartedDeviceSelectionActivity = false;
                mStartedMainActivity = false;
            }
            // The state is only re-checked once startup has completed.
            if (mEULAAccepted) {
                showConnectingDialog();
                checkApplicationState();
            }
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent reads of setup_data and DEVICE_ONBOARDED
        // see it.
        setIntent(intent);
    }

    @Override
	protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        mIsVisible = true;
        if (mEULAAccepted) {
            initialize();
        }
    }

    /**
     * Clears the app's start and reset flags and registers for player-list callbacks. It runs on
     * every resume after startup, and onStop undoes the registration.
     */
    private void initialize() {
        /*****************************************
		 * Initialize activity variables
		 *****************************************/
        mApp.setStartApp(false);
        mApp.setResetApp(false);

		/*****************************************
		 * Add listeners
		 *****************************************/
        PlayToManager.getInstance().addOnPlayersListChangedListener(this);

		/*****************************************
		 * Verify Application State (do we have a player or not?)
		 *****************************************/
        if (!mFoundPlayer && mWaitForPlayerTimer == null) {
            checkApplicationState();
        }
    }

    @Override
	protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        mIsVisible = false;
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
        Log.v(TAG, "onBackPressed()");
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyDown()");
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");
    }

    @Override
	public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
        mIsVisible = false;

        // Cancels the pending wait and stops player-list callbacks while the screen is stopped;
        // onResume through initialize restarts both.
        if (mEULAAccepted) {
			/*****************************************
			 * Stop waiting for players if ongoing timer
			 *****************************************/
            stopWaitingForPlayers();

            PlayToManager.getInstance().removeOnPlayersListChangedListener(this);
        }

    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState(Bundle outState)");
        super.onSaveInstanceState(outState);
    }

    @Override
	protected void onDestroy() {
        Log.v(TAG, "onDestroy()");

        // Stops the preloader thread before the dialog is dismissed, and the startup timers and
        // posts, which would otherwise load the app and add this listener again after it is gone.
        preloaderFlag = false;
        clearTimers();
        stopWaitingForPlayers();
        super.onDestroy();
        // Dismissing the dialog here keeps its window from outliving the activity.
        if (mDialogConnecting != null) {
            mDialogConnecting.dismiss();
        }
    }


    public void accept() {
        mEULAAccepted = true;
        // commit writes the flag synchronously, so the value is stored before the screen moves to
        // sign-in.
        mSettings.edit().putBoolean("eulaAccepted", true).commit();
        gotoSignInPage();

    }

    private void gotoSignInPage() {
        Intent userIntent = new Intent(this, SignInActivity.class);
        // These flags clear the existing task so sign-in becomes its root, and this screen also
        // finishes.
        userIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(userIntent);
        this.finish();
    }

    /*****************************************
	 * Protected methods
	 *****************************************/

    @Override
    protected void connectionStateChanged() {
        Log.v(TAG, "connectionStateChanged(boolean isConnected)");
        /*****************************************
		 * Re-check the application state when the connection changes
		 *****************************************/
        checkApplicationState();
    }

    /*****************************************
	 * Private methods
	 *****************************************/

	private void setupConnectingDialog() {

        // On the setup_data path no dialog is created and mDialogConnecting stays null; the status
        // text is in the activity layout.
        if (getIntent() != null &&
                getIntent().getBooleanExtra("setup_data", false)) {
            mStartTextView = (TextView) findViewById(R.id.startText);
        } else {
            // Otherwise a non-cancelable, untitled dialog with a transparent background is shown
            // at the bottom of the screen.
            mDialogConnecting = new Dialog(this);
            mDialogConnecting.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialogConnecting.setContentView(R.layout.dialog_connecting);
            mDialogConnecting.setCancelable(false);


            mDialogConnecting.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mDialogConnecting.getWindow().setGravity(Gravity.BOTTOM);
            mDialogConnecting.show();
            mStartTextView = (TextView) mDialogConnecting.findViewById(R.id.startText);


        }

       setTypaFace();
        // The flag must be true before the thread starts, or its loop would end at once.
        preloaderFlag = true;
        setProgress();
	}

    private void setTypaFace() {
        if(mStartTextView != null) {
            mStartTextView.setTypeface(typeFaceRegular);
            mStartTextView.setText(getString(R.string.dialog_init_app));
        }
    }

    /**
     * The Handler is created on the calling thread, which is the UI thread because
     * setupConnectingDialog runs inside runOnUiThread, so frames change on the UI thread. The
     * background thread only posts a frame every 200 ms with a 100 ms delay; with 8 frames one
     * cycle takes about 1.6 s.
     */
    private void setProgress() {

        final Handler handler = new Handler();
        Thread preloaderThread = new Thread() {
            @Override
            public void run() {
                while (preloaderFlag) {
                    handler.postDelayed(new CustomPreloader(), 100);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        preloaderThread.start();
    }

	/*****************************************
	 * Public methods
	 *****************************************/

	void showConnectingDialog() {
        preloaderFlag = true;
		// Runs on the UI thread because the wait timer and the service callbacks can call it from
		// other threads. If the no-Wi-Fi dialog check returns true, nothing is shown; an existing
		// dialog is reused, and otherwise one is built.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (haveNoWifiConnectionDialog()) {
					return;
				} else if (mDialogConnecting != null) {
					mDialogConnecting.show();
				} else {
					setupConnectingDialog();
				}
			}
		});
	}

	void hideConnectingDialog() {
        preloaderFlag = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialogConnecting != null) {
					// hide keeps the dialog instance, so showConnectingDialog can show it again
					// without rebuilding it.
					mDialogConnecting.hide();
				}
			}
		});
	}

	/*****************************************
	 * Activity Ui Helpers
	 *****************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/*****************************************
	 * Timer management
	 *****************************************/

    private void stopWaitingForPlayers() {
        Log.v(TAG, "stopWaitingForPlayers");
        if (mWaitForPlayerTimer != null) {
			mWaitForPlayerTimer.cancel();
			// Setting the field to null is what tells initialize and the zone callbacks that no
			// wait is pending.
			mWaitForPlayerTimer = null;
		}
	}

	/*****************************************
	 * Input methods
	 *****************************************/
    public boolean showDevices() {
        Log.v(TAG, "showDevices()");
        if (!haveNoWifiConnectionDialog()) {
            synchronized (mStartedDeviceSelectionActivity) {
                if (!mStartedDeviceSelectionActivity) {
                    mStartedDeviceSelectionActivity = true;
                    mApp.setFromSettings(false);

                    startActivityForResult(new Intent(this, SelectDeviceActivity.class), 0);
                    clearTimers();
                } else {
                    Log.d(TAG, "[StartActivity::showDevices] Devices are already showing");
                }
            }
        }
        return true;
    }

    public void startMainActivity() {
        Log.v(TAG, "startMainActivity()");
        // The main screen is started once, but this activity finishes on every call.
        synchronized (mStartedMainActivity) {
           if (!mStartedMainActivity) {
                startActivity(new Intent(this, MainNonActionBarActivity.class));
                mStartedMainActivity = true;
            }
        }
        finish();
    }
	
	/*****************************************
	 * Bussiness logic
	 *****************************************/

    public boolean staticStartup() {
        Log.v(TAG, "staticStartup()");
        mFoundPlayer = !(mApp.getPlayToManager().getAvailableZones().isEmpty());
        Log.d(TAG, "[StartActivity::staticStartup] " + ((mFoundPlayer) ? "Found" : "NO ") + " players");

        if (mFoundPlayer) {
            Zone zone = mApp.getPlayToManager().getCurrentZone();

            if (zone != null) {
                Log.d(TAG, "[StartActivity::staticStartup] We got the selected zone");
                startMainActivity();
                return true;
            }
            if (!haveNoWifiConnectionDialog()) {
                Log.d(TAG, "[StartActivity::staticStartup] We got players, show devices");
                showDevices();
            }
        }
        Log.d(TAG, "[StartActivity::staticStartup] end");
        return false;
    }

    public void checkApplicationState() {
        Log.v(TAG, "checkApplicationState()");
        if (!staticStartup()) {
            checkTimersNeeded();
        }
    }

    public void checkTimersNeeded() {
        Log.v(TAG, "checkTimersNeeded()");

        // Because stopping sets the field to null, a new timer is always scheduled and replaces
        // any pending wait.
        stopWaitingForPlayers();

        /* There is no timer running -> Launch it */
        if (mWaitForPlayerTimer == null) {
            Log.d(TAG, "[StartActivity::checkTimersNeeded]  There is no startup timer running - Launching timers");
            mWaitForPlayerTimer = new Timer();
            // Example: mIsFirstTime true gives a 10000 ms wait, false gives 5000 ms.
            mWaitForPlayerTimer.schedule(new WaitForPlayerTimer(), mIsFirstTime ? mWaitForPlayerTimeout : mWaitForLastPlayerTimeout);
        }
    }
	
	/*****************************************
	 * Load application through ApplicationService
	 *****************************************/

    private void loadApplication() {
        Log.v(TAG, "loadApplication()");
        // The receiver wraps mHandler, so results from the service are handled on the main thread.
        final ResultReceiver receiver = new ApplicationReceiver(this, mHandler);
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, this, ApplicationService.class);
        intent.putExtra("receiver", receiver);
        // The command is sent back in the result bundle; the receiver uses it to decide whether to
        // add the connection listener and which retry to offer.
        intent.putExtra("command", ApplicationService.COMMAND_LOAD);
        startService(intent);
    }


    /**
     * Receives results from ApplicationService and shows an error dialog or
     * re-checks the application state.
     */
	private static class ApplicationReceiver extends ResultReceiver {
		/**
		 * A weak reference so that a pending service result does not keep a destroyed activity in
		 * memory; a cleared reference drops the result.
		 */
		private final WeakReference<StartActivity> mActivity;

		public ApplicationReceiver(Context context, Handler h) {
			super(h);
			// The context passed in must be a StartActivity, or this cast throws.
			mActivity = new WeakReference<>((StartActivity) context);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.v(TAG, "onReceiveResult(final int resultCode, final Bundle resultData)");
			StartActivity activity = mActivity.get();
			if (activity != null) {
				final int command = resultData.getInt("command", 0);
				if (Log.isLoggable("Debug", Log.DEBUG)) {
					Log.d("Debug", "StartActivity.onReceiveResult command: " + command + ", resultCode: " + resultCode);
				}

				// Results that arrive while the activity is finishing or after its state was saved
				// are ignored, so no dialog is shown then.
				if (activity.isFinishing() || activity.mIsSaveStateCalled) {
					return;
				}

				// Result code -1 leads to an error dialog chosen by the "error" value; result code
				// 3 leads to another state check. Any other code is ignored.
				switch (resultCode) {
					case -1: {
						String trackPage = "/";
						final int error = resultData.getInt("error", -1);
						final int errorValue = resultData.getInt("errorValue", -1);
						switch (error) {
							// Error 6 shows the authentication message; its flag arguments differ
							// from those of the other error dialogs.
							case 6: {
								trackPage += "LoginPassword/" + errorValue;
								activity.showErrorDialog(ID_START_ACTIVITY, activity.getString(R.string.error_dialog_title), activity
										.getString(R.string.error_authentification), false, false, false, true, command);
								break;
							}

							case 5: {
								trackPage += "Connection/" + errorValue;
								// For error 5, errorValue 1 shows nothing, 2 shows the timeout
								// message, and any other value shows the internet-connection
								// message.
								switch (errorValue) {
									case 1:
										break;

									case 2:
										activity.showErrorDialog(ID_START_ACTIVITY, activity.getString(R.string.error_dialog_title), activity
												.getString(R.string.error_connection_timeout), false, false, true, false, command);
										break;

									default:
										activity.showErrorDialog(ID_START_ACTIVITY, activity.getString(R.string.error_dialog_title), activity
												.getString(R.string.error_connection_internet), false, false, true, false, command);
										break;
								}

								break;
							}

							default:
								trackPage += "Unknown/" + errorValue;
								activity.showErrorDialog(ID_START_ACTIVITY, activity.getString(R.string.error_dialog_title), activity
										.getString(R.string.error_unknown_message_retry), false, false, true, false, command);
								break;
						}

						break;
					}

					case 3: {
                        // The connection listener is added only after a load result while the
                        // screen is visible; the state is re-checked in every case.
                        if (command == ApplicationService.COMMAND_LOAD &&
								activity.mIsVisible) {
							activity.addConnectionChangeListener();
						}
						activity.checkApplicationState();
						break;

					}
				}
			}
		}
	}

	@Override
	public void onErrorDialogCancelClick(final int mIdDialog) {
		Log.v(TAG, "onErrorDialogCancelClick(final int mIdDialog)");
        // Cancel and OK both just re-run the player check.
        checkApplicationState();
	}

	@Override
	public void onErrorDialogOkClick(final int mIdDialog) {
		Log.v(TAG, "onErrorDialogOkClick(final int mIdDialog)");
        checkApplicationState();
	}

	@Override
	public void onErrorDialogRetryClick(final int mIdDialog, final int mRetryAction) {
		Log.v(TAG, "onErrorDialogRetryClick(final int mIdDialog)");
        // The retry action is the failed command: command 1 loads the application again.
        if (mRetryAction == ApplicationService.COMMAND_LOAD)
            loadApplication();
        checkApplicationState();
	}

    @Override
	public void onErrorDialogSettingsClick(int mIdDialog) {
		// No action is taken for the settings button on this screen.
		Log.v(TAG, "onErrorDialogSettingsClick(final int mIdDialog)");
	}

    @Override
    public void onOrbjetDialogClick(OrbjetContentRequest request, OrbjetCategory orbjetCategoryInit, boolean directFromBrowser) {
    }

	/*****************************************
	 * Timer classes
	 *****************************************/

	public class WaitForPlayerTimer extends TimerTask {
		/**
		 * Scheduled once by each checkTimersNeeded call; as a one-shot task it never repeats by
		 * itself.
		 */
		@Override
		public void run() {
			// Runs on the Timer thread when the wait expires: show the device list if players were
			// found, do nothing while disconnected (connectionStateChanged restarts the check),
			// otherwise open device selection; this screen stays under it, as under showDevices.
			if (mFoundPlayer && !haveNoWifiConnectionDialog()) {
				showDevices();
			} else if (!isConnected()) {  // no connection
				Log.d(TAG, "[WaitForPlayerTimer::run] No Connection. We will restart the timers when it is back.");
			} else {
				Log.d(TAG, "[[WaitForPlayerTimer::run] start wizard");
                startActivityForResult(new Intent(StartActivity.this, SelectDeviceActivity.class), 0);
			}
		}
	}

    /**
     * OnPlayerListChangedListener interface
     */
    public synchronized void onZoneAdded(Zone zone) {
        Log.d(TAG, "onZoneAdded");
        // The wait is ended early only on first launch, with players present, a wait pending and
        // no no-Wi-Fi dialog. Example: the first zone is added 3 s into the 10 s wait, so device
        // selection opens at once.
        mFoundPlayer = !(mApp.getPlayToManager().getAvailableZones().isEmpty());
        if (mIsFirstTime && mFoundPlayer && mWaitForPlayerTimer != null && !haveNoWifiConnectionDialog()) {
            stopWaitingForPlayers();
            showDevices();
        }
    }

    public void onZoneDisplayNameChanged(Zone zone) {
    }

    public synchronized void onZoneRemoved(Zone zone) {
        Log.d(TAG, "onZoneRemoved");
        // The same rule as onZoneAdded: a removal that still leaves zones available can end the
        // first-launch wait.
        mFoundPlayer = !(mApp.getPlayToManager().getAvailableZones().isEmpty());
        if (mIsFirstTime && mFoundPlayer && mWaitForPlayerTimer != null && !haveNoWifiConnectionDialog()) {
            stopWaitingForPlayers();
            showDevices();
        }
    }

    public synchronized void onPlayersListChanged(Zone zone) {
        Log.d(TAG, "onPlayersListChanged");
        // The same rule applies when the players in a zone change.
        mFoundPlayer = !(mApp.getPlayToManager().getAvailableZones().isEmpty());
        if (mIsFirstTime && mFoundPlayer && mWaitForPlayerTimer != null && !haveNoWifiConnectionDialog()) {
            stopWaitingForPlayers();
            showDevices();
        }
    }

    public void onZoneSelected(Zone zone) {
        Log.d(TAG, "onZoneSelected");
        // Unlike the other callbacks this one does not depend on first launch or a pending wait; a
        // visible screen with no no-Wi-Fi dialog goes straight to the main screen.
        mFoundPlayer = !(mApp.getPlayToManager().getAvailableZones().isEmpty());
        if (!haveNoWifiConnectionDialog() && mIsVisible) {
            stopWaitingForPlayers();
            startMainActivity();
        }
    }

    /**
     * Counts the posts made by the setup_data TimerTask; it is incremented on the Timer thread.
     */
    private int setupPollCount = 0;


    /**
     * Shows one frame of the loading animation. The index wraps from 8 back to 0, and the view
     * comes from the activity layout on the setup_data path and from the dialog otherwise.
     */
    class CustomPreloader implements Runnable {
        public void run() {
            if (preloaderCount == preloaders.length)
                preloaderCount = 0;
            if (getIntent() != null &&
                    getIntent().getBooleanExtra("setup_data", false)) {
                findViewById(R.id.preloaderID).setBackgroundResource(preloaders[preloaderCount]);
            } else {
                ((ImageView) mDialogConnecting.findViewById(R.id.preloaderID)).setBackgroundResource(preloaders[preloaderCount]);
            }
            preloaderCount++;
        }
    }

    /**
     * The eight animation frames, shown in order and repeated by CustomPreloader.
     */
    private final int[] preloaders = new int[]{R.drawable.preloader_1, R.drawable.preloader_2, R.drawable.preloader_3,
            R.drawable.preloader_4, R.drawable.preloader_5, R.drawable.preloader_6, R.drawable.preloader_7, R.drawable.preloader_8};

    /**
     * A link span that opens the terms screen and draws in a fixed color without an underline.
     */
    class EULAClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            Log.d(TAG, "Terms of service clicked");
            Intent termsIntent = new Intent(StartActivity.this, TermsOfServiceDialogActivity.class);
            startActivity(termsIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#404041"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Each run sends a new load request to ApplicationService, so on the polling path the load can
     * be requested many times until clearTimers stops it.
     */
    Runnable mStartupRunnable = new Runnable() {
        // Order matters: the service load and listener registration happen first, and only then is
        // mEULAAccepted raised so the lifecycle callbacks start handling players. A screen not
        // showing leaves the registration to onResume, as an onStop before this removed nothing.
        public void run() {
            loadApplication();
            if (mIsVisible)
                initialize();
            mEULAAccepted = true;
        }

    };
}
