/*
 * Lists the known AllPlay devices with each one's firmware update state, and lets the user start
 * an update for one device or for all devices that have new firmware. retrieveDevices merges
 * PlayToManager's current and updating devices into one list sorted by name, and DataAdapter
 * renders it. While the fragment is resumed it is registered for device and update events, and
 * each event funnels into update (a full rebuild) or updateDataSet (a redraw only), both of which
 * run on the UI thread. mFirwareUpdateDialog and mSelectedDevice are shared between the list rows
 * and the update-all button so that only one confirmation dialog exists at a time. Confirming an
 * update starts it through PlayToManager and replaces frame_container with
 * Monoster_firmware_upgrade_first_fragment.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.ImageDownloader;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeDeviceFragment extends
        Fragment
        implements
        PlayToManager.OnDeviceListChangedListener,
        View.OnClickListener,
        PlayToManager.OnDeviceUpdatingRemovedListener,
        PlayToManager.OnDeviceUpdateAvailableListener,
        PlayToManager.OnDeviceUpdateStatusChangedListener
{
    private final static String LOGTAG = "UpgradeDeviceFragment";

    private PlayToManager mPlayToManager;

    /**
     * True only from onResume to onPause, and only when onCreateView bound the list; update and
     * updateDataSet do nothing while it is false.
     */
    private boolean mIsViewCreated = false;
    /**
     * Set once initialize has fetched mPlayToManager and created mImageDownloader; onPause and
     * onDestroyView use it to skip teardown of objects that were never created.
     */
    private boolean mInitialized = false;

    private ListView mList;
    private TextView mUpdateStateText;
    private Button mUpdateAllButton;

    private Button mCloseButton;

    /**
     * Rebuilt by every retrieveDevices call; it holds the same mDeviceList reference that
     * retrieveDevices clears and refills.
     */
    private DataAdapter mAdapter;
    private List<Device> mDeviceList;
    /**
     * Display names in sorted order, built alongside mDeviceList; getView reads it by row position
     * when a device reports an empty display name.
     */
    private List<String> mDevicesNameList;
    private View mEmptyView;

    private ImageDownloader mImageDownloader;

    private AllPlayApplication mApp = null;

    private Typeface typeface;

    /**
     * Non-null exactly while a confirmation dialog (single device or update all) is open; both
     * dialog builders refuse to create a second one while it is set.
     */
    AlertDialog mFirwareUpdateDialog = null;
    /**
     * Device whose single-device dialog is open; stays null for the update-all dialog, so
     * checkDeviceAndDismissDialog only checks the device's presence in the single-device case.
     */
    private Device mSelectedDevice= null;

    /**
     * Attaches an empty argument Bundle so the fragment can be recreated by the framework with the
     * usual arguments object.
     */
    static UpgradeDeviceFragment newInstance()
    {
        Log.v(LOGTAG, "newInstance()");

        UpgradeDeviceFragment fragment = new UpgradeDeviceFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Must run only after the application reports isInit, because the manager comes from the
     * application; onCreate, onCreateView and onResume all call it lazily under that condition.
     */
    private void initialize()
    {
        mPlayToManager = mApp.getPlayToManager();
        mImageDownloader = new ImageDownloader();
        mInitialized = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(LOGTAG, "onCreate(Bundle savedInstanceState)");

        super.onCreate(savedInstanceState);
        // The application context is cast to AllPlayApplication to reach the shared PlayToManager
        // and its init flag.
        mApp = (AllPlayApplication) getActivity().getApplicationContext();

        // If the application is not ready yet, initialisation is deferred to onCreateView or
        // onResume, whichever first sees isInit true.
        if (mApp.isInit())
        {
            initialize();
        }
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.v(LOGTAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_upgrade_device, container, false);
        // When the application is not initialised, the bare layout is returned with no widgets
        // bound, leaving mList null; onResume then leaves mIsViewCreated false, so no refresh
        // runs.
        if (mApp.isInit())
        {
            if (!mInitialized)
            {
                initialize();
            }

            mList = (ListView) view.findViewById(R.id.device_list_view);

            mCloseButton = (Button) view.findViewById(R.id.done_button);
            mCloseButton.setTypeface(typeface);
            mCloseButton.setOnClickListener(this);

            mUpdateAllButton = (Button) view.findViewById(R.id.update_all_button);
            mUpdateAllButton.setTypeface(typeface);
            mUpdateAllButton.setOnClickListener(this);
            // Disabled until retrieveDevices asks the manager whether any device has a firmware
            // update.
            mUpdateAllButton.setEnabled(false);


            // Footer holding the "update in progress" text that getView and the dialogs show or
            // hide.
            View footerView = inflater.inflate(R.layout.list_item_footer_upgrade_device, container, false);
            mUpdateStateText = (TextView) footerView.findViewById(R.id.update_state_text);
            mUpdateStateText.setTypeface(typeface);

            // empty view shown when no devices are found
            mEmptyView = inflater.inflate(R.layout.list_users_no_item, null, false);
            TextView emptyViewText = (TextView) mEmptyView.findViewById(R.id.no_user_text);
            emptyViewText.setTypeface(typeface);
            emptyViewText.setText(R.string.dialog_devicelist_no_device_found);
            mEmptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.device_list_view_layout);
            // The empty view must sit in the view hierarchy for ListView to toggle its visibility;
            // ListView shows it while the adapter count is zero.
            listLayout.addView(mEmptyView);
            mList.setEmptyView(mEmptyView);

            // mAdapter is still null on the first creation here; retrieveDevices attaches each
            // adapter it creates as the scroll listener.
            mList.setOnScrollListener(mAdapter);
            // Added before retrieveDevices sets the adapter; on platform versions before 4.4,
            // ListView accepts footers only before an adapter is set.
            mList.addFooterView(footerView);

            retrieveDevices();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.v(LOGTAG, "onActivityCreated(Bundle savedInstanceState)");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        Log.v(LOGTAG, "onAttach(Activity activity)");
        if (Log.isLoggable("ApplicationState", Log.DEBUG))
        {
            Log.d("ApplicationState", "UpgradeDeviceFragment.onAttach Fragment TAG: " + getTag());
        }

        super.onAttach(activity);
    }

    @Override
    public void onResume()
    {
        Log.v(LOGTAG, "onResume()");
        super.onResume();
        if (mApp.isInit())
        {
            if (!mInitialized)
            {
                initialize();
            }

            // Listeners are registered on resume and removed on pause, so callbacks reach this
            // fragment only while it is in the foreground. The list is refreshed only if
            // onCreateView bound the widgets, which it skips while the application is not
            // initialised.
            mIsViewCreated = mList != null;
            mPlayToManager.addOnDeviceListChangedListener(this);

            mPlayToManager.addOnDeviceUpdatingRemovedListener(this);
            mPlayToManager.addOnDeviceUpdateAvailable(this);
            mPlayToManager.addOnDeviceUpdateStatusChangedListener(this);
            // Image loading resumes with the activity context; onPause pauses it again.
            mImageDownloader.resume(getActivity());

            // Rebuilds the list at once, so events missed while paused are reflected.
            update();
        }
    }

    @Override
    public void onPause()
    {
        Log.v(LOGTAG, "onPause()");
        super.onPause();

        // mPlayToManager and mImageDownloader are set by initialize, and onResume registers and
        // resumes only after it has run, so there is nothing to undo while it has not.
        if (mInitialized)
        {
            mPlayToManager.removeOnDeviceListChangedListener(this);
            mPlayToManager.removeOnDeviceUpdatingRemovedListener(this);
            mPlayToManager.removeOnDeviceUpdateAvailable(this);
            mPlayToManager.removeOnDeviceUpdateStatusChangedListener(this);
            // Clearing it makes any update or updateDataSet runnable already posted do nothing
            // when it runs.
            mIsViewCreated = false;

            mImageDownloader.pause();
        }
    }

    @Override
    public void onDestroyView()
    {
        Log.v(LOGTAG, "onDestroyView()");
        super.onDestroyView();

        if (mInitialized)
        {
            // Released with the view; onResume's resume call would follow a new onCreate only if
            // initialisation runs again.
            mImageDownloader.release();
        }
    }

    @Override
    public void onDestroy()
    {

        Log.v(LOGTAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        Log.v(LOGTAG, "onClick(View view)");
        switch (view.getId())
        {
            case R.id.done_button:
                // Leaves the screen through the activity's normal back handling, which pops this
                // fragment if it is on the back stack.
                getActivity().onBackPressed();
                break;

            case R.id.update_all_button:
                updateAllDevices();
                break;

            default:
                break;
        }
    }

    private void updateAllDevices()
    {

        Log.v(LOGTAG, "updateAllDevices()");

        // Nothing happens while any confirmation dialog, including a single-device one, is already
        // open.
        if(mFirwareUpdateDialog  == null)
        {

            // Platform 23 and later use the device-default alert dialog style; earlier versions
            // use the dark device-default theme constant.
            int style = Build.VERSION.SDK_INT >= 23 ? android.R.style.Theme_DeviceDefault_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),style)
                .setIcon(R.drawable.icon_controller)
                .setTitle(getString(R.string.dialog_firmware_update_title))
                .setMessage(getString(R.string.dialog_firmware_update_all_message));
            dialog.setPositiveButton(getString(R.string.firmware_activity_update_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {

                /* User clicked OK so do some stuff */
                    Log.v(LOGTAG, "onClick(final DialogInterface dialog, final int whichButton)");
                    // The list may be null before the first retrieveDevices, or empty. In either
                    // case nothing is started; the button closes the dialog all the same, so the
                    // field is cleared for the next one.
                    if ((mDeviceList == null)
                            || mDeviceList.isEmpty())
                    {
                        mFirwareUpdateDialog = null;
                        return;
                    }

                    // Starts an update for each device with new firmware; the status text and
                    // empty-view change are repeated per device but end in the same state.
                    for (final Device aDevice : mDeviceList)
                    {
                        if (aDevice.haveNewFirmware() == true)
                        {
                            mPlayToManager.performFirmwareUpdate(aDevice);
                            mUpdateStateText.setVisibility(View.VISIBLE);
                            mUpdateStateText.setText(getString(R.string.update_all_player_state_text));
                            mList.setEmptyView(null);

                        }

                    }


                    // The replacement is pushed on the back stack, so back returns to this list;
                    // it happens even when no device in a non-empty list had new firmware.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Monoster_firmware_upgrade_first_fragment fr = new Monoster_firmware_upgrade_first_fragment();
                    ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
                    mFirwareUpdateDialog.dismiss();
                    mFirwareUpdateDialog = null;
                }
            });
            dialog.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mFirwareUpdateDialog != null)
                    {
                        mFirwareUpdateDialog.dismiss();
                        mFirwareUpdateDialog = null;
                    }
                }
            });
            // Not cancelable, so only the two buttons close it, and both reset
            // mFirwareUpdateDialog so the next request can open a new one.
            mFirwareUpdateDialog = dialog.create();
            mFirwareUpdateDialog.setCancelable(false);
            mFirwareUpdateDialog.show();

        }
    }

    /**
     * Callback contract that passes an integer command code to whoever handles device commands.
     */
    public interface OnCommandToDeviceListener
    {
        void commandToDevice(int commandIntent);
    }

    /**
     * Callback contract with no arguments signalling that device selection has finished.
     */
    public interface OnFinishSelectDeviceListener
    {
        void onFinish();
    }


    // ---------------------------------------------------------------------------------------------
    private void retrieveDevices()
    {
        Log.v(LOGTAG, "retrieveDevices()");
        if (mDeviceList != null)
        {
            mDeviceList.clear();
            mDevicesNameList.clear();
        }
        else
        {
            mDeviceList = new ArrayList<Device>();
            mDevicesNameList = new ArrayList<String>();
        }

        // Keyed by device ID, so a device that appears in both the full list and the updating list
        // is kept once.
        Map<String, String> deviceIdNameMap = new HashMap<String, String>();
        for (Device device : mPlayToManager.getAllDevices())
        {
            deviceIdNameMap.put(device.getID(), device.getDisplayName());
        }
        for (Device device : mPlayToManager.getUpdatingDevices())
        {
            // The manager's updating names list is read at the same index as the device in the
            // updating devices list, and this name replaces any name taken from the full list.
            String updatingDeviceName = mPlayToManager.getUpdatingDeviceNames().get(mPlayToManager.getUpdatingDevices().
                    indexOf(device));
            deviceIdNameMap.put(device.getID(), updatingDeviceName);
        }

        mDevicesNameList.addAll(deviceIdNameMap.values());
        // Natural String order is case-sensitive: "Kitchen", "den", "Attic" sort to "Attic",
        // "Kitchen", "den".
        Collections.sort(mDevicesNameList);

        List<Device> allDevicesList = new ArrayList<Device>();
        // Current devices come first, so for an ID present in both lists the device object from
        // getAllDevices is the one matched below.
        allDevicesList.addAll(mPlayToManager.getAllDevices());
        allDevicesList.addAll(mPlayToManager.getUpdatingDevices());

        // Maps each sorted name back to a device through the ID map; the entry found is removed,
        // so two devices both named "Den" with IDs a and b are matched to a and then b, not to the
        // same device twice.
        for (String deviceNameSorted : mDevicesNameList)
        {
            String deviceID = null;
            for (Map.Entry<String, String> entry : deviceIdNameMap.entrySet())
            {
                if (deviceNameSorted.equals(entry.getValue()))
                {
                    deviceID = entry.getKey();
                    break;
                }
            }

            if (deviceID != null)
            {
                deviceIdNameMap.remove(deviceID);
                Device deviceObject = null;
                for (Device device : allDevicesList)
                {
                    if (deviceID.equals(device.getID()))
                    {
                        deviceObject = device;
                        break;
                    }
                }

                if (deviceObject != null)
                {
                    mDeviceList.add(deviceObject);
                    // Removing the matched object shortens later searches and keeps one object
                    // from being added twice.
                    allDevicesList.remove(deviceObject);
                }
            }
        }

        // A new adapter is created for every rebuild and re-registered as scroll listener, since
        // the one set in onCreateView may have been null.
        mAdapter = new DataAdapter(getActivity(), mDeviceList);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(mAdapter);

        // Enabled when the manager reports that any device has a firmware update, independent of
        // what the list shows.
        mUpdateAllButton.setEnabled(mPlayToManager.getDevicesHaveFirmwareUpdate());
    }

    // ---------------------------------------------------------------------------------------------
    // abstract device
    abstract class DeviceHolder
    {
        /**
         * Bound in getView to one of two progress views, depending on whether the device reports
         * progress.
         */
        public ProgressBar loadingFirmware;
        public TextView dataLabel;
        public ImageView deviceUpdateIcon;
    }

    // ---------------------------------------------------------------------------------------------
    // simple device
    final class SimpleDeviceHolder extends DeviceHolder
    {
        public ImageView deviceIcon;
        public TextView deviceName;
    }

    @Override
    public void onDeviceAdded(Device device)
    {
        Log.d(LOGTAG, "onDeviceAdded");

        // Wraps the single new device in a list so the manager checks firmware only for it, then
        // rebuilds the list.
        List<Device> devices = Arrays.asList(device);
        mPlayToManager.checkForFirmwareUpdate(devices);

        update();

    }

    private void dismissUpgradeDialog()
    {
        // Checked before posting and again inside the runnable, because a dialog button may clear
        // the field before the runnable runs.
        if ((mFirwareUpdateDialog != null)
                && mFirwareUpdateDialog.isShowing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mFirwareUpdateDialog != null)
                    {
                        mFirwareUpdateDialog.dismiss();
                        mFirwareUpdateDialog = null;
                        // Also clears the selected device so the next row click can open a dialog.
                        mSelectedDevice = null;
                    }
                }
            });
        }
    }

    private void checkDeviceAndDismissDialog()
    {

        // Closes any open dialog when no device still has an update; otherwise closes a
        // single-device dialog only when its device can no longer be found by ID.
        if (mPlayToManager.getDevicesHaveFirmwareUpdate() == false)
        {
            dismissUpgradeDialog();
        }
        else if (mSelectedDevice != null)
        {
            Device device = mPlayToManager.getDevice(mSelectedDevice.getID());
            if (device == null)
            {
                dismissUpgradeDialog();
            }
        }

    }

    @Override
    public void onDeviceRemoved(Device device)
    {
        Log.d(LOGTAG, "onDeviceRemoved");

        checkDeviceAndDismissDialog();

        update();
    }

    @Override
    public void onDeviceDisplayNameChanged(Device device)
    {
        // Only redraws the rows, which read the display name in getView; the sort order is not
        // recomputed until the next full rebuild.
        updateDataSet();
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device,
            ConnectionState connectionState)
    {

    }

    private class DataAdapter
            extends
            BaseAdapter
            implements
            AbsListView.OnScrollListener
    {
        private final static String LOGTAG = "UpgradeDeviceFragment.DataAdapter";
        private final List<Device> mData;
        private final LayoutInflater mInflater;
        private final Context mContext;

        public DataAdapter(Context context, List<Device> data)
        {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
            mContext = context;
        }

        @Override
        public int getCount()
        {
            // An adapter built on a null list reports zero rows instead of throwing.
            return (mData != null) ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            Log.v(LOGTAG, "getItem(int position)");
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            Log.v(LOGTAG, "getItemId(int position)");
            // Row position doubles as the item ID, so IDs are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            final Device device = mData.get(position);
            SimpleDeviceHolder holder;
            // A recycled row is reused only if it carries a SimpleDeviceHolder tag.
            if (view != null && view.getTag() instanceof SimpleDeviceHolder)
            {
                holder = (SimpleDeviceHolder) view.getTag();
                // The recycled row may have shown the other progress view for a different device,
                // so the old one is hidden before the holder is pointed at this device's view.
                holder.loadingFirmware.setVisibility(View.GONE);
            }
            else
            {
                holder = new SimpleDeviceHolder();
                view = mInflater.inflate(R.layout.list_item_firmwareupdate_device, null, false);
            }

            // Child views are looked up again on every bind, including recycled rows.
            holder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
            holder.deviceName = (TextView) view.findViewById(R.id.device_name);
            holder.dataLabel = (TextView) view.findViewById(R.id.data_label);
            holder.deviceUpdateIcon = (ImageView) view.findViewById(R.id.update_icon);
            // Devices that report progress get the determinate progress bar; others get the
            // indeterminate loading view.
            boolean isProgressSupported = device.isFirmwareUpdateProgressSupported();
            holder.loadingFirmware = isProgressSupported ? (ProgressBar) view
                    .findViewById(R.id.firmware_progress_bar) : (ProgressBar) view
                    .findViewById(R.id.loading_firmware);

            view.setTag(holder);

            // modify state as necessary
            holder.deviceName.setText(device.getDisplayName().isEmpty() ? mDevicesNameList.get(position) : device
                    .getDisplayName());
            holder.deviceUpdateIcon.setVisibility(View.GONE);
            holder.loadingFirmware.setVisibility(View.GONE);
            holder.dataLabel.setEnabled(true);
            holder.dataLabel.setTypeface(typeface);
            holder.deviceIcon.setEnabled(true);
            holder.deviceName.setEnabled(true);

            // Rows start disabled, so a click listener left on a recycled row from an earlier
            // binding does nothing unless the branch below enables it again.
            view.setEnabled(false);

            // modify the device's content based on if it needs an update or if it is updating
            UpdateStatus updateStatus = device.getUpdateStatus();

            // Only a device with no update under way and new firmware available becomes clickable
            // and shows the update icon.
            if ((updateStatus == UpdateStatus.NONE) && (device.haveNewFirmware() == true))
            {
                view.setEnabled(true);
                view.setOnClickListener(new OnDeviceClickedListener(device));
                holder.deviceUpdateIcon.setVisibility(View.VISIBLE);
                holder.dataLabel.setText(getString(R.string.firmware_update_available));
            }
            else if ((updateStatus == UpdateStatus.SUCCESSFUL) && (device.isPhysicalRebootRequired()))
            {
                holder.deviceUpdateIcon.setVisibility(View.VISIBLE);
                holder.dataLabel
                        .setText(getString(R.string.firmware_update_physical_reboot_required));
            }
            else
            {
                if (updateStatus == UpdateStatus.LOW_BATTERY)
                {
                    holder.dataLabel.setText(getString(R.string.firmware_update_low_battery));
                }
                else if ((updateStatus == UpdateStatus.UPDATING)
                        || (updateStatus == UpdateStatus.SUCCESSFUL))
                {
                    holder.dataLabel.setText(getString(R.string.firmware_update_in_progress_message));
                    holder.loadingFirmware.setVisibility(View.VISIBLE);

                    if (isProgressSupported)
                    {
                        // Progress is truncated to an int, so 42.7 shows as 42.
                        holder.loadingFirmware.setProgress((int) device.getFirmwareUpdateProgress());
                    }
                }
                else
                {
                    holder.dataLabel.setText(getString(R.string.firmware_uptodate));
                }

                holder.dataLabel.setEnabled(false);
                holder.deviceIcon.setEnabled(false);
                holder.deviceName.setEnabled(false);
            }

            // Each row bind may change the footer text: a row that is updating shows it; a row
            // that is not updating hides it only when the manager reports no device updating;
            // otherwise it is left as is.
            if ((updateStatus == UpdateStatus.UPDATING)
                    || mPlayToManager.getDevicesInUpdatingState())
            {
                if (updateStatus == UpdateStatus.UPDATING)
                {
                    mUpdateStateText.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                mUpdateStateText.setVisibility(View.GONE);

            }

            return view;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }


        class OnDeviceClickedListener implements View.OnClickListener
        {
            /**
             * Device captured when the row was bound, so the dialog acts on that device even if
             * the list is rebuilt while the dialog is open.
             */
            private final Device mDevice;

            public OnDeviceClickedListener(Device device)
            {
                mDevice = device;
            }

            @Override
            public void onClick(View v)
            {
                Log.v(LOGTAG, "onClick(View v)");

                // Make sure only one instance exists for the dialog and for the click handling

                if(mSelectedDevice == null && mFirwareUpdateDialog == null)
                {
                    mSelectedDevice = mDevice;
                    int style = Build.VERSION.SDK_INT >= 23 ? android.R.style.Theme_DeviceDefault_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),style)
                            .setIcon(R.drawable.icon_controller)
                            .setTitle(getString(R.string.dialog_firmware_update_title))
                            .setMessage(getString(R.string.firmware_will_update, mDevice.getDisplayName()));

                    dialog.setPositiveButton(getString(R.string.firmware_activity_update_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {

                /* User clicked OK so do some stuff */

                            Log.v(LOGTAG, "onClick(final DialogInterface dialog, final int whichButton)");
                            // The update starts before the fragment is replaced, and the selection
                            // is cleared so a later row click is not blocked.
                            mPlayToManager.performFirmwareUpdate(mDevice);
                            mUpdateStateText.setVisibility(View.VISIBLE);
                            mUpdateStateText.setText(getString(R.string.update_state_text));
                            mList.setEmptyView(null);
                            mSelectedDevice = null;

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            Monoster_firmware_upgrade_first_fragment fr = new Monoster_firmware_upgrade_first_fragment();
                            ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();

                            if(mFirwareUpdateDialog != null)
                            {
                                mFirwareUpdateDialog.dismiss();
                                mFirwareUpdateDialog = null;
                            }
                        }
                    });

                    dialog.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel clears both the selection and the dialog field, re-enabling
                            // row clicks and the update-all button.
                            mSelectedDevice = null;
                            if(mFirwareUpdateDialog != null)
                            {
                                mFirwareUpdateDialog.dismiss();
                                mFirwareUpdateDialog = null;
                            }
                        }
                    });

                    mFirwareUpdateDialog = dialog.create();
                    mFirwareUpdateDialog.setCancelable(false);
                    mFirwareUpdateDialog.show();


                }
            }


        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Image loading pauses during a fling and resumes when scrolling becomes idle or
            // returns to touch scrolling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
                mImageDownloader.pause();
            }
            else
            {
                mImageDownloader.resume(mContext);
            }
        }
    }

    void update()
    {
        // The state is checked before posting and again inside the runnable, because the fragment
        // may be paused or removed in between; runOnUiThread lets callers on any thread trigger
        // the rebuild.
        if (isRemoving() == false && mIsViewCreated == true)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isRemoving() == false && mIsViewCreated == true)
                    {
                        retrieveDevices();
                    }
                }
            });
        }
    }

    /**
     * Lighter than update: rows are redrawn from the current list without rebuilding it or
     * resorting names.
     */
    void updateDataSet()
    {
        if (isRemoving() == false && mIsViewCreated == true)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Also requires an adapter, which exists only after a retrieveDevices call.
                    if (isRemoving() == false && mIsViewCreated == true && mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceUpdatingRemoved(Device device)
    {
        Log.d(LOGTAG, "onDeviceUpdatingRemoved");
        update();
    }

    @Override
    public void onDeviceUpdateAvailable(Device device)
    {
        Log.d(LOGTAG, "onDeviceUpdateAvailable");
        update();
    }

    @Override
    public void onDeviceUpdateProgressChanged(String deviceName,
            double progress)
    {
        Log.d(LOGTAG, "onDeviceUpdateProgressChanged");
        // Every progress tick triggers a full rebuild, so progress bars refresh through new
        // adapters.
        update();
    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired(String deviceName)
    {
        Log.d(LOGTAG, "onDeviceUpdatePhysicalRebootRequired");
        update();
    }

    @Override
    public void onDeviceUpdateStatusChanged(String deviceName,
            UpdateStatus updateStatus)
    {
        Log.d(LOGTAG, "onDeviceUpdateStatusChanged" + updateStatus);
        // A SUCCESSFUL status alone does not trigger a rebuild; those rows refresh on the next
        // other event.
        if (updateStatus != UpdateStatus.SUCCESSFUL)
        {
            update();
        }

    }
}
