/*
 * Shows one volume slider per player of the current zone and keeps the sliders, a player-to-volume
 * map and the players in step. Once the application reports it is initialized, onCreate,
 * onCreateView or onResume calls initialize, setupView binds the widgets, and
 * updatesOnFragmentVisible registers with PlayToManager and rebuilds the list on the UI thread;
 * onPause and onHide unregister. A zone volume change rescales each visible, enabled player's
 * slider in proportion, and a drag on a slider sends the new volume to its player and the
 * registered listener. Changes to membership, volume-enabled or party-mode state either hide the
 * fragment through MainActivity or rebuild the list.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.view.VolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment showing the volume of each player in the current zone.
 */
public class ZoneVolumeFragment extends Fragment implements
        IFragmentVisibility,
        View.OnClickListener,
        PlayToManager.OnPlayersListChangedListener,
        PlayerControlFragment.OnZoneVolumeChangedListener,
        PlayToManager.OnPlayerVolumeEnabledChangedListener,
        PlayToManager.OnPlayerPartyModeEnabledChangedListener {

    private static final String LOG_TAG = "ZoneVolumeFragment";
    public interface OnFinishSelectDeviceListener {
        public void onFinish();
    }

    private ListView mList;
    private DataAdapter mAdapter;
    private TextView mTitle;
    private PlayToManager mPlayToManager;
    private Zone mCurrentZone;
    private Button mDoneButton;
    private Button mCancelButton;
    private AllPlayApplication mApp = null;
    /**
     * True from updatesOnFragmentVisible until updatesOnFragmentHide. Together with isRemoving it
     * decides whether list rebuilds and zone events are handled.
     */
    private boolean mIsViewCreated = false;
    /**
     * Last known volume of each player in the current zone. It is created only in initialize,
     * cleared and refilled by retrievePlayers, and updated by slider drags, remote volume updates
     * and zone rescaling. onZoneVolumeChanged scales from these values.
     */
    private Map<Player, Integer> mPlayersVolumeMap;
    private BaseActivity.OnUserChangePlayerVolumeListener mOnUserChangePlayerVolumeListener;
    
    /**
     * Number of player sliders whose touch tracking has started and not yet stopped.
     * volumeBarTouchTracking reads and changes it.
     */
    private Integer mVolumeBarPressedCount = 0;
    /**
     * Set by initialize. It keeps initialize from running twice and guards the listener removal in
     * updatesOnFragmentHide.
     */
    private boolean mInitialized = false;


    /**
     * Sets-up the player manager and the player volume map.
     */
    private void initialize() {
        // Requires mApp to be set and initialized. The first of onCreate, onCreateView or onResume
        // to see an initialized application calls this.
        mPlayToManager = this.mApp.getPlayToManager();
        mPlayersVolumeMap = new HashMap<Player, Integer>();      
        mInitialized = true;
    }

    /**
     * Attaches an empty arguments bundle, so the fragment carries no creation parameters.
     */
    public static ZoneVolumeFragment newInstance() {
        Log.v(LOG_TAG, "newInstance()");
        ZoneVolumeFragment zoneVolumeFragment = new ZoneVolumeFragment();

        Bundle args = new Bundle();
        zoneVolumeFragment.setArguments(args);
        
        return zoneVolumeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);

        // If the application is not initialized yet, initialization waits for onCreateView or
        // onResume.
        mApp = (AllPlayApplication)getActivity().getApplicationContext();
        if (mApp.isInit())
        {
            initialize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(LOG_TAG,
                "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
        super.onCreateView(inflater, container, savedInstanceState);

        // Get a reference to the fragment layout
        View rootView = inflater.inflate(R.layout.fragment_zone_volume,
                container, false);
        // Without an initialized application the view is returned with no list, title or buttons
        // bound; onResume binds them once the application is initialized.
        if (mApp.isInit()) {
            if (!mInitialized)
            {
                initialize();
            }
            setupView(rootView);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onActivityCreated(Bundle savedInstanceState)");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(LOG_TAG, "onAttach(Activity activity)");
        if (Log.isLoggable("ApplicationState", Log.DEBUG)) {
            Log.d("ApplicationState",
                    "ZoneVolumeFragment.onAttach Fragment TAG: " + getTag());
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        Log.v(LOG_TAG, "onResume()");
        super.onResume();
        // Does nothing while the application is uninitialized, so no listeners are registered and
        // the list stays empty until a later resume.
        if (mApp.isInit())
        {
            if (!mInitialized)
            {
                initialize();
            }
            // Binds the list, title and buttons of this view when onCreateView skipped setupView.
            if (getView().findViewById(R.id.device_list_view) != mList)
            {
                setupView(getView());
            }
            updatesOnFragmentVisible();
        }
    }

    @Override
    public void onShow() {
        Log.v(LOG_TAG, "onShow()");
        updatesOnFragmentVisible();     
    }
    
    /**
     * The flag is set before updateList because updateList and its posted runnable check
     * isActiveFragment. Both onResume and onShow lead here.
     */
    private void updatesOnFragmentVisible() {
        mIsViewCreated = true;
        mPlayToManager.addOnPlayersListChangedListener(this);
        mPlayToManager.addOnPlayerVolumeEnabledChangedListener(this);
        mPlayToManager.addOnPlayerPartyModeEnabledChangedListener(this);
        updateList();
    }

    @Override
    public void onHide() {
        Log.v(LOG_TAG, "onHide()");
        updatesOnFragmentHide();  
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause()");
        super.onPause();
        updatesOnFragmentHide();
    }

    private void updatesOnFragmentHide(){
        // Clearing the flag first makes any runnable already posted by updateList skip
        // retrievePlayers.
        mIsViewCreated = false;
        // Before initialize() has set mPlayToManager no listener was added.
        if (mInitialized)
        {
            mPlayToManager.removeOnPlayersListChangedListener(this);
            mPlayToManager.removeOnPlayerVolumeEnabledChangedListener(this);
            mPlayToManager.removeOnPlayerPartyModeEnabledChangedListener(this);
        }
    }
    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Hides the cancel button and shows the done button, whose click goes to onClick. The title
     * comes from the volume string resource.
     */
    private void setupView(final View view) {
        Log.v(LOG_TAG, "setupView(final View view)");
        mList = (ListView) view.findViewById(R.id.device_list_view);

        mTitle = (TextView) view.findViewById(R.id.title_text);
        mTitle.setText(getActivity().getString(R.string.volume));

        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        mCancelButton.setVisibility(View.GONE);

        mDoneButton = (Button) view.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);
        mDoneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Log.v(LOG_TAG, "onClick(View view)");

        // Only the done button is handled. It asks the host to hide this fragment, so the host
        // must be a MainActivity.
        switch (v.getId()) {
            case R.id.done_button:
                ((MainActivity)getActivity()).onHideZoneVolumeFragment();
                break;
        }
    }

    private void updateList() {
        Log.v(LOG_TAG, "updateList()");
        // Checked once before posting and again inside the runnable, because the fragment may be
        // hidden or removed between the post and the run.
        if (isActiveFragment()) {
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (isActiveFragment()) {
                        retrievePlayers();
                    }
                }
            });
        }
    }

    /**
     * Snapshots every player's current volume into the map, then installs a new adapter over the
     * zone's players. With no current zone the map stays empty and the adapter gets an empty list,
     * so no rows are shown.
     */
    private void retrievePlayers() {
        Log.v(LOG_TAG, "retrievePlayers()");
        this.mPlayersVolumeMap.clear();
        mCurrentZone = mPlayToManager.getCurrentZone();
        List<Player> connectedPlayers = new ArrayList<Player>();
        if (mCurrentZone != null) {
            connectedPlayers = mCurrentZone.getPlayers();
            
            for (Player player : connectedPlayers) {
                mPlayersVolumeMap.put(player, player.getVolume());
            }
        }
        
        mAdapter = new DataAdapter(getActivity(), connectedPlayers);
        mList.setAdapter(mAdapter);
    }
    
    public void setOnUserChangePlayerVolumeListener(BaseActivity.OnUserChangePlayerVolumeListener listener) {
        this.mOnUserChangePlayerVolumeListener = listener;
    }

    /**
     * Per-row state. It is stored as the row's tag, which is how getView reuses it and how
     * getHolderForPlayer finds it.
     */
    private class PlayerHolder implements SeekBar.OnSeekBarChangeListener {
        private Player mPlayer;
        private TextView mDeviceName;
        private ImageView mDeviceIcon;
        private SeekBar mDeviceVolumeBar;
        private Boolean mSettingVolume = false;
        private int mVolumeTarget = -1;

        public PlayerHolder(Player player, View view) {
            mPlayer = player;
            initView(view);
        }

        public void setPlayer(Player player) {
            mPlayer = player;
        }

        public Player getPlayer() {
            return mPlayer;
        }

        /**
         * The device_volume_bar in the row layout must be a VolumeSeekBar, or this cast fails.
         */
        public void enableTouch(boolean enable)
        {
            ((VolumeSeekBar)mDeviceVolumeBar).enableTouch(enable);
        }
        
        /**
         * Does nothing when the player or the view is null. The maximum is set before
         * updatePlayerVolumeBar, so later progress values fit the player's own range. getView
         * calls this again on every bind, which rebinds a reused row to its new player.
         */
        public void initView(View view) {

            if (mPlayer != null && view != null) {

                mDeviceIcon = (ImageView)view.findViewById(R.id.device_icon);
                mDeviceName = (TextView)view.findViewById(R.id.device_name);
                mDeviceVolumeBar = (SeekBar)view.findViewById(R.id.device_volume_bar);

                updateNameAndIconView();

                mDeviceVolumeBar.setMax(mPlayer.getMaxVolume());
                updatePlayerVolumeBar();

                mDeviceVolumeBar.setOnSeekBarChangeListener(this);
            }
        }

        public void updateNameAndIconView() {
            mDeviceName.setText(mPlayer.getDisplayName());
            setPlayerIcon(mDeviceIcon);
        }

        /**
         * A disabled bar is tinted with the seek_bar_disabled color using SRC_IN. An enabled bar
         * has its color filter cleared, which undoes an earlier tint on a reused row.
         */
        @SuppressLint("NewApi")
        private void updatePlayerVolumeBar() {
            boolean enabled = mPlayer.isVolumeEnabled();
            mDeviceVolumeBar.setEnabled(enabled);
            if (enabled) {
                mDeviceVolumeBar.getProgressDrawable().setColorFilter(null);
            } else {
                mDeviceVolumeBar.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.seek_bar_disabled),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Returns false with no change while the user is pressing this bar, so remote or zone
         * updates never move the slider under a finger. If the player's volume is disabled, its
         * current volume is shown instead of the requested one. The map always records what is
         * shown. Only the slider changes; the player is not told.
         */
        boolean updatePlayerVolume(int volume) {
            if (!mDeviceVolumeBar.isPressed()) {
                if (!mPlayer.isVolumeEnabled()) {
                    mDeviceVolumeBar.setProgress(mPlayer.getVolume());
                    mPlayersVolumeMap.put(mPlayer, mPlayer.getVolume());
                }
                else {
                    mDeviceVolumeBar.setProgress(volume);
                    mPlayersVolumeMap.put(mPlayer, volume);
                }
                return true;
            }
            return false;
        }
        
        /**
         * Ignored when the player's volume is disabled. The map is updated before the player, so a
         * later zone rescale starts from the value the user chose.
         */
        private void setVolume(int value) {
            if (mPlayer.isVolumeEnabled()) {
                mPlayersVolumeMap.put(mPlayer, value);
                mPlayer.setVolume(value);
            }
        }

        /**
         * The icon depends on whether the current zone supports video, so every row shows the same
         * icon.
         */
        public void setPlayerIcon(ImageView deviceIcon) {
            Zone zone = mPlayToManager.getCurrentZone();
            if (zone != null && zone.isVideoSupported()) {
                deviceIcon.setImageResource(R.drawable.device_icon_video);
            } else {
                deviceIcon.setImageResource(R.drawable.device_icon_audio);
            }
        }

        /**
         * fromTouch is false for the setProgress calls in updatePlayerVolume, so remote and zone
         * updates are not sent back to the player.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // If user moves the volume slider, set the volume:
            if (fromTouch) {
                setVolume(progress);
                if (mOnUserChangePlayerVolumeListener != null) {
                    mOnUserChangePlayerVolumeListener.onUserChangePlayerVolume(mPlayer, progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.v(LOG_TAG, "onStartTrackingTouch(SeekBar seekBar: " + seekBar + ")");

            volumeBarTouchTracking(true);
        }

        /**
         * Sends the final position again on release, then decrements the press count.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.v(LOG_TAG, "onStopTrackingTouch(SeekBar seekBar: " + seekBar + ")");
            int progress = seekBar.getProgress();
            setVolume(progress);
            if (mOnUserChangePlayerVolumeListener != null) {
                mOnUserChangePlayerVolumeListener.onUserChangePlayerVolume(mPlayer, progress);
            }
            volumeBarTouchTracking(false);
        }
    }

    /**
     * Adapter over the zone's player list. The context argument is not kept, and a null list
     * counts as zero rows.
     */
    private class DataAdapter extends BaseAdapter {

        private static final String TAG = "ZoneVolumeFragment.DataAdapter";

        private final List<Player> mData;

        public DataAdapter(Context context, List<Player> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            Log.v(TAG, "getCount()");
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Log.v(TAG, "getItem(int position)");
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            Log.v(TAG, "getItemId(int position)");
            return position;
        }

        /**
         * A recycled row with a PlayerHolder tag is pointed at the new player and rebound by
         * initView; otherwise a new row and holder are inflated. The stored volume is then applied
         * through updatePlayerVolume, which skips a pressed bar.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v(TAG, "getView(int position, View convertView, ViewGroup parent)");
            View row = convertView;
            PlayerHolder holder = null;
            Player player = mData.get(position);

            if (row != null && (row.getTag() instanceof PlayerHolder)) {
                holder = (PlayerHolder)row.getTag();
                holder.setPlayer(player);
            } else {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_item_device_volume, parent, false);
                holder = new PlayerHolder(player, row);
            }

            holder.initView(row);
            row.setTag(holder);
            
            if (mPlayersVolumeMap.containsKey(player)) {
                holder.updatePlayerVolume(mPlayersVolumeMap.get(player));
            }

            return row;
        }
    }

    /**
     * Reports to the listener only when the count after the change is 0 or 1. For example, a first
     * press (0 to 1) reports true, a second press (1 to 2) reports nothing, a release (2 to 1)
     * reports true again, and the last release (1 to 0) reports false.
     */
    void volumeBarTouchTracking(boolean start)
    {
        synchronized(mVolumeBarPressedCount) {
            if (start) {
                ++mVolumeBarPressedCount;
            }
            else {
                --mVolumeBarPressedCount;
            }
            
            if (mVolumeBarPressedCount <= 1) {
                if (mOnUserChangePlayerVolumeListener != null) {
                    mOnUserChangePlayerVolumeListener.onPlayersVolumeBarPressed(mVolumeBarPressedCount > 0);
                }
            }
        }
    }
    
    @Override
    public void onZoneAdded(Zone zone) {
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        // hideFragment returns true for a removed zone that is not current but does nothing for
        // it, so only removing the current zone hides the fragment.
        Log.d(LOG_TAG, "onZoneRemoved");
       
        if (isActiveFragment()) {
            hideFragment(zone, true);
        }
    }

    @Override
    public void onPlayersListChanged(Zone zone) {
        Log.d(LOG_TAG, "onPlayersListChanged");
       
        // An event for another zone counts as hidden, so the list is rebuilt only for the current
        // zone when it still has two or more players.
        if (isActiveFragment()) {
            boolean hidden = hideFragment(zone, false);
            if (!hidden) {
                updateList();
            }
        }
    }

    @Override
    public void onZoneSelected(Zone zone) {
    }

    /**
     * A true result means the caller should not refresh. Either the fragment was hidden through
     * MainActivity, or the zone is not mCurrentZone. On a non-removal event for the current zone,
     * the fragment hides when fewer than two players remain; for example, a zone left with one
     * player hides it.
     */
    private boolean hideFragment(Zone zone, boolean removeEvent) {
        boolean hidden = false;
        if (isCurrentZone(zone)) {
            if (removeEvent)
            {
                ((MainActivity)getActivity()).onHideZoneVolumeFragment();
                hidden = true;
            }
            else if (zone.getPlayers().size() < 2) {
                Log.d(LOG_TAG, "hididng the zone volume with less than 2 players");
                ((MainActivity)getActivity()).onHideZoneVolumeFragment();
                hidden = true;
            }
        } else {
            hidden = true;
        }
        return hidden;
    }

    private boolean isActiveFragment() {
        return !isRemoving() && mIsViewCreated;
    }
    
    private boolean isCurrentZone(Zone zone) {
        return this.mCurrentZone != null && this.mCurrentZone.equals(zone);
    }
    
    /**
     * Ignored when invisible, unchanged, above maxVolume or negative. When lowering, each player's
     * fraction is multiplied by new/old zone fraction: with max 100 and a zone going from 80 to 40
     * the multiplier is 0.5, so a player at 60 goes to 30. When raising, the same is done on the
     * headroom (1 minus fraction). For a zone going from 40 to 80, the headroom goes from 0.6 to
     * 0.2 and the multiplier is 1/3. A player at 30 has headroom 0.7, which becomes 0.2333, giving
     * about 76.67, rounded to 77.
     */
    @Override
    public void onZoneVolumeChanged(int oldVolume, int newVolume, int maxVolume) {
        
        if (!isVisible()) {
            return;
        }
        
        if (oldVolume == newVolume) {
            return;
        }
        
        if (newVolume > maxVolume) {
            return;
        }
        
        if (newVolume < 0) {
            return;
        }
        
        double oldZoneVolumeFraction = (double)oldVolume/maxVolume;
        double newZoneVolumeFraction = (double)newVolume/maxVolume;
        
        //multiplier to be used to compute change-in-volume
        double volumeMultiplier = 0; 
        
        /*
         * In this case the new volume is greater then the old one - this means
         * we are are going to change the relative powers so..
         */
        if (oldVolume < newVolume) {
            oldZoneVolumeFraction = 1 - oldZoneVolumeFraction;
            newZoneVolumeFraction = 1 - newZoneVolumeFraction;
        }
        
        // A zero old fraction leaves the multiplier at 0.
        if (oldZoneVolumeFraction != 0) {
            volumeMultiplier = newZoneVolumeFraction/oldZoneVolumeFraction;
        }
        
        Log.d(LOG_TAG, "onZoneVolumeChanged from " + oldVolume + " to " + newVolume);
        // Only players that have an attached row and enabled volume are rescaled; all others keep
        // their map values.
        for (Player player: mPlayersVolumeMap.keySet()) {
            
            PlayerHolder holder = getHolderForPlayer(player);
            if (holder != null) {
                if (player.isVolumeEnabled()) {
                    
                    if (mPlayersVolumeMap.containsKey(player)) {
                        int oldPlayerVolume = this.mPlayersVolumeMap.get(player);
                        double oldPlayerVolumeFraction = (double)oldPlayerVolume/player.getMaxVolume();
                        
                        /*
                         * In this case the new volume is greater then the old one - this means
                         * we are are going to change the relative powers so..
                         */
                        if (oldVolume < newVolume) {
                            // A player at full volume keeps no headroom and is mapped back to full
                            // volume below.
                            if (oldPlayerVolumeFraction == 1) {
                                oldPlayerVolumeFraction = 0;
                            } else {
                                oldPlayerVolumeFraction = 1 - oldPlayerVolumeFraction;
                            }
                        }
                        
                        double newPlayerVolumeFraction = oldPlayerVolumeFraction*volumeMultiplier;
                        if (oldVolume < newVolume) {
                            if (newPlayerVolumeFraction == 0) {
                                newPlayerVolumeFraction = 1;
                            } else {
                                newPlayerVolumeFraction = 1 - newPlayerVolumeFraction;
                            }
                        }
                        
                        double newPlayerVolume = newPlayerVolumeFraction*player.getMaxVolume();
                        
                        //round-off the value
                        int newPlayerVolumeWhole = (int)Math.floor(0.5 + newPlayerVolume);
                        // Only changed values are written. updatePlayerVolume moves the slider and
                        // the map but does not call the player, and it skips a bar the user is
                        // pressing.
                        if (newPlayerVolumeWhole != oldPlayerVolume) {
                            if (holder != null) {
                                holder.updatePlayerVolume(newPlayerVolumeWhole);
                            }
                            mPlayersVolumeMap.put(player, newPlayerVolumeWhole);
                            holder.updatePlayerVolume(newPlayerVolumeWhole);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans only the rows currently attached to the list, so a player scrolled off screen gets
     * null. The first holder whose player equals the argument wins.
     */
    private PlayerHolder getHolderForPlayer(Player player) {
        PlayerHolder returnVal = null;
        for (int i = 0; i < mList.getChildCount(); i++) {
            View view = mList.getChildAt(i);
            if (view != null && (view.getTag() instanceof PlayerHolder)) {
                PlayerHolder holder = (PlayerHolder)view.getTag();
                if (holder.getPlayer().equals(player)) {
                    returnVal = holder;
                    break;
                }
            }
        }
        return returnVal;
    }
    
    @Override
    public void onPlayerVolumeEnabledChangedListener(Player player, boolean enable) {
        if (isActiveFragment()) {
            // The manager's current zone is compared with mCurrentZone from the last
            // retrievePlayers. If they differ, the event counts as hidden and no refresh happens.
            boolean hidden = hideFragment(mPlayToManager.getCurrentZone(), false);
            if (!hidden) {
                updateList();
            }
        }
    }

    /**
     * Returns whether the slider took the new volume. It returns false when the fragment is
     * invisible, the player has no attached row, or its bar is pressed.
     */
    @Override
    public boolean onPlayerVolumeChanged(Player player, int volume) {
        boolean volumeChanged = false;
        if (isVisible()) {
            PlayerHolder holder = getHolderForPlayer(player);
            if (holder != null) {
                volumeChanged = holder.updatePlayerVolume(volume);
            }
        }
        return volumeChanged;
    }

    @Override
    public boolean isShown() {
        return this.isVisible();
    }

    /**
     * While the master bar is pressed, touch is disabled on every attached player slider, and it
     * is enabled again on release. Players without an attached row are skipped.
     */
    @Override
    public void onMasterVolumeBarPressed(boolean pressed)
    {
        for (Player player: this.mCurrentZone.getPlayers()) {
            PlayerHolder holder = getHolderForPlayer(player);
            if (holder != null) {
                holder.enableTouch(!pressed);
            }
        }
    }

    @Override
    public void onZoneDisplayNameChanged(Zone zone) {
        // updateList checks isActiveFragment itself, so a name change while hidden does nothing.
        updateList();
    }

    @Override
    public void onPlayerPartyModeEnabledChangedListener(Player player,
            boolean enabled) {
        // Handled like a volume-enabled change: hide the fragment if the current zone has fewer
        // than two players, otherwise rebuild the list.
        if (isActiveFragment()) {
            boolean hidden = hideFragment(mPlayToManager.getCurrentZone(), false);
            if (!hidden) {
                updateList();
            }
        }
    }
}
