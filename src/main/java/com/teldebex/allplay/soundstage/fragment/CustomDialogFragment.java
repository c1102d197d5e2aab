/*
 * Builds every dialog from its arguments bundle, so a dialog the fragment manager recreates looks
 * and behaves the same. The factories store the type, id, title, message and, for errors, the
 * button flags and retry action. onCreateDialog reads them back and builds either an indeterminate
 * ProgressDialog or an AlertDialog. Each button looks up the host when clicked and calls the
 * matching BaseActivity callback with the dialog id.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.BaseActivity;

/**
 * The app's dialogs: an indeterminate progress, the same with an Exit button, and an error dialog
 * whose buttons (OK, Cancel, Retry, Enter user) call back the host BaseActivity with the dialog id.
 */
public class CustomDialogFragment extends DialogFragment {

	private static final int TYPE_PROGRESS = 0;
	private static final int TYPE_EXITTABLE_PROGRESS = 1;
	private static final int TYPE_ERROR = 2;

	private static final String ARG_TYPE = "type";
	private static final String ARG_ID = "idDialog";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_SHOW_OK = "showOk";
	private static final String ARG_SHOW_CANCEL = "showCancel";
	private static final String ARG_SHOW_RETRY = "showRetry";
	private static final String ARG_SHOW_ENTER_USER = "showEnterUser";
	private static final String ARG_RETRY_ACTION = "retryAction";

	/**
	 * Settings go into the arguments rather than fields because only the arguments come back when
	 * the fragment is recreated.
	 */
	private static CustomDialogFragment newInstance(int type, int idDialog, String title, String message) {
		CustomDialogFragment fragment = new CustomDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		args.putInt(ARG_ID, idDialog);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A spinner with the message; cancelable tells whether back closes it.
	 */
	public static CustomDialogFragment newProgressIndeterminateInstance(int idDialog, String title, String message, boolean cancelable) {
		CustomDialogFragment fragment = newInstance(TYPE_PROGRESS, idDialog, title, message);
		fragment.setCancelable(cancelable);
		return fragment;
	}

	/**
	 * A spinner that waits for something the user may give up on: its Exit button closes the app.
	 */
	public static CustomDialogFragment newExittableProgressIndeterminateInstance(int idDialog, String title, String message) {
		CustomDialogFragment fragment = newInstance(TYPE_EXITTABLE_PROGRESS, idDialog, title, message);
		// Not cancelable, so back does not close it. Exit, or a dismiss from the host, is the only
		// way out.
		fragment.setCancelable(false);
		return fragment;
	}

	/**
	 * An error with the buttons asked for; Retry hands retryAction back to the host. Null when no
	 * button is asked for, since such a dialog could not be closed.
	 */
	public static CustomDialogFragment newErrorDialogInstance(int idDialog, String title, String message, boolean showOk,
			boolean showCancel, boolean showRetry, boolean showEnterUser, int retryAction) {
		// Callers must check for null before showing the result.
		if (!showOk && !showCancel && !showRetry && !showEnterUser) {
			return null;
		}
		CustomDialogFragment fragment = newInstance(TYPE_ERROR, idDialog, title, message);
		Bundle args = fragment.getArguments();
		args.putBoolean(ARG_SHOW_OK, showOk);
		args.putBoolean(ARG_SHOW_CANCEL, showCancel);
		args.putBoolean(ARG_SHOW_RETRY, showRetry);
		args.putBoolean(ARG_SHOW_ENTER_USER, showEnterUser);
		args.putInt(ARG_RETRY_ACTION, retryAction);
		// Not cancelable, so the dialog only closes through one of its buttons, and each button
		// reports the choice to the host.
		fragment.setCancelable(false);
		return fragment;
	}

	public String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}

	public String getMessage() {
		return getArguments().getString(ARG_MESSAGE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int type = args.getInt(ARG_TYPE);
		// Both progress types (0 and 1) share this path; only type 1 adds the Exit button.
		if (type != TYPE_ERROR) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setTitle(getTitle());
			dialog.setMessage(getMessage());
			if (type == TYPE_EXITTABLE_PROGRESS) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.base_dialog_exit),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								// getActivity is null if the fragment has been detached by the
								// time of the click; the click then does nothing.
								Activity activity = getActivity();
								if (activity != null) {
									// finishAffinity closes this activity and the activities below
									// it in the task that share its affinity.
									activity.finishAffinity();
								}
							}
						});
			}
			return dialog;
		}

		// The id is captured as a final local so that every button listener below can report it.
		final int idDialog = args.getInt(ARG_ID);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setMessage(getMessage());
		// Three button slots: OK is positive, Cancel negative, Retry neutral; Enter user takes the
		// first slot left free.
		boolean positiveFree = !args.getBoolean(ARG_SHOW_OK);
		boolean negativeFree = !args.getBoolean(ARG_SHOW_CANCEL);
		boolean neutralFree = !args.getBoolean(ARG_SHOW_RETRY);
		if (!positiveFree) {
			builder.setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					BaseActivity host = hostActivity();
					if (host != null) {
						host.onErrorDialogOkClick(idDialog);
					}
				}
			});
		}
		if (!negativeFree) {
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					BaseActivity host = hostActivity();
					if (host != null) {
						host.onErrorDialogCancelClick(idDialog);
					}
				}
			});
		}
		if (!neutralFree) {
			builder.setNeutralButton(getString(R.string.base_dialog_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					BaseActivity host = hostActivity();
					if (host != null) {
						// Passes both the dialog id and the stored retry action, which the host
						// maps to the action to run again.
						host.onErrorDialogRetryClick(idDialog, args.getInt(ARG_RETRY_ACTION));
					}
				}
			});
		}
		if (args.getBoolean(ARG_SHOW_ENTER_USER)) {
			DialogInterface.OnClickListener enterUser = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					BaseActivity host = hostActivity();
					if (host != null) {
						host.onErrorDialogSettingsClick(idDialog);
					}
				}
			};
			String text = getString(R.string.base_dialog_enter_user);
			// Enter user takes the first free slot in the order positive, neutral, negative. With
			// OK and Cancel shown and Retry not, it lands on neutral. With all three shown, no
			// slot is free and Enter user is not added.
			if (positiveFree) {
				builder.setPositiveButton(text, enterUser);
			} else if (neutralFree) {
				builder.setNeutralButton(text, enterUser);
			} else if (negativeFree) {
				builder.setNegativeButton(text, enterUser);
			}
		}
		return builder.create();
	}

	/**
	 * Null when the fragment is not attached or its activity is not a BaseActivity; each click
	 * listener checks for this.
	 */
	private BaseActivity hostActivity() {
		Activity activity = getActivity();
		return (activity instanceof BaseActivity) ? (BaseActivity) activity : null;
	}
}
