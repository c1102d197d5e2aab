package com.teldebex.allplay.soundstage.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: fonts, version and device info, network state, and the
 * small alert and progress dialogs.
 */
public class Utils {
	private static final String TAG = "Utils";

	public static Typeface antennaRG;
	public static Typeface antennaBD;
	public static Typeface antennaMD;

	/** The last uninterruptible or party mode alert, for dismissAlertDialog. */
	private static AlertDialog sAlertDialog;
	/** The dialog of showProgress, for hideProgress. */
	private static ProgressDialog sProgressDialog;
	/** The firmware update status dialog; a new status updates it while it shows. */
	private static AlertDialog sFirmwareDialog;
	private static Activity sFirmwareDialogActivity;

	/**
	 * Loads the Antenna fonts from the assets into antennaRG, antennaBD and antennaMD.
	 */
	public static void setTypeface(Context context) {
		if (antennaRG == null) {
			antennaRG = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-Regular.otf");
		}
		if (antennaBD == null) {
			antennaBD = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-Bold.otf");
		}
		if (antennaMD == null) {
			antennaMD = Typeface.createFromAsset(context.getAssets(), "fonts/Antenna-Medium.otf");
		}
	}

	/**
	 * On tablet resources, rotation follows the sensor. Otherwise the manifest orientation stays
	 * as it is.
	 */
	public static boolean checkIsTablet(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.isTablet)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return true;
		}
		return false;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	/**
	 * Version name and version code, for example "1.0 (1)".
	 */
	public static String getFullVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return (info == null) ? "" : info.versionName + " (" + info.versionCode + ")";
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
			return null;
		}
	}

	/**
	 * The kernel version from /proc/version on two lines: the release, then the builder and build
	 * number. The whole line when it has another form.
	 */
	public static String getFormattedKernelVersion() {
		String line;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				line = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read /proc/version", e);
			return "Unavailable";
		}
		if (line == null) {
			return "Unavailable";
		}
		Matcher m = Pattern.compile("Linux version (\\S+) \\((\\S+?)\\)(?:.*?(#\\d+))?").matcher(line);
		if (!m.find()) {
			return line;
		}
		return m.group(1) + "\n" + m.group(2) + (m.group(3) != null ? " " + m.group(3) : "");
	}

	/**
	 * The log buffer of this process (logcat -d). Empty when logcat cannot be run.
	 */
	public static StringBuilder dumpLog() {
		StringBuilder log = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot read logcat", e);
		}
		return log;
	}

	/**
	 * True when a data connection (of any kind) is up.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the device is not connected to a Wi-Fi network.
	 */
	public static boolean isWifiOff(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi == null || !wifi.isConnected();
	}

	/**
	 * The SSID of the Wi-Fi network the device is on, "" when unknown.
	 */
	public static String getWifiNetworkName(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String ssid = (info == null) ? null : info.getSSID();
		if (ssid == null || ssid.equals("<unknown ssid>")) {
			return "";
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
		if (Build.VERSION.SDK_INT >= 17) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean emailValidation(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A plain alert with an OK button.
	 */
	public static void buildAndShowAlertDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.alert_dialog_ok), null)
				.show();
	}

	/**
	 * A modal spinner with the message (none when null), until hideProgress.
	 */
	public static void showProgress(Context context, String message) {
		hideProgress();
		sProgressDialog = new ProgressDialog(context);
		sProgressDialog.setIndeterminate(true);
		sProgressDialog.setCancelable(false);
		if (message != null) {
			sProgressDialog.setMessage(message);
		}
		sProgressDialog.show();
	}

	public static void hideProgress() {
		if (sProgressDialog != null) {
			if (sProgressDialog.isShowing()) {
				sProgressDialog.dismiss();
			}
			sProgressDialog = null;
		}
	}

	/**
	 * Tells the user that the zone plays something that cannot be interrupted. idDialog 2 is the
	 * speaker list's Group button on a zone without party mode, which then cannot be grouped; any
	 * other id is a refused command.
	 */
	public static void showUninterruptibleDialog(int idDialog, Activity activity, Zone zone) {
		String name = (zone != null) ? PlayToManager.getInstance().getZoneDisplayName(zone)
				: activity.getString(R.string.base_this_speaker);
		String message = (idDialog == 2) ? activity.getString(R.string.base_no_party_mode_message, name)
				: activity.getString(R.string.base_uninterruptible_message, name);
		showAlertDialog(activity, activity.getString(R.string.base_uninterruptible_title), message);
	}

	/**
	 * Grouping needs at least two speakers with party mode on.
	 */
	public static void showPartyModeDialog(int idDialog, Activity activity) {
		showAlertDialog(activity, activity.getString(R.string.base_party_mode_title),
				activity.getString(R.string.base_party_mode_message));
	}

	private static void showAlertDialog(Activity activity, String title, String message) {
		dismissAlertDialog();
		sAlertDialog = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon_controller)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.alert_dialog_ok), null)
				.create();
		sAlertDialog.show();
	}

	/**
	 * Dismisses the last uninterruptible or party mode alert. Throws IllegalArgumentException when
	 * its window is gone.
	 */
	public static void dismissAlertDialog() {
		if (sAlertDialog != null) {
			AlertDialog dialog = sAlertDialog;
			sAlertDialog = null;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * True when the text is the id of a speaker input (line-in, Bluetooth...), not a track.
	 */
	public static boolean isExternalSource(String source, Context context) {
		return indexOfExternalSource(source, context) >= 0;
	}

	/**
	 * The name shown for an input id; the id itself when it is no known input.
	 */
	public static String getExternalSourceDisplayName(String contentSource, Context context) {
		int index = indexOfExternalSource(contentSource, context);
		if (index < 0) {
			return (contentSource == null) ? "" : contentSource;
		}
		return context.getResources().getStringArray(R.array.base_external_source_names)[index];
	}

	private static int indexOfExternalSource(String source, Context context) {
		if (source != null) {
			String[] ids = context.getResources().getStringArray(R.array.base_external_source_ids);
			for (int i = 0; i < ids.length; i++) {
				if (ids[i].equalsIgnoreCase(source.trim())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Shows the firmware update status of the named device: updating, done, battery too low or
	 * failed. NONE (no update under way) closes the dialog. A status arriving while the dialog
	 * shows on the same screen replaces its text.
	 */
	public static void showFirmwareUpdateDialog(String deviceName, UpdateStatus status, Activity activity) {
		if (status == UpdateStatus.NONE) {
			dismissFirmwareDialog();
			return;
		}
		String message;
		if (status == UpdateStatus.UPDATING) {
			message = activity.getString(R.string.base_firmware_updating, deviceName);
		} else if (status == UpdateStatus.SUCCESSFUL) {
			message = activity.getString(R.string.base_firmware_successful, deviceName);
		} else if (status == UpdateStatus.LOW_BATTERY) {
			message = activity.getString(R.string.base_firmware_low_battery, deviceName);
		} else {
			message = activity.getString(R.string.base_firmware_failed, deviceName);
		}
		if (sFirmwareDialog != null && sFirmwareDialog.isShowing() && sFirmwareDialogActivity == activity) {
			sFirmwareDialog.setMessage(message);
			return;
		}
		dismissFirmwareDialog();
		sFirmwareDialog = new AlertDialog.Builder(activity)
				.setIcon(R.drawable.icon_controller)
				.setTitle(activity.getString(R.string.base_firmware_status_title))
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.alert_dialog_ok), null)
				.create();
		sFirmwareDialogActivity = activity;
		sFirmwareDialog.show();
	}

	private static void dismissFirmwareDialog() {
		if (sFirmwareDialog != null) {
			AlertDialog dialog = sFirmwareDialog;
			sFirmwareDialog = null;
			sFirmwareDialogActivity = null;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
