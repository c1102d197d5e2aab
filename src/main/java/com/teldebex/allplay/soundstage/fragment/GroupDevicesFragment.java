package com.teldebex.allplay.soundstage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Screen for picking which party-mode players form a zone. If the activity's "zoneID" extra names
 * an existing zone, its players start out checked. Done hands the selection to ZoneTask and then
 * calls the host's OnFinishGroupDeviceListener.
 */
public class GroupDevicesFragment extends Fragment implements
PlayToManager.OnPlayerStateChangedListener,
AdapterView.OnItemClickListener,
PlayToManager.OnPlayersListChangedListener,
 View.OnClickListener,
PlayToManager.OnZoneIDChangedListener,
PlayToManager.OnPlayerPartyModeEnabledChangedListener 
{
	private static final String TAG = "GroupDevicesFragment";
	
	private static final String GROUP_ZONE_DIALOG_TAG = "groupZoneDialog";
	
	private PlayToManager mPlayToManager = null;
	private Zone mSelectedZone= null;
	private OnFinishGroupDeviceListener mFinishListener;
	private DataAdapter mAdapter;
	private List<Player> mPlayers;
	private ListView mList;
	private TextView mTitle;
	private TextView mInstruction;
	private Button   mCancelButton;
	private Button   mDoneButton;
	private Button   mClearAllButton;
	private Button   mSelectAllButton;
	private Set<Player> mPlayersInZone;
	/**
	 * True only from onResume, once the app is initialised, until onPause. updateList and
	 * finishActivity do nothing while it is false.
	 */
	private boolean mIsViewCreated = false;
	/**
	 * Set by commitChanges and never reset in this class. From then on, clicks, list refreshes and
	 * finishActivity are all ignored.
	 */
	private boolean mCommitingChanges = false;	
	/**
	 * Becomes true once the user edits the selection. After that, retrievePlayers stops re-adding
	 * the zone's current members on each refresh.
	 */
	private Boolean mListUpdated = false;
	
	
	private LinearLayout title_layout;
	private TextView title_text_top;
	private LinearLayout mInstructionLayout;
	private TextView title_text;
	private Typeface typeface;
	private boolean mInitialized = false;
	private AllPlayApplication mApp = null;

	/**
	 * Needs mApp to be set. It can run from onCreate, onCreateView or onResume, whichever first
	 * sees the application initialised, and mInitialized keeps it to one run.
	 */
	private void initialize(){
        mPlayToManager = mApp.getPlayToManager();
        
		// Create the list of players
		mPlayers = new ArrayList<Player>();
		// Create the list of players in the zone
		mPlayersInZone = new HashSet<Player>();
		mInitialized = true;
	}
	/**
	 * The arguments bundle is empty. The zone to edit is read from the activity's intent instead.
	 */
	static GroupDevicesFragment newInstance() {
		GroupDevicesFragment f = new GroupDevicesFragment();
		Log.v(TAG, "newInstance()");
		
		// Supply construction arguments.
		Bundle args = new Bundle();
		f.setArguments(args);
	
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		mApp  = (AllPlayApplication) getActivity().getApplicationContext();
		if(mApp.isInit()){
			initialize();
		}
		
		// Regular face used for the title, buttons, instruction and list rows.
		typeface= Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/Antenna-Regular.otf");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_group_devices, container, false);
		if(mApp.isInit()){
			if(!mInitialized){
				initialize();
			}
	
			setupView(view);
		}
		
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v(TAG, "onActivityCreated(Bundle savedInstanceState)");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.v(TAG, "onAttach(Activity activity)");
		if (Log.isLoggable("ApplicationState", Log.DEBUG))
		{
			Log.d("ApplicationState", "GroupDevicesFragment.onAttach Fragment TAG: "+this.getTag());
		}
		super.onAttach(activity);
		try
		{
            // The host activity must implement OnFinishGroupDeviceListener, or attaching fails
            // with ClassCastException.
            mFinishListener = (OnFinishGroupDeviceListener)activity;
        }
		catch (ClassCastException e)
		{
            throw new ClassCastException(activity.toString() + "must implement OnFinishSelectDeviceListener");
        }
		
	}
	
	
	@Override
	public void onResume()
	{
		Log.v(TAG, "onResume()");
		super.onResume();
		
		if(mApp.isInit()){ 
			if(!mInitialized){
				initialize();
			}
			// onCreateView skips setupView while the application is not initialised.
			if(mList == null){
				setupView(getView());
			}
			mIsViewCreated = true;

			// Listeners are registered here and removed in onPause, so manager callbacks only
			// arrive while the screen is resumed.
			mPlayToManager.addOnPlayersListChangedListener(this);
			mPlayToManager.addOnPlayerStateChangedListener(this);
			mPlayToManager.addOnZoneIDChangedListener(this);
			mPlayToManager.addOnPlayerPartyModeEnabledChangedListener(this);
	
			// Runs after mIsViewCreated is set, since updateList does nothing while it is false.
			updateList();
		}
	}
	
	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause()");
		super.onPause();
		// Nothing was registered while initialize has not run, and mPlayToManager is still null.
		if(mInitialized){
			mPlayToManager.removeOnPlayersListChangedListener(this);
			mPlayToManager.removeOnPlayerStateChangedListener(this);
			mPlayToManager.removeOnZoneIDChangedListener(this);
			mPlayToManager.removeOnPlayerPartyModeEnabledChangedListener(this);
			mIsViewCreated = false;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		Log.v(TAG, "onDestroyView()");
		super.onDestroyView();
	}
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy()");
		super.onDestroy();
	}

	private void setupView(View view) {
		Log.v(TAG, "setupView(final View view)");
		title_layout = (LinearLayout) view.findViewById(R.id.select_or_group_device_title_bar);
		title_text_top = (TextView) view.findViewById(R.id.title_text);
        title_text_top.setTypeface(typeface);
		title_layout.setVisibility(View.VISIBLE);
		mList = (ListView) view.findViewById(R.id.device_list_view);
		mTitle = (TextView) view.findViewById(R.id.title_text);		
		mInstructionLayout = (LinearLayout) view.findViewById(R.id.group_device_instruction_layout);
		mInstruction = (TextView) view.findViewById(R.id.group_device_instruction);
		title_text = (TextView) view.findViewById(R.id.title_text1);
		mCancelButton = (Button) view.findViewById(R.id.cancel_button);
		mDoneButton = (Button) view.findViewById(R.id.done_button);
		mClearAllButton = (Button) view.findViewById(R.id.left_button);
		mSelectAllButton = (Button) view.findViewById(R.id.right_button);

		mInstruction.setText(getString(R.string.group_device_instruction,""));
		mClearAllButton.setText(getString(R.string.group_device_option_clear_all_button));
		mSelectAllButton.setText(getString(R.string.group_device_option_select_all_button));
		mTitle.setText(R.string.select_device_group);
		mDoneButton.setVisibility(View.VISIBLE);
		
		mCancelButton.setOnClickListener(this);
		mDoneButton.setOnClickListener(this);
		mClearAllButton.setOnClickListener(this);
		mSelectAllButton.setOnClickListener(this);
		mInstructionLayout.setVisibility(View.VISIBLE);
		
		Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/Antenna-Bold.otf");
		
		title_text.setTypeface(typeface);
		title_text.setText(getString(R.string.select_device_group)); 
        mCancelButton.setTypeface(typeface);
        mDoneButton.setTypeface(typeface);
        mInstruction.setTypeface(typeface);
        mClearAllButton.setTypeface(typeface);
        mSelectAllButton.setTypeface(typeface);
	}

	
	@Override
	public synchronized void onClick(View view) {
		Log.v(TAG, "onClick(View view)");
		// Once Done has been pressed, every button is ignored, so a second ZoneTask cannot be
		// started.
		if (!mCommitingChanges)
		{
			switch (view.getId())
			{
				case R.id.cancel_button:
					getActivity().onBackPressed();	
					break;
				case R.id.done_button:
					commitChanges();
					break;
				case R.id.left_button:
					// Marking the list as edited keeps a later refresh from re-checking the zone's
					// members.
					mPlayersInZone.clear();
					synchronized(mListUpdated)
					{
						mListUpdated=true;
					}
					((DataAdapter) mList.getAdapter()).notifyDataSetChanged();
					break;
				case R.id.right_button:
					// Checks every party-mode player currently listed.
					mPlayersInZone.addAll(mPlayers);
					synchronized(mListUpdated)
					{
						mListUpdated=true;
					}
					((DataAdapter) mList.getAdapter()).notifyDataSetChanged();
					break;
			}
		}
	}

	/**
	 * Applies the selected players to the edited zone in the background
	 * while a progress dialog is shown, then notifies the finish listener.
	 */
	private class ZoneTask extends AsyncTask<Void, Void, Boolean> {    	
    	/**
    	 * Weak reference so the background task does not keep a destroyed activity alive.
    	 */
    	private final WeakReference<BaseActivity> mActivity;
		private Set<Player> mSelectedPlayers;
		private Zone mEditZone;
		private OnFinishGroupDeviceListener mFinishListener;
		private static final String TAG = "ZoneTask";
		public ZoneTask(Context context, Set<Player> selectedPlayers, Zone editZone, OnFinishGroupDeviceListener finishListener) {
    		mActivity = new WeakReference<BaseActivity> ((BaseActivity)context); 
    		// A copy, so rows tapped while the task runs do not change the set it applies.
    		mSelectedPlayers = new HashSet<Player>(selectedPlayers);
    		mEditZone = editZone;
    		mFinishListener = finishListener;
		}

    	@Override
    	protected void onPreExecute() {
    		Log.v(TAG, "onPreExecute()");
    		
    		BaseActivity activity = mActivity.get();
    		// No dialog is shown once state is saved or the activity is finishing, because a
    		// fragment transaction at that point would throw.
    		if (activity != null && !activity.isFinishing()&& !activity.isSaveStateCalled() )
    		{
    			CustomDialogFragment loadingDialog = (CustomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GROUP_ZONE_DIALOG_TAG);
				// An existing dialog with this tag is reused unless it is already on its way out,
				// so two dialogs never stack.
				if (loadingDialog == null ||  loadingDialog.isRemoving())
				{
					loadingDialog = CustomDialogFragment.newProgressIndeterminateInstance(0, null, activity.getString(R.string.dialog_progress_grouping_players), false);
					
					loadingDialog.show(activity.getSupportFragmentManager(), GROUP_ZONE_DIALOG_TAG);
				}
    		}
    	}

    	@Override
    	protected Boolean doInBackground(Void ... params) {
    		BaseActivity activity = mActivity.get();
    		Boolean bSuccess = false;
    		if (activity != null && !activity.isFinishing() )
    		{
    			// Runs off the UI thread with the selection as it stood when Done was pressed.
    			mPlayToManager.manipulateZone(mEditZone, mSelectedPlayers);
    			bSuccess = true;
    		}
    		return bSuccess;
    	}

    	@Override
    	protected void onPostExecute(Boolean bIsSuccess) {
    		BaseActivity activity = mActivity.get();
    		if (activity != null && !activity.isFinishing())
    		{
    			Fragment loadingDialog = activity.getSupportFragmentManager().findFragmentByTag(GROUP_ZONE_DIALOG_TAG);
    			// The dialog is removed only if it is still attached. A commit that fails on state
    			// loss is logged instead of crashing.
    			if (loadingDialog != null && !loadingDialog.isRemoving() && loadingDialog.isAdded() )
    			{
    				try
    				{
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.remove(loadingDialog);
                        ft.commit();
    				}
    				catch (IllegalStateException ex)
    				{
    					Log.e(TAG, "Tried to remove dialog", ex);
    				}
    			}
      			// Called whenever the activity is still alive, whatever bIsSuccess holds.
      			mFinishListener.onFinish();
    		}
    	}
        
    }

	/**
	 * Commit changes to zone manipulation. On Honeycomb or above
	 * ZoneTask is run with executeOnExecutor on the thread pool
	 * executor.
	 */
	@SuppressLint("NewApi")
	private void commitChanges() {
		Log.v(TAG, "commitChanges()");
		mCommitingChanges = true;
		
		// From API 11 the task goes to the thread pool, so it does not wait behind other serial
		// AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			// ZoneTask copies mPlayersInZone. mSelectedZone is null when no existing zone was
			// found.
			new ZoneTask(getActivity(), mPlayersInZone, mSelectedZone, mFinishListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
		else
		{
			new ZoneTask(getActivity(), mPlayersInZone, mSelectedZone, mFinishListener).execute();
		}
	}

	/**
	 * Updates the list of updated players. If the fragment is removing, 
	 * the task won't be executed. If the fragment has not been created
	 * or there are changes being processed, the task won't be executed
	 * too.
	 */
	private void updateList() {
		Log.v(TAG, "updateList()");
		// Checked once before posting and again inside the Runnable, because the fragment may
		// pause, be removed or start committing before it runs.
		if (!isRemoving() && mIsViewCreated && !mCommitingChanges)
		{
			getActivity().runOnUiThread(
					new Runnable() 
					{
						@Override
						public void run() 
						{
							if (!isRemoving() && mIsViewCreated && !mCommitingChanges)
							{
								
								retrievePlayers();
								// A fresh adapter is built on every refresh, and it copies the
								// current player list.
								mAdapter = new DataAdapter(getActivity(), mPlayers);
								mList.setOnScrollListener(mAdapter);
								mList.setAdapter(mAdapter);
								mList.setOnItemClickListener(GroupDevicesFragment.this);
							}
						}
					});
		}
	}
	
	/**
	 * Retrieves the list of players that can be added to
	 * a new or previously existing zone.
	 */
	private void retrievePlayers() {
		Log.v(TAG, "retrievePlayers()");
		List<Zone> zoneList = mPlayToManager.getAvailableZones();
		mPlayers = mPlayToManager.getPartyModeEnabledPlayers();
		// The zone being edited is taken from the intent extra "zoneID". A missing id, or one
		// matching no available zone, leaves mSelectedZone null and starts with no zone members
		// checked.
		String zoneId = getActivity().getIntent().getStringExtra("zoneID");
		mSelectedZone = null;
		if (zoneId != null)
		{
			// get the specified zone from the zone list
			for (Zone zone : zoneList)
			{
				if (zoneId.equals(zone.getID()))
				{
					mSelectedZone = zone;
					break;
				}
			}
		}
		// Default text applies unless the selected zone has a current track.
		mInstruction.setText(getString(R.string.group_device_instruction_default));
		if (mSelectedZone != null )
		{
			synchronized(mListUpdated)
			{
				// add the players in the selected zone, if they haven't been added or changed
				if (!mListUpdated)
				{
					// The zone's members are seeded only until the user first edits the selection.
					mPlayersInZone.addAll(mSelectedZone.getPlayers());
				}
			}
			// remove any players in the zone that are not in the player list
			for (Iterator<Player> it = mPlayersInZone.iterator(); it.hasNext(); )
			{
				Player player = it.next();
				if (!mPlayers.contains(player))
				{
					it.remove();
				}
			}
			MediaItem selectedTrack = null;
			Playlist selectedPlaylist = mSelectedZone.getPlaylist();
			if (selectedPlaylist != null)
			{
				selectedTrack = selectedPlaylist.getCurrentItem();
			}
			if (selectedTrack != null)
			{
				String playingStr = selectedTrack.getTitle();
				String artist = selectedTrack.getArtist();
				// The artist is appended only when it is non-empty, for example "Title - Artist".
				if (artist != null && artist.length() > 0)
				{
					playingStr += " - " + artist;
				}
				
				// Use the external source display name if the source is line-in and playing info is empty
				if (selectedTrack.getContentSource().equalsIgnoreCase("linein") && playingStr.isEmpty())
				{
					playingStr = Utils.getExternalSourceDisplayName(selectedTrack.getContentSource(), getActivity());
					mInstruction.setText(getString(R.string.group_device_instruction_linein,playingStr,mSelectedZone.getDisplayName()));
				}
				else
				{
					mInstruction.setText(getString(R.string.group_device_instruction,playingStr));
				}
			}
		}
	}
	
	/**
	 * Callback for a particular item in the list being clicked. 
	 * This method will add or remove the player from the zone.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id)
	{
		// Clicks arriving while the activity is gone or finishing are ignored.
		if (getActivity() == null || getActivity().isFinishing())
		{
			// activity is null we should not try to handle the click
			return;
		}
		// clicked on an item in the list
		final Player player = (Player) parent.getItemAtPosition(position);
		CheckedTextView chkBox = (CheckedTextView) view.findViewById(R.id.device_name);
		// The row's checkbox is toggled together with the set, so both stay in step without a full
		// refresh.
		if (chkBox.isChecked())
		{
			// should be "un-selected"
			chkBox.setChecked(false);
			// remove from list of zone players
			mPlayersInZone.remove(player);
		}
		else
		{
			// should be "Selected"
			chkBox.setChecked(true);
			// add to the list of zone players
			mPlayersInZone.add(player);
		}
		// Marks the selection as edited by the user.
		synchronized(mListUpdated)
		{
			mListUpdated = true;
		}
	}

	@Override
	public void onZoneAdded(Zone zone)
	{
		// Call update to make sure that our list is up to date
		updateList();
	}

	@Override
	public void onZoneRemoved(Zone zone)
	{
		// We should finish the activity if this zone is the one we're referring to
		
		String zoneId = getActivity().getIntent().getStringExtra("zoneID");
		// Removal of the zone being edited closes the screen.
		if ((zone != null) && (zone.getID() != null) && zone.getID().equals(zoneId)) 
		{
			finishActivity();
		}
		else
		{
			List<Player> partyModedPlayers = mPlayToManager.getPartyModeEnabledPlayers();
			
			// Finish the activity if at most one party mode player is left
			if (partyModedPlayers.size() <=1) 
			{
				finishActivity();
			}
			else
			{
				updateList();
			}
			
		}
	}

	/**
	 * Finishes the activity if the view still exists and no
	 * changes are being processed.
	 */
	private void finishActivity() {
		// Once a commit has started, the activity is not closed here, so ZoneTask's finish
		// callback still runs.
		if (!isRemoving() && mIsViewCreated && !mCommitingChanges)
		{
			Activity a = getActivity();
			if (a != null)
			{
				a.finish();
			}
		}
	}

	@Override
	public void onPlayersListChanged(Zone zone)
	{
		// update the list of players
		updateList();
	}

	@Override
	public void onZoneSelected(Zone zone)
	{

	}

	@Override
	public void onPlayerStateChanged(Zone zone)
	{

	}

	@Override
	public void onZoneDisplayNameChanged(Zone zone)
	{
		// update the list of players
		updateList();
	}

	@Override
	public void onZoneIDChanged(Zone zone, String previousID) 
	{
		// Keeps the intent's "zoneID" pointing at the zone after its id changes, so later lookups
		// still find it.
		if (previousID.equals(
				getActivity().getIntent().getStringExtra("zoneID")))
		{
			getActivity().getIntent().putExtra("zoneID",zone.getID());
		}
		updateList();
		
	}

	@Override
	public void onPlayerPartyModeEnabledChangedListener(Player player, boolean enabled)
	{
		List<Player> partyModedPlayers = mPlayToManager.getPartyModeEnabledPlayers();
		// With one or no party-mode players left, grouping is not possible.
		if (partyModedPlayers.size() <= 1)
		{
			finishActivity();
		}
		else
		{
			// Finish the activity if the changed player belongs to the edited zone
			Zone zone = mPlayToManager.getZoneFromPlayerID(player.getID());
			String zoneId = getActivity().getIntent().getStringExtra("zoneID");
			if ((zone != null) && (zone.getID() != null) && zone.getID().equals(zoneId))
			{
				finishActivity();
			}
			else
			{
				updateList();
			}
		}
	}
	 
	
	public interface OnFinishGroupDeviceListener 
	{
		void onFinish();
	}
	
	
	/**
	 * @name DataAdapter  
	 * @brief Adapter for the list of players
	 */
    private class DataAdapter extends BaseAdapter implements AbsListView.OnScrollListener
    {
    	private final LayoutInflater mInflater;
        private final List<Player> mData;
        private static final String TAG = "GroupDevicesFragment.DataAdapter";

        public DataAdapter(Context context, List<Player> data) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A copy, so later reassignment of mPlayers does not change the rows this adapter
            // shows.
            mData = new ArrayList<Player>(data);
        }
        
        /*
         * @return the number of items in list
         */
        @Override
        public int getCount() {
            return mData != null ? mData.size() : 0;
        }
        
        /*
         * @return the item specified by position
         */
        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }
        /*
         * @return the position of the item
         */
        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id. Ids are not stable across refreshes.
            return position;
        }
       
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows reuse their Holder and skip the view lookup.
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.list_item_action_check_dialog, null,false);
                holder = new Holder();
                
                holder.deviceName = (CheckedTextView) convertView.findViewById(R.id.device_name);	
                convertView.setTag(holder);
            } else {
            	holder = (Holder) convertView.getTag();
            }
            final Player player = mData.get(position);
            
            holder.deviceName.setText(player.getDisplayName());
            // The checked state is re-read from mPlayersInZone on every bind, so a recycled row
            // never keeps another player's state.
            holder.deviceName.setChecked(mPlayersInZone.contains(player));
            holder.deviceName.setTypeface(typeface);
            return convertView;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        
        @Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
    }
    
   
    /*
     * @name Holder
     * @brief View holder for a list row
     */
    static final class Holder {
        public CheckedTextView deviceName;
    }

   
}
