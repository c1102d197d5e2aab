/*
 * A settings screen with two actions, reset and send logs, each confirmed through a
 * DialogLogoutPreference whose listener updateView attaches. Reset sends a command to
 * ApplicationService in an Intent that carries a ResultReceiver. The reply, delivered on mHandler,
 * either shows an error dialog or, for result 3 with retCode 9, starts RebootAsyncTask, which
 * flags the application for reset and finishes the parent activity. Send logs writes a log dump to
 * external storage in a background task and offers it through an email chooser. The file is
 * deleted five seconds after that chooser returns.
 */
package com.teldebex.allplay.soundstage.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.service.ApplicationService;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.teldebex.allplay.soundstage.view.DialogLogoutPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ToolsActivity extends android.preference.PreferenceActivity
{
	private static final String TAG = "ToolsActivity";

	protected static final String RESTARTING_DIALOG_TAG = "restartingDialog";

	/**
	 * Created on the UI thread when the activity is built, so ApplicationReceiver callbacks run on
	 * the main thread and may show dialogs.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Request code for the email chooser. onActivityResult matches it to schedule deletion of the
	 * log file.
	 */
	public static final int SEND_LOGS_REQUEST = 1001;

	private AllPlayApplication mApp = null;

	/**
	 * Kept across pause and resume. onPause only dismisses it, and onResume shows the same
	 * instance again while a reboot is still running.
	 */
	private ProgressDialog mRebootDialog = null;
	/**
	 * Non-null while a reboot is running. onResume uses this to decide whether to redisplay the
	 * dialog, and reboot() uses it to avoid starting a second task.
	 */
	private RebootAsyncTask mRebootAsyncTask = null;

	/**
	 * Set in onPause and onSaveInstanceState, and cleared in onStart and onResume. While it is
	 * true, service results are discarded instead of opening dialogs.
	 */
	private boolean mIsSaveStateCalled;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		Utils.checkIsTablet(this);

		mApp = (AllPlayApplication) getApplicationContext();

		// If the application is not initialised, the preferences are never loaded and the user is
		// sent to StartActivity instead.
		if (mApp.isInit())
		{
			addPreferencesFromResource(R.xml.tools_preferences);
			mIsSaveStateCalled = false;
		} else
		{
			startActivity(new Intent(this, StartActivity.class));
			finish();
		}
	}

	@Override
	protected void onStart()
	{
		Log.v(TAG, "onStart()");
		super.onStart();
		mIsSaveStateCalled = false;
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume()");
		super.onResume();
		mIsSaveStateCalled = false;
		updateView();

		// A running reboot brings its dialog back. Otherwise a dialog left over from a finished
		// reboot is dismissed and released.
		if (mRebootAsyncTask != null)
		{
			showRebootDialog();
		} else
		{
			if (mRebootDialog != null)
			{
				mRebootDialog.dismiss();
				mRebootDialog = null;
			}
		}

	}

	@Override
	protected void onPause()
	{
		Log.v(TAG, "onPause()");
		super.onPause();
		mIsSaveStateCalled = true;

		if (mRebootDialog != null)
			mRebootDialog.dismiss();

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		Log.v(TAG, "onSaveInstanceState(Bundle outState)");
		mIsSaveStateCalled = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the UI thread. Each preference gets its own ToolsDialogClickListener carrying its
	 * key, so one listener class can tell reset from send logs.
	 */
	public void updateView()
	{
		Log.v(TAG, "updateView()");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				final String title = getString(R.string.preference_reset);
				// The reset preference's key, title and dialog title all come from the same string
				// resource.
				DialogLogoutPreference resetPreference = (DialogLogoutPreference) findPreference(getString(R.string.preference_reset));
				resetPreference.setDialogTitle(title);
				resetPreference.setTitle(title);
				resetPreference.setOnClickListener(new ToolsDialogClickListener(resetPreference.getKey()));
				DialogLogoutPreference sendLogsPreference = (DialogLogoutPreference) findPreference(getString(R.string.preference_send_logs));
				sendLogsPreference.setOnClickListener(new ToolsDialogClickListener(sendLogsPreference.getKey()));
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Log.v(TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// The log file is deleted on a Timer thread 5000 ms after the chooser returns,
			// whatever the result code.
			case SEND_LOGS_REQUEST:
				final Timer timer = new Timer();
				timer.schedule(new DeleteLogFile(), 5000L);
				break;
			default:
				break;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A result code of 2002 from a child activity marks the app for restart and closes this
		// screen.
		if (resultCode == 2002)
		{
			mApp.setStartApp(true);
			finish();
		}
	}

	/**
	 * Builds a progress dialog once and reuses it. It cannot be cancelled by back or by an outside
	 * touch.
	 */
	void showRebootDialog()
	{
		if (mRebootDialog == null)
		{
			mRebootDialog = new ProgressDialog(this);
			mRebootDialog.setMessage(getString(R.string.preference_resetting));
			mRebootDialog.setCancelable(false);
			mRebootDialog.setCanceledOnTouchOutside(false);
		}
		mRebootDialog.show();
	}

	@SuppressLint("NewApi")
	void reboot()
	{
		Log.i(TAG, "reboot");

		// Does nothing while finishing or while a reboot task already exists, so at most one task
		// runs.
		if (isFinishing())
			return;

		if (mRebootAsyncTask == null)
		{
			mRebootAsyncTask = new RebootAsyncTask();

			// From Honeycomb on, plain execute() runs tasks one at a time. The thread pool
			// executor lets this task start without waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mRebootAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else
			{
				mRebootAsyncTask.execute();
			}
		}
	}

	/**
	 * Compares its key with the preference string resources, and acts only on the positive button.
	 */
	private class ToolsDialogClickListener implements DialogInterface.OnClickListener
	{
		private final String key;

		public ToolsDialogClickListener(final String key)
		{
			this.key = key;
		}

		@SuppressLint("NewApi")
		public void onClick(final DialogInterface dialog, final int which)
		{
			///////////////////////////////////
			// reset
			///////////////////////////////////

			if (key.equals(getString(R.string.preference_reset)))
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: // OK
						// ApplicationService reads the receiver from the "receiver" extra and the
						// command from the "command" extra, and answers through the receiver.
						final ApplicationReceiver receiver = new ApplicationReceiver(mHandler);
						final Intent intent = new Intent(Intent.ACTION_SYNC, null, ToolsActivity.this, ApplicationService.class);
						intent.putExtra("receiver", receiver);
						intent.putExtra("command", ApplicationService.COMMAND_RESET);
						startService(intent);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // Cancel
					case DialogInterface.BUTTON_NEUTRAL: // Neutral
					default:
						break;
				}
			}

			///////////////////////////////////
			// send logs
			///////////////////////////////////

			if (key.equals(getString(R.string.preference_send_logs)))
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: // OK
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							new CollectLogTask(ToolsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else
						{
							new CollectLogTask(ToolsActivity.this).execute();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE: // Cancel
					case DialogInterface.BUTTON_NEUTRAL: // Neutral
					default:
						break;
				}

			}
		}
	}

	private class ApplicationReceiver extends ResultReceiver
	{
		public ApplicationReceiver(final Handler handler)
		{
			super(handler);
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData)
		{
			Log.v(TAG, "onReceiveResult(final int resultCode, final Bundle resultData)");
			// The command defaults to 0 when the result carries none.
			final int command = resultData.getInt("command", 0);
			if (Log.isLoggable("Debug", Log.DEBUG))
				Log.d("Debug", "ToolsActivity.onReceiveResult command: " + command + ", resultCode: " + resultCode);

			// Results that arrive while the activity is finishing or after its state was saved are
			// dropped, not queued.
			if (isFinishing() || mIsSaveStateCalled)
				return;

			switch (resultCode)
			{
				// Result code -1 is an error. The dialog's message is set only for COMMAND_RESET,
				// so other commands show an empty message.
				case -1:
					final int error = resultData.getInt("error", -1);
					final int errorValue = resultData.getInt("errorValue", -1);
					Log.e(TAG, "error occured (" + error + "-" + errorValue + ")");
					String message = "";
					switch (command)
					{

						case ApplicationService.COMMAND_RESET:
							message = getString(R.string.error_reset);
							break;
					}
					final AlertDialog dialog = new AlertDialog.Builder(ToolsActivity.this).setTitle(getString(R.string.error_dialog_title)).setMessage(message)
							.setPositiveButton(getString(R.string.alert_dialog_ok), null).setCancelable(false).create();
					dialog.show();
					break;
				// Only retCode 9 starts the reboot; every other retCode for result 3 is ignored.
				case 3:
					final int retCode = resultData.getInt("retCode");

					switch (retCode)
					{
						case 9:
							reboot();
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * doInBackground writes the file and returns its canonical path, or null on any failure.
	 * onPostExecute sends the file only when a path came back and the activity is still alive.
	 */
	private class CollectLogTask extends AsyncTask<Void, Void, String>
	{
		private final WeakReference<ToolsActivity> mActivity;

		public CollectLogTask(final Context context)
		{
			mActivity = new WeakReference<ToolsActivity>((ToolsActivity) context);
		}

		@Override
		protected String doInBackground(final Void... params)
		{
			final ToolsActivity activity = mActivity.get();
			if (activity != null && !activity.isFinishing())
			{
				FileOutputStream fos;
				OutputStreamWriter osw;
				try
				{

					// The name is the app name with spaces removed. DeleteLogFile builds the same
					// name, so the two must change together.
					final String fileName = ("Logs-" + getString(R.string.app_name) + ".log").replace(" ", "");
					final StringBuilder logs = Utils.dumpLog();

					Log.d(TAG, "sending logs, before size = " + logs.length());

					final File cacheFile = new File(Environment.getExternalStorageDirectory(), fileName);
					cacheFile.createNewFile();
					final String canonicalPath = cacheFile.getCanonicalPath();
					fos = new FileOutputStream(cacheFile);
					osw = new OutputStreamWriter(fos, "UTF8");
					final PrintWriter pw = new PrintWriter(osw);

					// keep only the last 3 MB of the log
					final int keepOffset = Math.max(logs.length() - 3 * 1024 * 1024, 0);
					Log.d(TAG, "sending logs, keepOffset = " + keepOffset);
					// The limit counts characters. For example, 5,000,000 characters give
					// keepOffset = 5,000,000 − 3,145,728 = 1,854,272 characters removed from the
					// front.
					if (keepOffset > 0)
					{
						logs.delete(0, keepOffset);
					}

					Log.d(TAG, "sending logs, size = " + logs.length());
					pw.println(logs);
					pw.flush();
					pw.close();

					return canonicalPath;
				} catch (final Throwable tr)
				{
					// Any failure, including file creation or writing, logs the error and shows a
					// toast on the UI thread, then falls through to return null.
					Log.e(TAG, "CollectLogTask.doInBackground failed", tr);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(activity, "Couldn't send logs. USB storage might be turned on.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String fileName)
		{
			final ToolsActivity activity = mActivity.get();

			if (activity != null && !activity.isFinishing() && fileName != null)
			{
				// The date in the subject line is formatted with the device's default locale.
				final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss ZZZZ");

				final String deviceInfo = getString(R.string.device_info_fmt, getString(R.string.app_name), Utils.getFullVersionName(activity), Build.MODEL,
						Build.VERSION.RELEASE, Utils.getFormattedKernelVersion(), Build.DISPLAY);

				final File file = new File(fileName);

				final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The recipient, subject and body come from string resources and device details.
				// The log is attached by a file URI.
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
				{ getString(R.string.message_to) });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.message_subject, getString(R.string.app_name), dateFormat.format(new Date())));
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + deviceInfo);

				try
				{
					// Started for a result so that onActivityResult can schedule the file's
					// deletion. If no app handles the chooser, only a toast is shown and the file
					// stays.
					startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), SEND_LOGS_REQUEST);
				} catch (final ActivityNotFoundException ex)
				{
					Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Rebuilds the log file name and deletes the file. It runs on the Timer's thread, not the UI
	 * thread.
	 */
	class DeleteLogFile extends TimerTask
	{
		@Override
		public void run()
		{
			final String fileName = ("Logs-" + getString(R.string.app_name) + ".log").replace(" ", "");

			final File cacheFile = new File(Environment.getExternalStorageDirectory(), fileName);
			cacheFile.delete();
		}
	}

	/**
	 * onPreExecute shows the progress dialog. The background step resets the preference tab to 0,
	 * sets the application's reset flags, gives the parent activity result 2001 and finishes it.
	 */
	class RebootAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			showRebootDialog();
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			PreferenceActivity.sCurrentTab = 0;
			mApp.setMainReset(true);
			mApp.setResetApp(true);
			getParent().setResult(2001);
			getParent().finish();
			return null;
		}

		@Override
		protected void onPostExecute(final Void param)
		{
			// The dialog is dismissed only if this activity is not finishing. The task field is
			// cleared either way, so reboot() can run again.
			if (!isFinishing())
			{
				mRebootDialog.dismiss();
				mRebootDialog = null;
			}
			mRebootAsyncTask = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Marks the back navigation before the default handling closes the screen.
		PreferenceActivity.markGoingBack();
		super.onBackPressed();
	}
}
