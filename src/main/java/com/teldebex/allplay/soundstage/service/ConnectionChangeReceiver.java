package com.teldebex.allplay.soundstage.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.provider.ConnectionChangeListener;
import com.teldebex.allplay.soundstage.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Watches connectivity (registered for CONNECTIVITY_ACTION by AllPlayApplication). Each registered
 * screen is told whether Wi-Fi and the internet are up; the listener is told when the network
 * (its name) changes and when the Wi-Fi MAC or IP address appears or changes.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "ConnectionChangeReceiver";

	private static ConnectionChangeReceiver sInstance;

	private final List<BaseActivity> mActivities = new ArrayList<BaseActivity>();
	private ConnectionChangeListener mListener;

	private boolean mHasWifi;
	private boolean mHasInternet;
	private String mNetworkName = "";
	private String mMacAddress;
	private String mIpAddress;

	public static synchronized ConnectionChangeReceiver getInstance() {
		if (sInstance == null) {
			sInstance = new ConnectionChangeReceiver();
		}
		return sInstance;
	}

	/**
	 * Reads the current state, right after registration.
	 */
	public void initConnection(Context context) {
		update(context.getApplicationContext());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		update(context.getApplicationContext());
	}

	/**
	 * Adds the screen to those told of changes, and gives it the current state first.
	 */
	public synchronized void addActivity(BaseActivity activity) {
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
		activity.setConnectionParameters(mHasInternet, mHasWifi);
	}

	public synchronized void removeActivity(BaseActivity activity) {
		mActivities.remove(activity);
	}

	/**
	 * One listener at a time; null removes it.
	 */
	public synchronized void setConnectionChangeListener(ConnectionChangeListener listener) {
		mListener = listener;
	}

	private void update(Context context) {
		boolean hasWifi = !Utils.isWifiOff(context);
		boolean hasInternet = Utils.isNetworkAvailable(context);
		String networkName = hasWifi ? Utils.getWifiNetworkName(context) : "";
		String mac = null;
		String ip = null;
		if (hasWifi) {
			WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
				ip = formatIpAddress(info.getIpAddress());
			}
		}
		Log.d(TAG, "wifi " + hasWifi + ", internet " + hasInternet + ", network \"" + networkName + "\"");

		List<BaseActivity> activities;
		ConnectionChangeListener listener;
		boolean networkChanged;
		boolean addressChanged;
		synchronized (this) {
			networkChanged = hasWifi != mHasWifi || hasInternet != mHasInternet || !networkName.equals(mNetworkName);
			addressChanged = hasWifi && mac != null && ip != null && (!mac.equals(mMacAddress) || !ip.equals(mIpAddress));
			mHasWifi = hasWifi;
			mHasInternet = hasInternet;
			mNetworkName = networkName;
			if (addressChanged) {
				mMacAddress = mac;
				mIpAddress = ip;
			}
			activities = new ArrayList<BaseActivity>(mActivities);
			listener = mListener;
		}

		final boolean wifi = hasWifi;
		final boolean internet = hasInternet;
		for (final BaseActivity activity : activities) {
			// Runs at once on the UI thread; initConnection may come from a worker thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.checkConnectionState(wifi, internet);
				}
			});
		}
		if (listener != null) {
			if (networkChanged) {
				listener.onNetworkChanged(networkName);
			}
			if (addressChanged) {
				listener.onNewMacOrIpAddress(mac, ip);
			}
		}
	}

	/**
	 * WifiInfo gives the IPv4 address as an int with the first byte lowest; 0 means none.
	 */
	private static String formatIpAddress(int address) {
		if (address == 0) {
			return null;
		}
		return String.format(Locale.US, "%d.%d.%d.%d", address & 0xff, (address >> 8) & 0xff,
				(address >> 16) & 0xff, (address >> 24) & 0xff);
	}
}
