package com.teldebex.allplay.soundstage.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.upnp.skifta.SkiftaNetworkServiceException;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Runs the application's long commands off the UI thread, one at a time. Started with
 * Intent.ACTION_SYNC and the extras "receiver" (a ResultReceiver) and "command":
 * <ul>
 * <li>1 loads the application: initApplication once, then starts PlayToManager;</li>
 * <li>4 resets: signs the user out and resets the managers; it answers retCode 9.</li>
 * </ul>
 * Each command answers 3 on success, or -1 with "error" (5 connection, with "errorValue" 2 for a
 * timeout; 0 anything else) and "errorValue". The bundle always carries "command".
 */
@SuppressWarnings("deprecation")
public class ApplicationService extends IntentService {
	private static final String TAG = "ApplicationService";

	public static final int COMMAND_LOAD = 1;
	public static final int COMMAND_RESET = 4;

	private static final int RESULT_ERROR = -1;
	private static final int RESULT_DONE = 3;
	private static final int RET_CODE_RESET = 9;

	private static final int ERROR_UNKNOWN = 0;
	private static final int ERROR_CONNECTION = 5;
	private static final int ERROR_VALUE_TIMEOUT = 2;
	private static final int ERROR_VALUE_NO_CONNECTION = 3;

	public ApplicationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final ResultReceiver receiver = intent.getParcelableExtra("receiver");
		final int command = intent.getIntExtra("command", 0);
		final Bundle result = new Bundle();
		result.putInt("command", command);
		Log.d(TAG, "command " + command);

		switch (command) {
			case COMMAND_LOAD:
				loadApplication(receiver, result);
				break;
			case COMMAND_RESET:
				reset(receiver, result);
				break;
			default:
				Log.w(TAG, "Unknown command " + command);
				break;
		}
	}

	/**
	 * A later load finds the application initialised and the manager started, and only answers.
	 */
	private void loadApplication(ResultReceiver receiver, Bundle result) {
		final AllPlayApplication app = (AllPlayApplication) getApplication();
		try {
			if (!app.isInit()) {
				app.initApplication();
			}
			PlayToManager manager = app.getPlayToManager();
			if (!manager.isStarted()) {
				manager.startManager();
			}
			receiver.send(RESULT_DONE, result);
		} catch (SocketTimeoutException e) {
			fail(receiver, result, ERROR_CONNECTION, ERROR_VALUE_TIMEOUT, e);
		} catch (IOException e) {
			// Also BindException: the local web server could not take its port.
			fail(receiver, result, ERROR_CONNECTION, ERROR_VALUE_NO_CONNECTION, e);
		} catch (SkiftaNetworkServiceException e) {
			fail(receiver, result, ERROR_CONNECTION, ERROR_VALUE_NO_CONNECTION, e);
		} catch (ContentProviderException e) {
			fail(receiver, result, ERROR_UNKNOWN, e.getCode(), e);
		} catch (Exception e) {
			// Resources.NotFoundException, ParserConfigurationException, SAXException, and any
			// failure of the manager.
			fail(receiver, result, ERROR_UNKNOWN, 0, e);
		}
	}

	/**
	 * Signs the user out (the sign-in records in "prefFirstTime"; the accepted terms stay) and
	 * resets the managers, so the app starts again at sign-in.
	 */
	private void reset(ResultReceiver receiver, Bundle result) {
		final AllPlayApplication app = (AllPlayApplication) getApplication();
		try {
			boolean saved = getSharedPreferences("prefFirstTime", 0).edit()
					.remove("signinDone")
					.remove("facebooksigninDone")
					.commit();
			if (!saved) {
				fail(receiver, result, ERROR_UNKNOWN, 0, null);
				return;
			}
			if (app.isInit()) {
				app.reset();
			}
			result.putInt("retCode", RET_CODE_RESET);
			receiver.send(RESULT_DONE, result);
		} catch (RuntimeException e) {
			fail(receiver, result, ERROR_UNKNOWN, 0, e);
		}
	}

	private static void fail(ResultReceiver receiver, Bundle result, int error, int errorValue, Exception e) {
		Log.e(TAG, "command " + result.getInt("command") + " failed: error " + error + "/" + errorValue, e);
		result.putInt("error", error);
		result.putInt("errorValue", errorValue);
		receiver.send(RESULT_ERROR, result);
	}
}
