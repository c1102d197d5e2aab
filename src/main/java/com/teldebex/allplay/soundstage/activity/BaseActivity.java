/*
 * Base class for the app's screens. It finishes any screen other than StartActivity when the
 * application is not yet initialized. While resumed, it registers the activity with the
 * application's connection receiver and PlayToManager listeners, and removes them again in
 * onPause. checkCurrentZone and checkConnectionState run a small state machine over four dialogs:
 * the retrieving-player progress dialog, the unable-to-retrieve alert, the no-Wi-Fi dialog and the
 * error dialog. A Timer task closes the progress dialog later and, if the zone is still missing,
 * shows the blocking alert. mIsSaveStateCalled marks that instance state has been saved, and each
 * dialog change checks it before touching fragments.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.exception.OutOfMemoryException;
import com.teldebex.allplay.soundstage.fragment.CustomDialogFragment;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must supply the error and Orbjet dialog click handlers and connectionStateChanged;
 * the device, zone and interruptible callbacks below are shared by every screen.
 */
public abstract class BaseActivity extends FragmentActivity
		implements PlayToManager.OnCurrentZoneSelectedListener, PlayToManager.OnDeviceUpdateAvailableListener,
				   PlayToManager.OnDeviceUpdateStatusChangedListener,  PlayToManager.OnCurrentPlayerInterruptibleChangedListener, PlayToManager.OnDeviceListChangedListener{
	public static final int ID_BASE_ACTIVITY			= 0;
	public static final int ID_BROWSER_FRAG				= 1;
	public static final int ID_PLAYLIST_FRAG			= 2;
	public static final int ID_VIDEO_PLAYER_FRAG		= 3;
	public static final int ID_ERROR_PLAYER_FRAG		= 4;

	public static final int ID_ORBJET_MESSAGE_FRAG		= 5;
	public static final int ID_START_ACTIVITY			= 6;
	public static final int ID_SELECT_DEVICE_FRAG		= 7;
	public static final int ID_PLAYING_ACTIVITY			= 8;

	/**
	 * Fragment-manager tags. showErrorDialog shows nothing while a fragment is attached under the
	 * no-Wi-Fi, no-internet, reconnecting or retrieving-player tag.
	 */
	public static final String ZONE_VOLUME_TAG 			= "zoneVolume";
	protected static final String NO_WIFI_DIALOG_TAG		= "noWifiDialog";
	protected static final String NO_INTERNET_DIALOG_TAG	= "noInternetDialog";
	protected static final String RECONNECTING_DIALOG_TAG	= "reconnectingDialog";
	protected static final String RETRIEVING_PLAYER_DIALOG_TAG	= "retrievingPlayerDialog";
	public static final String ERROR_DIALOG_TAG			= "errorDialog";

	public static final String FORM_TAG						= "form";
	public static final String DIALOG_TAG					= "dialog";
	public static final String PLAYER_UNREACHABLE_TAG	= "playerUnreachableDialog";

	public static final String PLAY_OPTION_DIALOG_TAG	= "playDialog";

	private static final String TAG = "BaseActivity";

	/**
	 * onActivityResult acts on SHOW_SETTINGS_REQUEST and SEND_LOGS_REQUEST; result codes 2001 and
	 * 2002 are checked separately there.
	 */
	public static final int SHOW_SETTINGS_REQUEST = 1000;
	public static final int SEND_LOGS_REQUEST = 1001;
	public static final int PLAY_VIDEO_REQUEST = 1002;
	public static final int SHOW_SPEAKER_SETUP_NEW_REQUEST = 1005;
	public static final int SHOW_TROUBLESHOOT_REQUEST = 1006;


	public interface OnUserChangePlayerVolumeListener {
		void onUserChangePlayerVolume(Player player, int volume);
		void onPlayersVolumeBarPressed(boolean state);
	}

	/**
	 * Bundle keys that carry the Wi-Fi and internet flags across activity recreation, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_HAS_WIFI = "hasWifi";
	private static final String KEY_HAS_INTERNET = "hasInternet";

	/**
	 * Last known connectivity, set by checkConnectionState or setConnectionParameters;
	 * checkConnectionState compares new values against these to detect a change.
	 */
	protected boolean mHasInternet;
	protected boolean mHasWifi;

	/**
	 * True from onPause or onSaveInstanceState until the next onStart or onResume; while it is
	 * true, dialog shows, dismisses and fragment transactions are skipped, since those throw
	 * IllegalStateException after state has been saved.
	 */
	public boolean mIsSaveStateCalled;
	/**
	 * A null field means this class treats that dialog as not shown; checkCurrentZone,
	 * checkConnectionState and showErrorDialog branch on these references.
	 */
	private DialogFragment mRetrievingPlayerDialogFragment;
	private DialogFragment mNoConnectionDialogFragment;
	protected AlertDialog mUnableToRetrievePlayerDialog = null;
	protected AllPlayApplication mApp = null;
	/**
	 * Kept so a second update notice is not stacked while one is still showing.
	 */
	AlertDialog mFirwareUpdateDialog = null;
	AlertDialog mFirwareUpdateErrorDialog = null;

	/**
	 * True once addConnectionChangeListener has registered with the connection receiver; onPause
	 * removes all listeners only when it is set, then clears it.
	 */
	private boolean isManagerInitialized;

	/**
	 * Pending dismissal timer, or null when none is scheduled; the task itself resets it to null
	 * when it runs.
	 */
	Timer mDismissTimer = null;
	public int selectedPosition = 0;
	public boolean onetimeFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		// Unlocks sensor orientation on tablets before any layout is set up.
		Utils.checkIsTablet(this);
		mApp = (AllPlayApplication) getApplicationContext();

		// if device not initialized, return to start
		if ((!mApp.isInit()) && !(this instanceof StartActivity)) {
			finish();
			return;
		} else {
			mIsSaveStateCalled = false;
			// Hardware volume keys then adjust the music stream rather than the ringer.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// On a fresh start both flags are false, so the first checkConnectionState call with
			// Wi-Fi up counts as a change and fires connectionStateChanged.
			if (savedInstanceState == null) {
				mHasWifi = false;
				mHasInternet = false;
			} else {
				mHasWifi = savedInstanceState.getBoolean(KEY_HAS_WIFI);
				mHasInternet = savedInstanceState.getBoolean(KEY_HAS_INTERNET);
		}

		isManagerInitialized = false;
		}
	}
	
	/**
	 * Reads the isTablet boolean resource rather than measuring the screen; for a tablet it also
	 * switches the activity to sensor orientation, a side effect isTablet lacks.
	 */
	public static boolean checkIsTablet(Activity activity){
		boolean isTablet = false;
		if(activity.getResources().getBoolean(R.bool.isTablet)){
			isTablet = true;
			Log.d(TAG, "yes this is tablet");
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else{
			isTablet = false;
		}
		return isTablet;
	}
	
	/**
	 * Masks out the size class and compares it to large; with small=1, normal=2, large=3 and
	 * xlarge=4, an xlarge screen gives 4 >= 3, true, and a normal phone gives 2, false.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
		// Removes only what a matching resume registered, then forgets the registration so the
		// next onResume re-adds it.
		if (isManagerInitialized) {
			isManagerInitialized = false;
			mApp.getConnectionChangeReceiver().removeActivity(this);
			mApp.getPlayToManager().removeOnCurrentZoneSelectedListener(this);
			mApp.getPlayToManager().removeOnDeviceUpdateAvailable(this);
			mApp.getPlayToManager().removeOnDeviceUpdateStatusChangedListener(this);
			mApp.getPlayToManager().removeOnCurrentPlayerInterruptibleChangedListener(this);
			mApp.getPlayToManager().removeOnDeviceListChangedListener(this);
		}
		// Set after unregistering so callbacks that still arrive skip their dialog work.
		mIsSaveStateCalled = true;
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
		
		// first check if the AllPlay instance is initialized / allPlayReady;
		// do nothing if it is not

		if (!mApp.isInit() && !(this instanceof StartActivity)) {
			return;
		} else {
			mIsSaveStateCalled = false;

			// StartActivity can resume before initialization; in that case it registers nothing
			// here.
			if (mApp.isInit()) {
				if (!isManagerInitialized) {
					addConnectionChangeListener();
				}
				mApp.getPlayToManager().addOnCurrentZoneSelectedListener(this);
				mApp.getPlayToManager().addOnDeviceUpdateAvailable(this);
				mApp.getPlayToManager().addOnDeviceUpdateStatusChangedListener(this);
				mApp.getPlayToManager().addOnCurrentPlayerInterruptibleChangedListener(this);	
				mApp.getPlayToManager().addOnDeviceListChangedListener(this);
				// The zone check runs after the listeners are in place, so a zone selected later
				// still reaches onCurrentZoneSelected.
				checkCurrentZone(false);
			}
		}
	}

	/**
	 * Chooses one branch in order: setup-flow screens skip the check; a pending restart opens
	 * device selection; a missing zone shows the progress dialog and arms a 10 s timer; a zone
	 * with no player dialogs lets MainActivity redirect home and check firmware; otherwise a stale
	 * alert is dismissed or a 1 s dismissal is scheduled.
	 */
	public void checkCurrentZone(boolean inFragments) {
		Log.v(TAG, "checkCurrentZone()");
		final PlayToManager manager = mApp.getPlayToManager();
		// Start Activity is managing zone selection so no need to continue here
		if ((this instanceof StartActivity) || (this instanceof SelectDeviceActivity) ||
			(this instanceof GroupDevicesActivity) || (this instanceof WizardActivity) ||
			(this instanceof FirmwareUpgradeActivity) || (this instanceof OnboardeeListActivity)) {
			return;
		}
		// device has to be selected again after a restart
		else if (mApp.isRestartDevice ()) {
			// The flag is cleared before launching, so the selection screen opens only once per
			// restart.
			mApp.setRestartDevice(false);
	    	startActivityForResult(new Intent(this, SelectDeviceActivity.class), 0);
		}
		
		else if ((manager != null) && (manager.getCurrentZone() == null)) {
			// wait before showing retrieving players
			if (!mIsSaveStateCalled) {
				// The progress dialog replaces any error dialog that is showing.
				DialogFragment errorDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
				if (errorDialog != null) {
					errorDialog.dismiss();
				}
				// Only one connectivity or player dialog is shown at a time; an existing one
				// suppresses the progress dialog.
				if ((mNoConnectionDialogFragment == null) && (mRetrievingPlayerDialogFragment == null) && (mUnableToRetrievePlayerDialog == null)) {
					mRetrievingPlayerDialogFragment = CustomDialogFragment.newProgressIndeterminateInstance(0, null, getString(R.string.dialog_retrieving_player_reconnect), false);
					mRetrievingPlayerDialogFragment.setCancelable(false);
					mRetrievingPlayerDialogFragment.show(getSupportFragmentManager(), RETRIEVING_PLAYER_DIALOG_TAG);
				}
				// Cancelling the old timer restarts the countdown, so only the latest 10 s
				// deadline fires.
				if (mDismissTimer != null) {
					mDismissTimer.cancel();
				}
				mDismissTimer = new Timer();
				mDismissTimer.schedule(new DismissRetrievingPlayerDialog(this), 10000); // 10 seconds
			}
		} else if ((mRetrievingPlayerDialogFragment == null) && (mUnableToRetrievePlayerDialog == null)) {
			// no action if the zone was selected from the fragments
			if (!(inFragments) && (this instanceof MainActivity)) {
				((MainActivity)this).checkRedirectToHome();
				
				// check for firmware update
				manager.checkForFirmwareUpdate();
			}
		} else if ((mUnableToRetrievePlayerDialog != null) && (!mIsSaveStateCalled)) {
			// The zone is now present, so the earlier unable-to-retrieve alert no longer applies.
			mUnableToRetrievePlayerDialog.dismiss();
			mUnableToRetrievePlayerDialog = null;
		} else if (mDismissTimer == null) {
			// Remaining case, e.g. a zone is present while the progress dialog is still
			// referenced: close it after 1 s unless a timer is already pending.
			mDismissTimer = new Timer();
			mDismissTimer.schedule(new DismissRetrievingPlayerDialog(this), 1000); // 1 seconds
		}
	}
	
	@Override
	public void onCurrentZoneSelected(boolean isFromFragments) {
		Log.v(TAG, "onCurrentZoneSelectedListener()");
		checkCurrentZone(isFromFragments);

		if (mUnableToRetrievePlayerDialog != null) {
			mUnableToRetrievePlayerDialog.dismiss();
			mUnableToRetrievePlayerDialog = null;
		}
	}

	/**
	 * Registers only once per resume. The following checkConnectionState passes the stored flags,
	 * so it fires no change callback but still shows or hides the no-Wi-Fi dialog.
	 */
	protected void addConnectionChangeListener() {
		Log.v(TAG, "addConnectionChangeListener()");
		if (!isManagerInitialized) {
			mApp.getConnectionChangeReceiver().addActivity(this);
			isManagerInitialized = true;
			checkConnectionState(mHasWifi, mHasInternet);
		}
	}
	
	/**
	 * Scheduled by checkCurrentZone. run is called on the Timer thread, so all dialog work is
	 * posted to the UI thread.
	 */
	public class DismissRetrievingPlayerDialog extends TimerTask {
		private WeakReference<MainActivity> mActivity = null;

		public DismissRetrievingPlayerDialog(Context activity) {
			if (activity instanceof MainActivity) {
				this.mActivity = new WeakReference<>((MainActivity)activity);
			}
		}
		
		@Override
		public void run() {
			Log.v (TAG, "DismissRetrievingPlayerDialog task");
			runOnUiThread (new Runnable() {
				
				@Override
				public void run() {
					// Cleared first, so checkCurrentZone can schedule a new timer from now on.
					mDismissTimer = null;
					if (mRetrievingPlayerDialogFragment == null) {
						// After recreation the field is null while the fragment manager still
						// holds the dialog, so it is looked up by tag.
						mRetrievingPlayerDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(RETRIEVING_PLAYER_DIALOG_TAG);
					}
					if (!mIsSaveStateCalled) {
						if (mRetrievingPlayerDialogFragment != null) {
							mRetrievingPlayerDialogFragment.dismiss();
							mRetrievingPlayerDialogFragment = null;
						}
						DialogFragment errorDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
						if (errorDialog != null) {
							errorDialog.dismiss();
						}
					}
					
					// Skips this step while the alert is already showing or the no-Wi-Fi dialog
					// covers the problem.
					if (((mUnableToRetrievePlayerDialog == null) || (!mUnableToRetrievePlayerDialog.isShowing())) && (!haveNoWifiConnectionDialog())) {
						// Without Wi-Fi the no-Wi-Fi dialog applies instead, so the alert is only
						// for a missing zone on a working network.
						if (mHasWifi && ((mApp.getPlayToManager() == null) || (mApp.getPlayToManager().getCurrentZone() == null))) {
							if (!mIsSaveStateCalled) {	
								boolean zoneStillMissing = ((mApp.getPlayToManager() == null) || (mApp.getPlayToManager().getCurrentZone() == null));
								if (zoneStillMissing) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this)
										.setIcon(R.drawable.icon_controller)
										.setTitle(getString(R.string.error_player_removed_title))
										.setMessage(getString(R.string.error_player_removed, mApp.getPlayToManager().getLastZoneDisplayName()));

									// The alert cannot be cancelled, so its OK button is the only
									// way out, and that button opens device selection.
									mUnableToRetrievePlayerDialog  = dialog.create();
									mUnableToRetrievePlayerDialog.setButton (getString(R.string.alert_dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The field is cleared so that checkCurrentZone and
												// showErrorDialog stop treating the alert as
												// present.
												mUnableToRetrievePlayerDialog.dismiss();
												mUnableToRetrievePlayerDialog = null;
												// show the zone selection activity
												startActivityForResult(new Intent(BaseActivity.this, SelectDeviceActivity.class), 0);
											}
										}
			                         );
									mUnableToRetrievePlayerDialog.setCancelable(false);
									mUnableToRetrievePlayerDialog.show();
								}	
							} else {
								Log.w (TAG, "DismissRetrievingPlayerDialog - save stated called");
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart()");
		super.onStart();
		// Same gate as onResume: the saved-state flag is cleared only for screens that will go on
		// to run.
		if ((mApp.isInit()) || (this instanceof StartActivity)) {
			mIsSaveStateCalled = false;
		}
	}


	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.v(TAG, "onLowMemory()");
		super.onLowMemory();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState(Bundle outState)");
		// Set before super, so async callbacks that arrive during or after the save skip their
		// transactions.
		mIsSaveStateCalled = true;
		// The boolean is autoboxed to a Boolean, which getBoolean in onCreate reads back.
		outState.putSerializable(KEY_HAS_WIFI, mHasWifi);
		outState.putSerializable(KEY_HAS_INTERNET, mHasInternet);
		super.onSaveInstanceState(outState);
	}
	
	public boolean haveErrorDialog() {
		return getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG) != null;
	}
	
	/**
	 * Checks the tracked field, not the fragment manager, so a dialog restored by the system is
	 * not counted until checkConnectionState looks it up.
	 */
	public boolean haveNoWifiConnectionDialog() {
		return mNoConnectionDialogFragment != null;
	}
	
	/**
	 * Either flag counts here, while checkConnectionState decides on Wi-Fi alone.
	 */
	public boolean isConnected() {
		return mHasInternet || mHasWifi;
	}
	
	/**
	 * False when the activity has been collected, is finishing, or has saved its state; any of
	 * these means the UI must not be touched.
	 */
	public boolean isActivityNotFinishing(WeakReference<BaseActivity> wkActivity) {
		BaseActivity activity = wkActivity.get();
		return (activity != null) && (!activity.isFinishing()) && (!activity.isSaveStateCalled());
	}
	
	/**
	 * Stores changed flags and notifies the subclass, then shows the no-Wi-Fi dialog when Wi-Fi is
	 * down, or removes it and resumes zone or connection handling when Wi-Fi returns. Example:
	 * stored (false,false), call (true,false): the flags change, connectionStateChanged runs,
	 * Wi-Fi is up with no dialog tracked, so neither branch acts.
	 */
	public void checkConnectionState(boolean hasWifi, boolean hasInternet) {
		Log.v(TAG, "checkConnectionState())");
		boolean isConnected = false;

		// Check for changes
		if ((mHasWifi != hasWifi) || (mHasInternet != hasInternet)) {
			mHasWifi = hasWifi;
			mHasInternet = hasInternet;
			connectionStateChanged();
		}

		// The internet flag does not count here; only Wi-Fi clears the no-connection state.
		if (mHasWifi) {
			isConnected = true;
		}

		if ((!isConnected) && (mNoConnectionDialogFragment == null)) {
			Log.i(TAG, "No WiFi Connection");
			// The no-Wi-Fi dialog replaces both player dialogs, but only before state is saved.
			if ((mUnableToRetrievePlayerDialog != null) && (!mIsSaveStateCalled)) {
				mUnableToRetrievePlayerDialog.dismiss();
				mUnableToRetrievePlayerDialog = null;
			}
			if ((mRetrievingPlayerDialogFragment != null) && (!mIsSaveStateCalled)) {
				mRetrievingPlayerDialogFragment.dismiss();
				mRetrievingPlayerDialogFragment = null;
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// A no-Wi-Fi dialog restored after recreation is found by tag. It is removed, together
			// with any error dialog, in this transaction, and a fresh instance is then shown and
			// tracked.
			mNoConnectionDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(NO_WIFI_DIALOG_TAG);
			if (mNoConnectionDialogFragment != null) {
				ft.remove(mNoConnectionDialogFragment);
				Fragment prev = getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
				if (prev != null) {
					ft.remove(prev);
				}
				mNoConnectionDialogFragment = null;
			}
			if ((mNoConnectionDialogFragment == null) && (!mIsSaveStateCalled)) {

				mNoConnectionDialogFragment = CustomDialogFragment.newExittableProgressIndeterminateInstance (0, getString(R.string.dialog_no_wifi_title), getString (R.string.dialog_no_wifi_message));
				if (mNoConnectionDialogFragment != null) {
					mNoConnectionDialogFragment.show(getSupportFragmentManager(), NO_WIFI_DIALOG_TAG);
					// StartActivity's connecting dialog would sit behind this one, so it is
					// hidden.
					if (this instanceof StartActivity) {
						((StartActivity)this).hideConnectingDialog();
					}
				}
			}
			// After state has been saved the commit can throw IllegalStateException; it is logged,
			// and the new dialog was already skipped by the check above.
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Tried to commit", e);
			}
		} else if (isConnected && mNoConnectionDialogFragment != null &&
				   !mNoConnectionDialogFragment.isRemoving() && mNoConnectionDialogFragment.isAdded()) {
			Log.i(TAG, "WiFi connection back");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			try {
				ft.remove(mNoConnectionDialogFragment);
				Fragment prev = getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
				if (prev != null) {
					ft.remove(prev);
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "Tried to remove dialog", e);
			}
			// Cleared even if removal failed, so a later loss of Wi-Fi shows the dialog again.
			mNoConnectionDialogFragment = null;
			try {
				ft.commit();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Tried to commit", e);
			}
			// StartActivity resumes its own connecting flow; other screens re-check the zone,
			// which may show the progress dialog.
			if (this instanceof StartActivity) {
				((StartActivity)this).showConnectingDialog();
			} else {
				checkCurrentZone(false);
			}
		}
	}

	/**
	 * Maps an exception to an error dialog and passes command on as the retry action. Out of
	 * memory gets OK only, while SD card (code 1) and unknown errors get OK plus Retry. Any other
	 * ContentProviderException code shows no dialog.
	 */
	public void showErrorDialogFromException(final int idDialog, final Throwable exception, final int command) {
		Log.v(TAG, "showErrorDialogFromException(final int idDialog, final Exception exception)");
		if (!mIsSaveStateCalled) {

			String trackErrorString = "/";

			if (exception instanceof OutOfMemoryException) {
				trackErrorString += "OutOfMemoryException";
				showErrorDialog(idDialog, getString(R.string.error_dialog_title), getString (R.string.error_out_of_memory), true, false, false, false, command);
			} else if (exception instanceof ContentProviderException) {
				int errorValue = ((ContentProviderException) exception).getCode();
				trackErrorString += "ContentProviderException/" + errorValue;

				if (errorValue == 1) { // SD card error
					showErrorDialog (idDialog, getString(R.string.error_dialog_title), getString (R.string.error_sd_card_message), true, false, true, false, command);
				}
				// other/unknown error
			} else {
				trackErrorString += "unknown";
				
				showErrorDialog(idDialog, getString(R.string.error_dialog_title), getString(R.string.error_unknown_message_retry), true, false, true, false, command);
			}
		}
	}

	/**
	 * Acts only while a zone is selected, because both messages name it. UNINTERRUPTIBLE gets its
	 * own dialog, REQUEST gets the request message, and any other error gets the network message,
	 * with OK only and retry action 0.
	 */
	public void showErrorDialog(int idDialog, com.qualcomm.qce.allplay.controllersdk.Error error) {
		if (mApp.getPlayToManager().getCurrentZone() != null) {
			if (error == com.qualcomm.qce.allplay.controllersdk.Error.UNINTERRUPTIBLE) {
				Utils.showUninterruptibleDialog(0, this, mApp.getPlayToManager().getCurrentZone());
			} else {
				String title = getString(R.string.error_dialog_title);
				String message = getString(R.string.error_send_command_network, mApp.getPlayToManager().getZoneDisplayName(mApp.getPlayToManager().getCurrentZone()));
				if (error == com.qualcomm.qce.allplay.controllersdk.Error.REQUEST) {
					message = getString(R.string.error_send_command_request, mApp.getPlayToManager().getZoneDisplayName(mApp.getPlayToManager().getCurrentZone()));
				}

				showErrorDialog(idDialog,
						title,
						message,
						true, false, false, false, 0);
			}
		}
	}

	/**
	 * Shows nothing after state save, while the unable-to-retrieve alert is tracked, or while any
	 * connectivity or progress dialog is attached. An existing error dialog with the same title
	 * and message is kept and no duplicate is shown; one with a different text is removed first.
	 */
	public void showErrorDialog(int idDialog, String title, String message, boolean showOk, boolean showCancel, boolean showRetry, boolean showEnterUser, int retryAction) {
		Log.v(TAG, "showErrorDialog(int idDialog, int title, int message, boolean showOk, boolean showCancel, boolean showRetry)");
		if ((!mIsSaveStateCalled) && (mUnableToRetrievePlayerDialog == null)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment noWifiDialog = getSupportFragmentManager().findFragmentByTag(NO_WIFI_DIALOG_TAG);
			if ((noWifiDialog == null) &&
				(getSupportFragmentManager().findFragmentByTag(NO_INTERNET_DIALOG_TAG) == null) &&
				(getSupportFragmentManager().findFragmentByTag(RECONNECTING_DIALOG_TAG) == null) &&
				(getSupportFragmentManager().findFragmentByTag(RETRIEVING_PLAYER_DIALOG_TAG) == null)) {
				Fragment prev = getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
				if (prev != null) {
					try {
						// Assumes the fragment under the error tag is a CustomDialogFragment,
						// since only this method adds fragments under that tag.
						CustomDialogFragment prevFragment = (CustomDialogFragment) prev;
						if ((prevFragment == null) ||
							(!title.equals(prevFragment.getTitle())) ||
							(!message.equals(prevFragment.getMessage()))) {
							ft.remove(prev);
							// The removal is committed on its own before show, which uses a
							// separate transaction of its own.
							ft.commit();
						} else
							return;
					} catch (IllegalStateException e) {
						Log.e(TAG, "Tried to remove dialog", e);
					}
				}
	
				DialogFragment newFragment = CustomDialogFragment.newErrorDialogInstance (idDialog, title, message, showOk, showCancel, showRetry, showEnterUser, retryAction);
				if (newFragment != null) {
					newFragment.show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
				}
			}
		}
	}

	public abstract void onErrorDialogOkClick(final int idDialog);
	public abstract void onErrorDialogCancelClick(final int idDialog);
	public abstract void onErrorDialogSettingsClick(final int idDialog);
	public abstract void onOrbjetDialogClick(final OrbjetContentRequest orbjetContentRequest, final OrbjetCategory category, final boolean restartMusic);

	public class DeleteLogFile extends TimerTask {

		@Override
		public void run() {
			// Example: an app name of "My App" gives "Logs-MyApp.log" in external storage root;
			// the delete result is ignored.
			String fileName = "Logs-" + getString(R.string.app_name) + ".log";
			fileName = fileName.replace(" ", "");
			File cacheFile = new File (Environment.getExternalStorageDirectory(), fileName);
			cacheFile.delete();
		}
	}
	
	protected void showSettings () {
		// The result returns to onActivityResult under SHOW_SETTINGS_REQUEST, where result code
		// 2001 triggers a reboot.
		startActivityForResult (new Intent(this, PreferenceActivity.class), SHOW_SETTINGS_REQUEST);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	protected void showSpeakerSetupNew()
	{
		// The hub menu title is passed as the "from" extra, and the slide animation matches the
		// settings screen.
		startActivityForResult(new Intent (this, SpeakerConnectActivity.class).putExtra("from", getResources().getString(R.string.HUB_MENU_TITLE)), SHOW_SPEAKER_SETUP_NEW_REQUEST);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	protected void showTroubleshooting()
	{
		startActivityForResult(new Intent (this, WizardActivity.class).putExtra("from", getResources().getString(R.string.HUB_MENU_TITLE)), SHOW_TROUBLESHOOT_REQUEST);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * Called by checkConnectionState only when either flag changes, before the no-Wi-Fi dialog is
	 * updated.
	 */
	protected abstract void connectionStateChanged();

	/**
	 * Finishes this screen and relaunches StartActivity; startActivity still works after finish
	 * because the activity is not yet destroyed.
	 */
	public void reboot() {
		Log.i (TAG, "reboot");
		if (!isFinishing()) {
			Log.i (TAG, "reboot-finish");
			finish();
		}
		Log.i (TAG, "reboot-start activity");
		startActivity(new Intent (BaseActivity.this, StartActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case SHOW_SETTINGS_REQUEST:
				Log.d(TAG,"onActivityResult Show settings");
				Log.d(TAG,"onActivityResult resultCode: " + resultCode);
				// 2001 from the settings screen means a reset: the application is flagged and the
				// app restarts through StartActivity.
				if(resultCode == 2001) {
					mApp.setMainReset(true);
					reboot();
				}
				break;
			case SEND_LOGS_REQUEST:
				// delete the sent log file after a delay
				Timer deleteLogTimer = new Timer();
				// Each send-logs result schedules its own Timer for the deletion.
				deleteLogTimer.schedule(new DeleteLogFile(), 5000);
				break;
			default:
				break;
		}
		// The soft keyboard is hidden after every result, whatever the request.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 2002 from any request flags the app for a fresh start and closes this screen.
		if (resultCode == 2002) {
			mApp.setStartApp(true);
			finish();
		}
	}

	public void onErrorDialogRetryClick(int mIdDialog, int mRetryAction) {
		Log.v(TAG, "onErrorDialogRetryClick(int mIdDialog)");
		// No retry action is handled here, so every value falls through to the default.
		switch (mRetryAction) {
			case 0:
			default:
				break;
		}
	}

	/**
	 * Sets the flags with no callback or dialog update. A later checkConnectionState with the same
	 * values then counts as no change. Note the argument order is internet, Wi-Fi, the reverse of
	 * checkConnectionState.
	 */
	public void setConnectionParameters (boolean hasInternet, boolean hasWifi) {
		this.mHasInternet = hasInternet;
		this.mHasWifi = hasWifi;
	}

	public boolean isSaveStateCalled() {
		return this.mIsSaveStateCalled;
	}

	@Override
	public void onDeviceUpdateAvailable(final Device device) {
		Log.v(TAG, "onPlayerUpdateAvailable()");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((BaseActivity.this instanceof MainActivity) && ((MainActivity) BaseActivity.this).isHome()) {
					((MainActivity) BaseActivity.this).refresh();
				}
			}
		});

		SharedPreferences settings = getSharedPreferences("prefFirmwareUpdate", 0);
		if ((settings != null) && (mApp.getPlayToManager().getCurrentZone() != null ))
		{

			if (device != null) {
				String playerID = mApp.getPlayToManager().getParsedPlayerID(device.getID());

				if ((this instanceof FirmwareUpgradeActivity) || (this instanceof WizardActivity) ||
						(this instanceof SelectDeviceActivity) || (this instanceof GroupDevicesActivity) ||
						(this instanceof OnboardeeListActivity) || (this instanceof StartActivity) ||
						(settings.getBoolean(playerID, false))) {
					return;
				}
				// The player is marked as notified before the dialog is built, so a repeat
				// callback returns early even if the prompt is never shown.
				settings.edit().putBoolean(playerID, true).commit();
			}

			

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The prompt is not stacked: a new one is built only when none is showing.
					if ((mFirwareUpdateDialog == null ) || (!mFirwareUpdateDialog.isShowing())) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this)
								.setIcon(R.drawable.icon_controller)
								.setTitle(getString(R.string.dialog_firmware_update_title))
								.setMessage(getString(R.string.dialog_firmware_update_message))
								.setNegativeButton(getString(R.string.dialog_firmware_later_button), null)
								.setPositiveButton(getString(R.string.dialog_firmware_show_me_button),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Log.v(TAG, "onClick(): Start Firmware Upgrade Activity");

												Intent intent = new Intent(BaseActivity.this, FirmwareUpgradeActivity.class);
												startActivity(intent);

												mFirwareUpdateDialog.dismiss();
												mFirwareUpdateDialog = null;
											}
										});

						mFirwareUpdateDialog = dialog.create();
						mFirwareUpdateDialog.setCancelable(false);
						mFirwareUpdateDialog.show();
					}
				}
			});
		}
	}

	@Override
	public void onDeviceUpdateStatusChanged(final String deviceName, final UpdateStatus updateStatus) {
		Log.d(TAG,"onPlayerUpdateStatusChanged");
		// Checked when the callback arrives; the posted Runnable does not check again.
		if (!mIsSaveStateCalled) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showFirmwareUpdateDialog(deviceName, updateStatus, BaseActivity.this);
				}
			});
		}
	}

	@Override
	public void onDeviceUpdateProgressChanged(final String deviceName, final double progress) {
	}

	@Override
	public void onDeviceUpdatePhysicalRebootRequired(final String deviceName) {
		// Opens the setup screen for the named device directly, without the saved-state check the
		// other callbacks use.
		startActivity(new Intent(this, FirmwareUpdateSetupActivity.class).putExtra("deviceName", deviceName));
	}

	@Override
	public void onCurrentPlayerInterruptibleChanged(Player player) {
		Log.d(TAG, "onCurrentPlayerInterruptibleChanged()");
		// Only MainActivity warns, and only when the player turns uninterruptible.
		if ((!player.isInterruptible()) && (this instanceof MainActivity)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showUninterruptibleDialog(0, BaseActivity.this, mApp.getPlayToManager().getCurrentZone());
				}
			});
		};
	}

	@Override
	public void onDeviceAdded(Device device) {
		Log.v(TAG, "onDeviceAdded()");
		
		//Getting added device and adding it to a list
		List<Device> newDevices = Arrays.asList(device);
		//Check for firmware update
		mApp.getPlayToManager().checkForFirmwareUpdate(newDevices);
	}

	@Override
	public void onDeviceRemoved(Device device) {
		Log.v(TAG, "onDeviceRemoved()");
		// Posted to the UI thread because the callback may arrive on another thread; only
		// MainActivity refreshes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ((BaseActivity.this instanceof MainActivity)) {
					((MainActivity)BaseActivity.this).refresh();
				}
			}
		});
	}

	@Override
	public void onDeviceDisplayNameChanged(Device device) {
		
	}

	@Override
	public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {
		
	}
}
