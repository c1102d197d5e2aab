package com.teldebex.allplay.soundstage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.GroupDevicesActivity;
import com.teldebex.allplay.soundstage.activity.MainNonActionBarActivity;
import com.teldebex.allplay.soundstage.activity.OnboardeeListActivity;
import com.teldebex.allplay.soundstage.activity.SelectDeviceActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.ImageDownloader;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectDeviceFragment extends Fragment implements PlayToManager.OnPlayersListChangedListener, View.OnClickListener, PlayToManager.OnPlayerStateChangedListener, PlayToManager.OnPlayerInterruptibleChangedListener, PlayToManager.OnPlayerPartyModeEnabledChangedListener, PlayToManager.OnZoneIDChangedListener {

    private static final String TAG = "SelectDeviceFragment";
    /**
     * Fragment tag for the "selecting player" progress dialog; the task looks it up by this tag so
     * that it shows at most one copy and can remove that copy when done.
     */
    private static final String SELECT_PLAYER_DIALOG_TAG = "selectPlayerDialog";
    private ListView mList;
    private Button mCancelButton;
    private Button mDoneButton;
    private Button mPauseAllButton;
    /**
     * Replaced by a new adapter on each non-empty pass of retrievePlayers; stays null until then.
     */
    private DataAdapter mAdapter;
    private View mEmptyView;
    private TextView emptyview;
    private Button new_device_button;
    /**
     * Latest zone list from PlayToManager, shared by the adapter and by the pause-all check; it is
     * reassigned on every retrievePlayers pass.
     */
    private List<Zone> mZones;
    private Typeface typeFaceRegular;
    private Typeface typefaceBold;

    /**
     * Set by the row click listener just before launchSelectPlayerTask runs, which reads it as the
     * zone to select.
     */
    private Zone            mZoneClicked;
    private ImageDownloader mImageDownloader;
    private PlayToManager mPlayToManager;
    /**
     * Host activity cast in onAttach; pause-all and stop-all are handed to it.
     */
    private PlayToManager.OnPlayerActionListener mOnPlayerActionListener;
    private OnFinishSelectDeviceListener mFinishListener;
    private LinearLayout left_button_layout;
    private View left_button_divider;

    /**
     * Gate for the runnables posted by update, updateDataSet and updatePauseAndStopAllButtons:
     * true only between an onResume that finds the views bound and the next onPause.
     */
    private boolean mIsViewCreated = false;

    private boolean mInitialized = false; // This boolean should be set to true
    // the first time initialize() is called
    private AllPlayApplication mApp = null; //Handle to AllPlayApplication

    // Container Activity must implement this interface
    public interface OnFinishSelectDeviceListener {
        /**
         * Called by SelectDeviceAsyncTask after the zone has been set without an exception.
         */
        public void onFinish();
    }

    // Container Activity must implement this interface
    public interface OnCommandToPlayerListener {
        public void commandToPlayer(int cmd);
    }

    /**
     * Returns a fragment with an empty arguments bundle; nothing in this class reads the
     * arguments.
     */
    static SelectDeviceFragment newInstance() {
        Log.v(TAG, "newInstance()");

        SelectDeviceFragment fragment = new SelectDeviceFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Needs mApp to be set, so it must not run before onCreate; callers check mInitialized first
     * so the downloader is created once per fragment.
     */
    private void initialize() {

        mPlayToManager = mApp.getPlayToManager();
        mImageDownloader = new ImageDownloader();
        mInitialized = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(Bundle savedInstanceState)");

        super.onCreate(savedInstanceState);

        // Handle to application context
        mApp = (AllPlayApplication)(getActivity().getApplicationContext());
        // When the application is not initialised yet, initialization is deferred to onCreateView
        // or onResume.
        if (mApp.isInit()) {
            initialize();
        }
        // Both fonts are loaded from the app assets once per fragment and reused for the buttons
        // and every list row.
        typeFaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");
        typefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Bold.otf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_select_device, container, false);

        // Only set up the views once the application is initialized


        if (mApp.isInit()) {

            // Covers the case where the application became initialised after onCreate ran.
            if (!mInitialized) {
                initialize();
            }
            mList = (ListView) view.findViewById(R.id.device_list_view);
            left_button_layout = (LinearLayout) view.findViewById(R.id.left_button_layout);
            left_button_divider = view.findViewById(R.id.left_button_divider);
            emptyview = (TextView) view.findViewById(R.id.emptyview);
            emptyview.setTypeface(Utils.antennaMD);
            new_device_button = (Button) view.findViewById(R.id.new_device_button);
            new_device_button.setTypeface(Utils.antennaBD);
            // Shown only when the zone list is empty; opens the power setup screen in the same way
            // as the action bar add button that retrievePlayers installs when zones exist.
            new_device_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Monoster_powersetup_fragment fr = new Monoster_powersetup_fragment();
                    // The transaction goes on the back stack so that Back returns to this list.
                    ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
                    // Static field of the host activity, set to 1 each time the power setup screen
                    // is opened from here.
                    SelectDeviceActivity.selected_pos = 1;
                }
            });

            mCancelButton = (Button) view.findViewById(R.id.cancel_button);
            mCancelButton.setTypeface(typeFaceRegular);
            mCancelButton.setVisibility(View.GONE);

            mDoneButton = (Button) view.findViewById(R.id.done_button);
            // The done button reuses its shared id but is labelled as player setup; onClick opens
            // the onboarding screen for it.
            mDoneButton.setText(getString(R.string.select_device_setup_player));

            mCancelButton.setVisibility(View.GONE);
            mDoneButton.setTypeface(typeFaceRegular);

            mPauseAllButton = (Button) view.findViewById(R.id.left_button);
            mPauseAllButton.setText(getString(R.string.select_device_option_pause_all_button));
            mPauseAllButton.setTypeface(typeFaceRegular);

            // updatePauseAndStopAllButtons() is handling enabling the button
            // based on state of players on devices.

            mCancelButton.setOnClickListener(this);
            mDoneButton.setOnClickListener(this);
            mPauseAllButton.setOnClickListener(this);


            // Inflated with no parent and added to the list's layout by hand, because a ListView
            // only toggles the visibility of its empty view and does not place it.
            mEmptyView = inflater.inflate(R.layout.list_users_no_item, null, false);
            TextView emptyViewText = (TextView) mEmptyView.findViewById(R.id.no_user_text);
            emptyViewText.setTypeface(typeFaceRegular);

            emptyViewText.setText(R.string.dialog_devicelist_no_device_found);

            // Let the empty view fill the list area
            mEmptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.device_list_view_layout);

            listLayout.addView(mEmptyView);

            mList.setEmptyView(mEmptyView);
            // mAdapter is still null on the first pass; retrievePlayers attaches each adapter it
            // creates as the scroll listener.
            mList.setOnScrollListener(mAdapter);

            mDoneButton.setVisibility(View.VISIBLE);

            // Fills the list at once; mIsViewCreated is still false here, so this direct call is
            // the only way the first pass can happen before onResume.
            retrievePlayers();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated(Bundle savedInstanceState)");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach(Activity activity)");

        if (Log.isLoggable("ApplicationState", Log.DEBUG)) {
            Log.d("ApplicationState", "SelectDeviceFragment.onAttach Fragment TAG: " + getTag());
        }
        super.onAttach(activity);

        // Both casts must succeed; if either fails the ClassCastException is rethrown carrying the
        // activity's text, so attaching to any other activity stops here.
        try {
            mOnPlayerActionListener = (PlayToManager.OnPlayerActionListener) activity;
            mFinishListener = (OnFinishSelectDeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnFinishSelectDeviceListener");
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        // Listeners are only registered once the application is initialised, because
        // mPlayToManager is null before that.
        if (mApp.isInit()) {

            if (mInitialized == false) {
                initialize();
            }

            // Set the isViewCreated flag first thing so that the update check can determine if
            // this fragment's view has been created or not. onCreateView binds the widgets only
            // while the application is initialised, so an unbound view does not count.
            mIsViewCreated = mList != null;
            mPlayToManager.addOnPlayersListChangedListener(this);
            mPlayToManager.addOnPlayerStateChangedListener(this);
            mPlayToManager.addOnPlayerInterruptibleChangedListener(this);
            mPlayToManager.addOnPlayerPartyModeEnabledChangedListener(this);
            mPlayToManager.addOnZoneIDChangedListener(this);
            // Resumes the downloader that onPause paused; it also runs against the activity while
            // scrolling, see onScrollStateChanged.
            mImageDownloader.resume(getActivity());
            // Rebuilds the list after registration, picking up any zone changes that happened
            // while the fragment was paused.
            update();
        }
        // Static views of the host's action bar header; they are set on every resume, even when
        // the application is not initialised, so the activity must have assigned them before this
        // fragment resumes.
        SelectDeviceActivity.addView.setVisibility(View.VISIBLE);
        SelectDeviceActivity.customtextview.setVisibility(View.GONE);
        SelectDeviceActivity.customimageview.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");

        super.onPause();

        // mPlayToManager and mImageDownloader are set only by initialize(), and onResume registers
        // and resumes only after it has run, so there is nothing to undo while it has not.
        if (mInitialized) {
            mPlayToManager.removeOnPlayersListChangedListener(this);
            mPlayToManager.removeOnPlayerStateChangedListener(this);
            mPlayToManager.removeOnPlayerInterruptibleChangedListener(this);
            mPlayToManager.removeOnPlayerPartyModeEnabledChangedListener(this);
            mPlayToManager.removeOnZoneIDChangedListener(this);
            // Clearing the flag makes any runnable already posted by update or the button check do
            // nothing once it runs.
            mIsViewCreated = false;
            mImageDownloader.pause();
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView()");

        super.onDestroyView();
        if (mInitialized) {
            // Releases the downloader created by initialize; a fragment whose application never
            // became initialised has none to release.
            mImageDownloader.release();
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");

        super.onDestroy();

        // Runs even if no dialog is showing; an IllegalArgumentException from the dismissal is
        // only logged so that destruction carries on.
        try {
            // Make sure dialogs are dismissed
            Utils.dismissAlertDialog();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: Error dismissing uninterruptible dialog");
        }
    }

    public void onClick(View v) {
        Log.v(TAG, "onClick(View view)");

        switch (v.getId()) {

            case R.id.cancel_button:
                // Skipped once the host has saved its state, so that no navigation starts after
                // onSaveInstanceState.
                if (!((SelectDeviceActivity) getActivity()).mIsSaveStateCalled) {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.done_button:
                // Start onboarding a new device
                if (!((SelectDeviceActivity) getActivity()).mIsSaveStateCalled) {
                    // Opens the onboarding flow for a new device rather than finishing this
                    // screen.
                    startActivity(new Intent(getActivity(), OnboardeeListActivity.class));
                }
                break;
            case R.id.left_button:
                // Forwarded to the host through OnPlayerActionListener, guarded against a detached
                // or finishing activity.
                launchPauseAll();
                break;
            case R.id.right_button:
                launchStopAll();
                break;
            default:
                break;

        }
    }

    /**
     * Refreshes the whole screen from PlayToManager's current zones, running on the UI thread
     * because it touches views; update() posts it there. With no zones it shows the empty text and
     * the new-device button and hides the list; otherwise it builds a fresh DataAdapter over the
     * new list and recomputes the pause-all button.
     */
    private void retrievePlayers() {
        Log.v(TAG, "retrievePlayers()");

        // The list is read again on every pass, so each zone event leads to a full rebuild and no
        // incremental change.
        mZones = mPlayToManager.getAvailableZones();

        Log.d(TAG, "Players: " + mZones.size());
        if (mZones.size() == 0) {
            // A new header is inflated and its views are stored in the activity's static fields,
            // replacing whatever header was installed before; its add button is hidden because the
            // new-device button below takes its place.
            SelectDeviceActivity.customview = getActivity().getLayoutInflater().inflate(R.layout.customview_headerstrip, null);
            ImageView addView = (ImageView) SelectDeviceActivity.customview.findViewById(R.id.done_button);
            SelectDeviceActivity.customtextview = (TextView) SelectDeviceActivity.customview.findViewById(R.id.customtextview);
            SelectDeviceActivity.customimageview = (ImageView) SelectDeviceActivity.customview.findViewById(R.id.customimageview);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            addView.setVisibility(View.GONE);
            getActivity().getActionBar().setCustomView(SelectDeviceActivity.customview);
            System.out.println("09032016 inside mzones");
            emptyview.setVisibility(View.VISIBLE);
            new_device_button.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
            left_button_divider.setVisibility(View.GONE);
            left_button_layout.setVisibility(View.GONE);

        } else {
            // This branch reuses the header already held in SelectDeviceActivity.customview, so
            // that static field must be set before any zone is listed.
            ImageView addView = (ImageView) SelectDeviceActivity.customview.findViewById(R.id.done_button);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            addView.setVisibility(View.VISIBLE);
            // Closes the activity's drawers, then opens the power setup screen on the back stack,
            // as the empty-list button does.
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDeviceActivity.emDrawerLayout.closeDrawers();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Monoster_powersetup_fragment fr = new Monoster_powersetup_fragment();
                    ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
                    SelectDeviceActivity.selected_pos = 1;
                }
            });
            getActivity().getActionBar().setCustomView(SelectDeviceActivity.customview);
            System.out.println("09032016 else mzones");
            emptyview.setVisibility(View.GONE);
            new_device_button.setVisibility(View.GONE);
            left_button_divider.setVisibility(View.VISIBLE);
            left_button_layout.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
            // Wraps the same list object held in mZones, so the adapter and the pause-all check
            // see the same zones.
            mAdapter = new DataAdapter(getActivity(), mZones);
            mList.setAdapter(mAdapter);
            mList.setOnScrollListener(mAdapter);
            updatePauseAndStopAllButtons();
        }

    }

    /**
     * Enables pause-all only when at least one zone is both interruptible and PLAYING. For
     * example, zones PLAYING and interruptible, PAUSED, and PLAYING but not interruptible give a
     * count of 1, so the button is enabled; with the first one paused the count is 0 and it is
     * disabled.
     */
    private void updatePauseAndStopAllButtons() {
        Log.v(TAG, "updatePauseAndStopAllButtons()");

        if (!isRemoving() && mIsViewCreated) {
            // Posted to the UI thread because the PlayToManager callbacks that reach this method
            // may arrive on other threads.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    boolean isInterruptible = false;
                    if (mZones != null) {
                        int i = 0;
                        for (Zone z: mZones) {
                            if (z != null) {
                                if (z.isInterruptible() && z.getPlayerState() == PlayerState.PLAYING) {
                                    i++;
                                }
                            }
                        }
                        isInterruptible = i > 0;
                        // Checked again inside the runnable because the fragment may have been
                        // paused or removed between posting and running.
                        if (!isRemoving() && mIsViewCreated) {
                            mPauseAllButton.setEnabled(isInterruptible);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the fragment is attached to a live activity and a zone has been clicked.
     * From Honeycomb on, the thread-pool executor is used because plain execute() there runs tasks
     * one after another on a single serial executor.
     */
    @SuppressLint("NewApi")
    public void launchSelectPlayerTask() {
        Log.v(TAG, "launchSelectPlayerTask()");

        if (getActivity() != null && !getActivity().isFinishing() && mZoneClicked != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SelectDeviceAsyncTask(getActivity(), mZoneClicked, mFinishListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            } else {
                new SelectDeviceAsyncTask(getActivity(), mZoneClicked, mFinishListener)
                .execute();
            }
        }
    }

    /**
     * Moves the slow setCurrentZone call off the UI thread, bracketing it with a progress dialog
     * and ending in either onFinish or an error alert.
     */
    protected class SelectDeviceAsyncTask extends AsyncTask<Void, Void, Throwable> {

        private static final String TAG = "SelectDeviceAsyncTask";
        /**
         * Held weakly so that a task still running does not keep a destroyed activity in memory;
         * each step re-reads it and gives up when it is gone.
         */
        private final WeakReference<SelectDeviceActivity> mActivity;
        private final Zone mZone;
        private final PlayToManager mPlayToManager;
        private final OnFinishSelectDeviceListener mFinishListener;

        // This is to avoid "flashing" of the dialog.
        private long mStartTime = 0;

        /**
         * The context must be a SelectDeviceActivity or the cast throws. mStartTime stays 0 unless
         * onPreExecute shows the dialog, and a zero value turns off the minimum display time in
         * doInBackground.
         */
        public SelectDeviceAsyncTask(Context activity, Zone zone, OnFinishSelectDeviceListener finishListener) {
            super();

            mActivity = new WeakReference<SelectDeviceActivity>((SelectDeviceActivity)activity);
            mZone = zone;
            mPlayToManager = mApp.getPlayToManager();
            mFinishListener = finishListener;

        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "onPreExecute()");

            SelectDeviceActivity activity = mActivity.get();
            // No dialog is shown after the host has saved its state, because showing a
            // DialogFragment then would throw.
            if (activity == null || activity.isFinishing() || activity.isSaveStateCalled()) {
                Log.d(TAG, "[onPreExecute] activity is null or finishing");
                return;
            }

            CustomDialogFragment loadingDialog = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SELECT_PLAYER_DIALOG_TAG);
            // A dialog that is already showing is left alone, and the timer is then not started,
            // so this task will not hold it open for the minimum time.
            if (loadingDialog == null || loadingDialog.isRemoving()) {
                loadingDialog = CustomDialogFragment.newProgressIndeterminateInstance(0, null, activity.getString(R.string.dialog_progress_selecting_player), false);
                loadingDialog.show(activity.getSupportFragmentManager(), SELECT_PLAYER_DIALOG_TAG);
                mStartTime = System.currentTimeMillis();
            }
        }

        /**
         * Returns the Throwable thrown by setCurrentZone, or null on success, so onPostExecute can
         * choose between the error alert and onFinish.
         */
        @Override
        protected Throwable doInBackground(Void... params){
            Log.v(TAG, "doInBackground(Void... paramArrayOfParams)");

            try{
                SelectDeviceActivity activity = mActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    // Skipped if the activity has gone or is finishing; null is then returned, but
                    // onPostExecute also returns early in that case.
                    mPlayToManager.setCurrentZone(mZone, true);
                }
            } catch (Throwable e) {
                Log.e(TAG, "SelectDeviceAsyncTask", e);
                return e;
            }

            // Keeps the dialog up for at least 1000 ms. For example, if the dialog appeared 300 ms
            // ago the thread sleeps 700 ms more; if 1200 ms have passed it does not sleep. An
            // interrupt only shortens the wait.
            if (mStartTime > 0) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - mStartTime < 1000) {
                    try {
                        Thread.sleep(1000 - (currentTime - mStartTime));
                    } catch (InterruptedException e) {

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            Log.v(TAG, "onPostExecute(Boolean result)");

            // The callbacks below need a live activity; if it is gone the dialog is left to the
            // FragmentManager and onFinish is not called.
            SelectDeviceActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "[onPostExecute] activity is null or finishing");
                return;
            }

            Fragment loadingDialog = activity.getSupportFragmentManager().findFragmentByTag(SELECT_PLAYER_DIALOG_TAG);
            // The dialog is removed only if it is still attached and not already on its way out.
            if (loadingDialog != null && !loadingDialog.isRemoving() && loadingDialog.isAdded()) {
                try {
                    // Removed with a plain commit; if the state has already been saved the commit
                    // throws IllegalStateException, which is logged and otherwise ignored.
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.remove(loadingDialog);
                    ft.commit();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Tried to remove dialog", e);
                }
            } else {
                Log.d(TAG, "[onPostExecute] select player dialog not found.");
            }

            // A failure leaves the user on this screen with an alert naming the zone; only a
            // success calls onFinish, which lets the host close the selection.
            if (throwable != null) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity.get()).setIcon(R.drawable.icon_controller)
                        .setMessage("Unable to Select " + mZone.getDisplayName());
                dialog.setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            } else {
                mFinishListener.onFinish();
            }

        }
    }

    /**
     * Guarded so that a click arriving while detached or finishing is ignored.
     */
    public void launchPauseAll() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mOnPlayerActionListener.pauseAll();
        }
    }

    public void launchStopAll() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            mOnPlayerActionListener.stopAll();
        }
    }

    // ===========================================================================
    // Listener callback interface implementations
    // ===========================================================================

    @Override
    public void onZoneAdded(Zone zone) {
        // Zone additions and removals, list changes and the other events below all lead to a full
        // rebuild through update().
        update();
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        update();
    }

    @Override
    public void onPlayersListChanged(Zone zone) {
        update();
    }

    /**
     * Left empty on purpose; the listener interface requires it.
     */
    @Override
    public void onZoneSelected(Zone zone) {
        // this fragment doesn't need the selection event.
        // it fires the selection
    }

    // ===========================================================================
    // Private
    // ===========================================================================

    final class ZoneHolder extends PlayerHolder{
        //Mapping for whole zone entry
    }

    /**
     * Row holder for a zone with one player; the icon and name are bound only when the row is
     * inflated, so a recycled row keeps them.
     */
    final class SimplePlayerHolder extends PlayerHolder{
        //Mapping for single player entry
        public TextView deviceName;
        public ImageView deviceIcon;
    }

    /**
     * Implement ViewHolder pattern to improve scrolling performance
     * on the listview of zones.
     * ViewHolder pattern reduces the numbers of calls to findViewById at rebind time
     */
    abstract class PlayerHolder {
        //Common fields
        public TextView dataLabel;
        /**
         * Looked up again on every bind in getView, so these fields always match the row they are
         * tagged on.
         */
        public ImageView playerStateIcon;
        public Button groupButton;
        public LinearLayout deviceInfoLayout;
    }



    /**
     * Adapter over one snapshot of the zone list; it also serves as the list's scroll listener so
     * the image downloader can pause during flings.
     */
    private class DataAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        private static final String TAG = "SelectDeviceFragment.DataAdapter";
        private final LayoutInflater mInflater;
        private final List<Zone> mData;
        private final Context mContext;

        public DataAdapter(Context context, List<Zone> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
            mContext = context;
        }

        /**
         * A null list counts as empty.
         */
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

        public Object getItem(int position) {
            Log.v(TAG, "getItem(int position)");

            return mData.get(position);
        }

        public long getItemId(int position) {
            Log.v(TAG, "getItemId(int position)");

            return position;
        }

        @Override
        /**
         * Renders a single zone entry in the list of zones.
         *
         * Both zones that have multiple players and zones that have a single player are displayed as zones. If the zone has a single
         * player, it will be displayed with the name of the zone
         */
        public View getView(int position, View convertView, ViewGroup parent){
            // A zone with more than one player uses the whole-zone layout and lists each player's
            // name; other zones use the single-device layout. A recycled row is reused only if its
            // tag holds the matching holder type, otherwise a new row is inflated. The group
            // button, state icon and label are then bound the same way for both kinds.
            Log.d(TAG, "getView(int position, View convertView, ViewGroup parent)");

            //Zone to be bound to list item
            final Zone zone = mData.get(position);
            PlayerHolder holder = null;

            //Details Layout
            LinearLayout playersInZoneLayout = null;
            boolean isGroup = false;
            if (zone.getPlayers().size() > 1) {
                //If the zone has more than one player, show the info about all zones in the device_info_layout
                isGroup = true;
            }

            if(!isGroup){
                //Use or inflate a single player for the single player holder pattern
                if (convertView != null && convertView.getTag() instanceof SimplePlayerHolder) {
                    // A recycled single-device row whose zone has no players is hidden and
                    // returned without binding; a freshly inflated row takes the normal path.
                    if (zone.getPlayers().size() <= 0) {
                        convertView.setVisibility(View.GONE);
                        return convertView;
                    }
                    // A row hidden that way is shown again when reused for a zone with players.
                    convertView.setVisibility(View.VISIBLE);
                    holder = (PlayerHolder)convertView.getTag();
                } else {
                    holder = new SimplePlayerHolder();
                    convertView = mInflater.inflate(R.layout.list_item_device, null, false);
                    ((SimplePlayerHolder) holder).deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
                    ((SimplePlayerHolder) holder).deviceName = (TextView) convertView.findViewById(R.id.device_name);
                    ((SimplePlayerHolder) holder).deviceName.setTypeface(typefaceBold);
                }
            }else{
                // Use or inflate a whole zone for the zone holder pattern
                if(convertView != null && convertView.getTag() instanceof ZoneHolder){
                    holder = (PlayerHolder)convertView.getTag();
                } else {
                    holder = new ZoneHolder();

                    convertView = mInflater.inflate(R.layout.list_item_device_whole_zone, null, false);
                }
                //Fill linear layout with the contents of the layout

                //Clear layout view and add the new contents
                playersInZoneLayout = (LinearLayout) convertView.findViewById(R.id.devices_layout);
                // Rows from an earlier bind are cleared first, so a recycled zone row does not
                // pile up player rows.
                playersInZoneLayout.removeAllViews();
            }

            holder.dataLabel = (TextView) convertView.findViewById(R.id.data_label);
            holder.groupButton = (Button) convertView.findViewById(R.id.group_button);
            holder.playerStateIcon = (ImageView) convertView.findViewById(R.id.play_pause_button);
            holder.deviceInfoLayout = (LinearLayout) convertView.findViewById(R.id.device_info_layout);
            // The tag lets the next getView call recognise this row's kind when it is recycled.
            convertView.setTag(holder);

            if(!isGroup){
                //Render a SimplePlayerHolder with a single player

                ((SimplePlayerHolder) holder).deviceName.setText(zone.getDisplayName());
                setIcon(zone.isAudioSupported(), ((SimplePlayerHolder)holder).deviceIcon);
            }else{
                //Render a ZoneHolder by rendering each player in the group

                List<Player> players = zone.getPlayers();

                // One row per player. For example, a zone of three players adds three name rows to
                // devices_layout.
                for(int i = 0; i < players.size(); i++){
                    Player player = players.get(i);
                    //Inflate a LinearLayout with the Layout list_item_device_in_zone
                    LinearLayout playerLayout = (LinearLayout) mInflater.inflate(R.layout.list_item_device_in_zone, null, false);

                    TextView playerName = (TextView) playerLayout.findViewById(R.id.device_name);
                    playerName.setText(player.getDisplayName());
                    playerName.setTypeface(typefaceBold);

                    playersInZoneLayout.addView(playerLayout);
                }
                // Group rows take the group icon, while single rows go through setIcon.
                ImageView playerIcon = (ImageView) convertView.findViewById(R.id.device_icon);
                playerIcon.setImageResource(R.drawable.device_icon_group);

            }

            //Render the group button

            //Dim party mode button background
            if(!zone.isPartyModeEnabled()){
                // The tint is set or cleared on every bind, because a recycled row would otherwise
                // keep the previous zone's dimmed or plain look.
                holder.groupButton.getBackground().setColorFilter(getResources().getColor(R.color.group_btn_disabled), PorterDuff.Mode.SRC_IN);
                holder.groupButton.setTextColor(getResources().getColor(R.color.white));
            }else{
                holder.groupButton.getBackground().setColorFilter(null);
                holder.groupButton.setTextColor(getResources().getColor(R.color.white));
            }
            holder.groupButton.setTypeface(typeFaceRegular);
            holder.groupButton.setVisibility(View.VISIBLE);
            holder.groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Only load Group Devices dialog if the player can be grouped and there are more than one grouped settings
                    //are available
                    if(mPlayToManager != null){
                        // The zone itself lacks party mode, so the uninterruptible dialog with
                        // code 2 is shown instead of the grouping screen.
                        if (!zone.isPartyModeEnabled()) {
                            ((SelectDeviceActivity) getActivity()).dismissBackPressedDialog();
                            Utils.showUninterruptibleDialog(2, getActivity(), zone);
                        } else if (mPlayToManager.getPartyModeEnabledPlayers().size() <= 1) {
                            ((SelectDeviceActivity) getActivity()).dismissBackPressedDialog();
                            // Grouping needs at least two party-mode players; with one or none,
                            // the party mode dialog with code 3 is shown.
                            Utils.showPartyModeDialog(3, getActivity());
                        } else {
                            // The zone ID is passed as the "zoneID" extra so the grouping screen
                            // knows which zone to open.
                            startActivity(new Intent(getActivity(), GroupDevicesActivity.class).putExtra("zoneID", zone.getID()));
                        }
                    } else {
                        // With no manager there is no party-mode check, so the grouping screen
                        // opens straight away.
                        startActivity(new Intent(getActivity(), GroupDevicesActivity.class).putExtra("zoneID", zone.getID()));
                    }

                }
            });

            //Render the play state icon and data label

            MediaItem mediaItem = null;
            // A zone with no playlist, or no current item, is shown as nothing playing.
            if (zone.getPlaylist() != null) {
                mediaItem = zone.getPlaylist().getCurrentItem();
            }

            if (mediaItem != null) {

                holder.playerStateIcon.setVisibility(View.VISIBLE);
                holder.deviceInfoLayout.setVisibility(View.VISIBLE);
                String title = mediaItem.getTitle();
                String contentSource = mediaItem.getContentSource();

                //Check if we are playing from an external source by checking the title and content source of the mediaItem
                if (Utils.isExternalSource(title, getActivity()) && Utils.isExternalSource(contentSource, getActivity())) {

                    // An external source is recognised only when both the title and the content
                    // source test as external; the label then shows the source's display name in
                    // brackets and the state icon is hidden.
                    holder.playerStateIcon.setVisibility(View.GONE);
                    holder.dataLabel.setText("["+ Utils.getExternalSourceDisplayName(contentSource, getActivity()) + "]");
                } else {
                    // Render the player state and the title or the contentSource
                    if (!TextUtils.isEmpty(title)) {
                        // The artist is appended only when it is non-empty, so title "Song" with
                        // artist "Band" reads "Song - Band", while an empty artist leaves just
                        // "Song".
                        if (mediaItem.getArtist() != null && mediaItem.getArtist().length() > 0) {
                            holder.dataLabel.setText(title + " - " + mediaItem.getArtist());
                        } else {
                            holder.dataLabel.setText(title);
                        }
                    } else if (!TextUtils.isEmpty(contentSource)) {

                        holder.playerStateIcon.setVisibility(View.GONE);
                        holder.dataLabel.setText("["+Utils.getExternalSourceDisplayName(contentSource, getActivity())+"]");

                    } else {
                        // A recycled row would otherwise keep the previous zone's label.
                        holder.dataLabel.setText("");
                    }
                }

                //Render the state icon
                holder.dataLabel.setVisibility(View.VISIBLE);
                // PLAYING, BUFFERING and TRANSITIONING share the play icon, and PAUSED and STOPPED
                // share the pause icon; any other state keeps the image the row already had.
                switch (zone.getPlayerState()) {
                    case PLAYING:
                        holder.playerStateIcon.setImageResource(R.drawable.icon_select_device_play);
                        break;
                    case BUFFERING:
                        holder.playerStateIcon.setImageResource(R.drawable.icon_select_device_play);
                        break;
                    case PAUSED:
                        holder.playerStateIcon.setImageResource(R.drawable.icon_select_device_pause);
                        break;
                    case STOPPED:
                        holder.playerStateIcon.setImageResource(R.drawable.icon_select_device_pause);
                        break;
                    case TRANSITIONING:
                        holder.playerStateIcon.setImageResource(R.drawable.icon_select_device_play);
                        break;
                }
            } else {
                //Hide the state icon and show the nothing-playing label

                holder.deviceInfoLayout.setVisibility(View.VISIBLE);
                holder.playerStateIcon.setVisibility(View.GONE);
                // Rows with no current media item hide the state icon and use the fixed
                // nothing-playing text.
                holder.dataLabel.setText(getString(R.string.select_device_nothing_playing));
                holder.dataLabel.setVisibility(View.VISIBLE);
                holder.playerStateIcon.setVisibility(View.GONE);
            }

            // Select the zone on click.
            convertView.setOnClickListener(new OnZoneClickedListener(zone));
            holder.dataLabel.setTypeface(typeFaceRegular);
            return convertView;
        }

        /**
         * Sets the audio device icon whatever the flag holds.
         */
        void setIcon(boolean audio, ImageView deviceIcon) {
            deviceIcon.setImageResource(R.drawable.device_icon_audio);
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }


        /**
         * Image loading is paused while the list flings and resumed on every other scroll state,
         * so resume may be called many times in a row.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Compared against the platform constant; idle and touch scrolling both resume.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageDownloader.pause();
            } else {
                mImageDownloader.resume(mContext);
            }
        }

        /**
         * Click Listener class for a zone. Sets the zone as the current zone.
         */
        class OnZoneClickedListener implements View.OnClickListener {

            /**
             * Each row gets its own listener bound to the zone it showed when bound.
             */
            private final Zone mZone;

            public OnZoneClickedListener(Zone zone) {

                mZone = zone;
            }

            /**
             * Does nothing once the host has saved its state.
             */
            public void onClick(View v) {

                Log.v(TAG, "onClick(View v)");

                if (!((SelectDeviceActivity) getActivity()).mIsSaveStateCalled) {
                    // Tapping the zone that is already current skips the task: Back is pressed and
                    // the main screen is started.
                    if (mZone.equals(mPlayToManager.getCurrentZone())) {
                        getActivity().onBackPressed();
                        startActivity(new Intent(getActivity(), MainNonActionBarActivity.class));
                    } else {
                        // Stored in the fragment field because launchSelectPlayerTask reads the
                        // zone from there, not from an argument.
                        mZoneClicked = mZone;
                        launchSelectPlayerTask();
                    }

                }
            }
        }

    };

    /**
     * Entry point for every PlayToManager callback here; the state is checked both before posting
     * and in the runnable, since a pause can fall between the two.
     */
    void update() {

        if (!isRemoving() && mIsViewCreated) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!isRemoving() && mIsViewCreated) {
                        retrievePlayers();
                    }
                }
            });

        }
    }

    /**
     * Redraws the current rows without fetching the zones again, unlike update; the list's adapter
     * must be a DataAdapter at that point or the cast fails.
     */
    void updateDataSet() {

        if (!isRemoving() && mIsViewCreated) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!isRemoving() && mIsViewCreated) {
                        // Notify data set changed to force re-inflation of each
                        // list view row.
                        ((DataAdapter) mList.getAdapter()).notifyDataSetChanged();
                    }

                }
            });
        }

    }

    @Override
    public void onPlayerStateChanged(Zone zone) {
        update();
        // The button check runs in addition to the rebuild; retrievePlayers also runs it, but only
        // when zones exist.
        updatePauseAndStopAllButtons();
    }

    @Override
    public void onZoneDisplayNameChanged(Zone zone) {

        update();

    }

    /**
     * Only the zone list is rebuilt here; the pause-all state follows from that rebuild.
     */
    @Override
    public void onInterruptibleChanged(Player player, boolean isInterruptible) {

        update();

    }

    @Override
    public void onPlayerPartyModeEnabledChangedListener(Player player, boolean partyModeEnabled) {
        update();
    }

    /**
     * A zone whose ID changed is picked up by rebuilding the list from PlayToManager.
     */
    @Override
    public void onZoneIDChanged(Zone zone, String oldZoneID) {
        update();
    }

}
