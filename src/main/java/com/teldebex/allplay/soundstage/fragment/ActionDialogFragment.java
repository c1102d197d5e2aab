/*
 * Shows a pick-list dialog for one of three jobs and reports the chosen row to the hosting
 * activity: confirming a playlist delete or clear, playing an item or a "play all" selection now,
 * next or last, or choosing a backend Orbjet menu option. The factory methods store their
 * parameters in the arguments Bundle, and initialize copies them into fields once the application
 * reports isInit, in either onCreate or onCreateView. onCreateView turns those fields into row
 * labels, with fixed play rows first and backend options after them, and onItemClick maps the
 * tapped position back using the same getMenuSize offset. The host activity is cast to
 * OnActionDialogClickListener or OnMediaItemClickListener, so it must implement whichever one the
 * chosen rows use. When the player has repeat-one on, "next" and "last" first show an AlertDialog
 * offering to turn it off.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.MenuOption;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.model.OrbjetMenu;
import com.teldebex.allplay.soundstage.utils.Utils;

import java.util.ArrayList;

public class ActionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = "ActionDialogFragment";
    
    /**
     * Bundle keys that the factory methods write and initialize reads back.
     */
    private static final String KEY_ACTION = "action";
    private static final String KEY_ITEM = "item";
    private static final String KEY_MENU = "menu";
    private static final String KEY_PLAY_ALL = "playAll";
    private static final String KEY_TRACK_NUMBER = "trackNumber";
    private static final String KEY_PLAYLIST_NAME = "playlist";
    
    /**
     * Values for mAction; a missing key reads as 0, which selects the item, menu and play-all path
     * instead of a confirmation.
     */
    public static final int ACTION_CLEAN = 1;
    public static final int ACTION_DELETE = 2;
    
    private int mAction;
    private Item mItem;
    private OrbjetMenu mMenu;
    private boolean mPlayAll;
    /**
     * Limits the fixed rows to "play now"; it changes both the rows built and the getMenuSize
     * offset used when a row is tapped.
     */
    private boolean mPlayNowOnly = false;
    private int mNumberOfTracks = 0;
    private String mPlaylistName = null;
    
    /**
     * Set by initialize so that onCreateView does not read the arguments again after onCreate has
     * already done so.
     */
    private boolean mInitialized = false;
    private AllPlayApplication mApp = null;
    private Typeface typeFace;

    private static final int ON_PLAY_NEXT = 0;
    private static final int ON_PLAY_LAST = 1;

    /**
     * Implemented by the host activity, which onItemClick casts to this type for confirmations and
     * backend menu options.
     */
    public static interface OnActionDialogClickListener {
        public void onOrbjetOptionMenuClick(OrbjetContentRequest request);
        public void onCleanConfirmed();
        public void onDeleteConfirmed(String playlistName);
        public void onDeleteCancelled();
    }

	/**
	 * Missing keys fall back to defaults: action 0, trackNumber 0, playAll false, and a null item
	 * and playlist name; getActivity() must be non-null here because the typeface is loaded from
	 * its assets.
	 */
	private void initialize() {
		mAction = getArguments().getInt(KEY_ACTION);
		mItem = (Item) getArguments().getSerializable(KEY_ITEM);
		mPlayAll = getArguments().getBoolean(KEY_PLAY_ALL, false);
		mNumberOfTracks = getArguments().getInt(KEY_TRACK_NUMBER);
		mPlaylistName = getArguments().getString(KEY_PLAYLIST_NAME);
		// The menu is kept only if the stored value is an OrbjetMenu; a null value fails
		// instanceof, so mMenu stays null.
		if (getArguments().getSerializable(KEY_MENU) instanceof OrbjetMenu)
			mMenu = (OrbjetMenu) getArguments().getSerializable(KEY_MENU);
		
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		
        mInitialized = true;
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Regular.otf");
    }
	
    /**
     * Create a new instance of ActionDialogFragment
     * 
     * @param action Action to perform
     * @return The new instance of ActionDialogFragment
     */
    public static ActionDialogFragment newInstance(final int action) {
        Log.v(TAG, "newInstance(final int action)");
    	
        ActionDialogFragment fragment = new ActionDialogFragment();
        
        // Only the action is stored, so no item, menu or playlist name is available; this suits
        // ACTION_CLEAN.
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ACTION, action);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    /**
     * Create a new instance of ActionDialogFragment
     * 
     * @param item Item to perform play action
     * @return The new instance of ActionDialogFragment
     */
    public static ActionDialogFragment newInstance(final Item item) {
        Log.v(TAG, "newInstance(final MediaItem item)");
    	
        ActionDialogFragment fragment = new ActionDialogFragment();
        
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ITEM, item);
        // Item mode without a menu: onCreateView builds the play rows with setDialogViewForItem.
        arguments.putBoolean(KEY_PLAY_ALL, false);
        fragment.setArguments(arguments);
        
        return fragment;
    }
    
    /**
     * Create a new instance of ActionDialogFragment
     * 
     * @param item Item to perform play action
     * @param menu Menu to apply on the item
     * @return The new instance of ActionDialogFragment
     */
    public static ActionDialogFragment newInstance(final Item item, final OrbjetMenu menu) {
        Log.v(TAG, "newInstance(final MediaItem item, final OrbjetMenu menu)");
    	
        ActionDialogFragment fragment = new ActionDialogFragment();
        
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ITEM, item);
        // KEY_PLAY_ALL is not stored here, so mPlayAll defaults to false and taps go to the
        // single-item callbacks.
        arguments.putSerializable(KEY_MENU, menu);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    /**
     * Create a new instance of ActionDialogFragment
     * 
     * @param action Action to perform
     * @param playlistName Name of playlist to perform action against
     * @return The new instance of ActionDialogFragment
     */
    public static ActionDialogFragment newInstance(final int action, final String playlistName) {
        Log.v(TAG, "newInstance(final int action)");
    	
        ActionDialogFragment fragment = new ActionDialogFragment();
        
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ACTION, action);
        // The playlist name is passed back unchanged through onDeleteConfirmed.
        arguments.putString(KEY_PLAYLIST_NAME, playlistName);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    /**
     * Create a new instance of ActionDialogFragment
     * 
     * @return The new instance of ActionDialogFragment
     */
    public static ActionDialogFragment newInstancePlayAll(final int trackNumber) {
        Log.v(TAG, "newInstancePlayAll()");
    	
        ActionDialogFragment fragment = new ActionDialogFragment();
        
        Bundle arguments = new Bundle();
        // No item is stored, so mItem is null; the title shows the play-all text and taps go to
        // the play-all callbacks with this count.
        arguments.putBoolean(KEY_PLAY_ALL, true);
        arguments.putInt(KEY_TRACK_NUMBER, trackNumber);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    /**
     * Update the action dialog fragment for the new item
     * 
     * @param item Item of the play action
     * @param isPlayNowOnly Flag that limits the actions to "play now"
     */
    public void updateActionDialog(final Item item, final boolean isPlayNowOnly) {
        Log.v(TAG, "updateActionDialog(final Item item, final boolean isPlayAll)");
    	
    	// Before onCreateView or after the view is destroyed, getView is null and the update is
    	// ignored.
    	View view = getView();
    	
    	if (view != null) {
    		// Kept for onItemClick, so a tap runs the shown actions on the shown item.
    		mItem = item;
    		mPlayNowOnly = isPlayNowOnly;
    		// Rebuilds the title and rows from setDialogViewForItem alone, so any backend menu
    		// options are not part of the new list.
    		String[] list = setDialogViewForItem(item,isPlayNowOnly, view);
    		ListView lv = (ListView) view.findViewById(R.id.dialog_action_list);
    		setListViewAdapter(list,lv);
    	}   	
    }
    
    /**
     * Sets the title and returns the play rows in the order onItemClick expects: 0 play now, 1
     * next, 2 last. Title choice: the item title if there is an item; otherwise, for play all, 12
     * tracks gives play_all_with_count formatted with 12, and 0 or fewer gives plain play_all;
     * otherwise the "play" string.
     */
    private String[] setDialogViewForItem(final Item item, final boolean isPlayNowOnly, View view) {
        String[] list = null;
    	
        if (item != null) {
	        ((TextView) view.findViewById(R.id.dialog_action_title)).setText(item.getTitle());
        } else {
	        if (mPlayAll) {
	        	((TextView) view.findViewById(R.id.dialog_action_title)).setText(
	        			(mNumberOfTracks <= 0) ? 
	        					getString(R.string.play_all) : 
	        						getString(R.string.play_all_with_count, mNumberOfTracks));
	        } else {
	        	((TextView) view.findViewById(R.id.dialog_action_title)).setText(
	        			getString(R.string.play));
	        }
        } 
        ((TextView) view.findViewById(R.id.dialog_action_title)).setTypeface(typeFace);

        // Three rows normally, one when limited to play now; index 0 is filled in below for both
        // sizes.
        if(!isPlayNowOnly){
			list = new String[3];
			list[1] = getString(R.string.dialog_play_next);
			list[2] = getString(R.string.dialog_play_last);
        }
        else
        	list = new String[1];
        
        list[0] = getString(R.string.dialog_play_now);
        
        return list;         
    }
    
    private void setListViewAdapter(String[] list, ListView lv) {
        // Registers this fragment as the click listener so that taps on the rows and the footer
        // arrive at onItemClick.
        ListAdapter arrayAdapter = new ListAdapter(getActivity(),list);
		lv.setAdapter(arrayAdapter);
		lv.setOnItemClickListener(this);
    	((TextView) lv.findViewById(R.id.data_label)).setTypeface(Utils.antennaMD);

    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(final Bundle savedInstanceState)");
        
        super.onCreate(savedInstanceState);
        
        // mApp is also used later by onCreateView and by the repeat-one checks; if the app is not
        // yet initialized, initialize is left to onCreateView.
        this.mApp = (AllPlayApplication) getActivity().getApplicationContext();
	    if (this.mApp.isInit()) {
			initialize();
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");

        super.onCreateView(inflater, parent, savedInstanceState);        
        
        View view = inflater.inflate(R.layout.dialog_action, parent, false);
        
	    // While the application is not initialized, the inflated layout is returned with no list
	    // adapter set.
	    if (this.mApp.isInit()) {
			if (!mInitialized) {
				initialize();
			}
        
        
        // Prepare list
        ListView listv = (ListView) view.findViewById(R.id.dialog_action_list);
        // The cancel row is added as a list footer, so it takes the position after the last label;
        // in delete mode that is position 1, which onItemClick treats as a cancel.
        View footerView = inflater.inflate(R.layout.list_item_action_dialog_cancel,
        		null);
        listv.addFooterView(footerView, null, true);

        ((LinearLayout) view.findViewById(R.id.footer_view)).setVisibility(View.GONE);
       
        // Get list array
        String[] list = null;
        // Confirmation mode: a single row whose position 0 means "confirm".
        if (mAction > 0) {
	        switch (mAction) {
	        case ACTION_DELETE:
	
		        ((TextView) view.findViewById(R.id.dialog_action_title)).setText(
		        		getString(R.string.action_delete_title));
	        	((TextView) view.findViewById(R.id.dialog_action_title)).setTypeface(typeFace);

		        list = new String[1];
		        list[0] = getString(R.string.action_delete);
	            break;
	
	        case ACTION_CLEAN:
		        ((TextView) view.findViewById(R.id.dialog_action_title)).setText(
		        		getString(R.string.action_clear_title));
		        ((TextView) view.findViewById(R.id.dialog_action_title)).setTypeface(typeFace);

		        list = new String[1];
		        list[0] = getString(R.string.action_clear);
	            break;
		        }          	
        } else {
	        if (mMenu != null) {
	        	if (mItem != null) {
	        	    ((TextView) view.findViewById(R.id.dialog_action_title)).setText(mItem.getTitle());
	        	} else {
	        	    ((TextView) view.findViewById(R.id.dialog_action_title)).setText(getString(R.string.all_media));
	        	}
	        	((TextView) view.findViewById(R.id.dialog_action_title)).setTypeface(typeFace);

	        	// Fixed rows come first and backend options follow. For example, a default-type
	        	// menu that is not play-now-only gives 3 fixed rows plus 2 options, for 5 rows
	        	// with the options at positions 3 and 4.
	        	int itemCount = getMenuSize();
		        int optionsCount = 0;
	        	ArrayList<MenuOption> options = mMenu.getOptions();
	        	if (options != null)
	        		optionsCount = options.size();
	        	list = new String[itemCount + optionsCount];
	        	
	        	// Default items 
	        	if (itemCount > 0) {
	        		list[0] = getString(R.string.dialog_play_now);
        		}
	        	
	        	if (itemCount > 1) {
		    		list[1] = getString(R.string.dialog_play_next);
		    	}
	        	
	        	if (itemCount > 2) {
		    		list[2] = getString(R.string.dialog_play_last);
		    	}

		        // Menu from backend
	        	if (options != null) {
			        // i - itemCount maps a list position back to an option index, the same offset
			        // onItemClick subtracts.
			        for (int i = itemCount; i < itemCount+optionsCount; i++)
			        	list[i] = options.get(i-itemCount).getTitle();
			    }
	        	
	        } else {
	        	// With no menu, the rows come from the same builder used by updateActionDialog,
	        	// using the stored item and play-now-only flag.
	        	list = setDialogViewForItem(mItem,mPlayNowOnly,view);
	        }
        }

        ListView lv = (ListView) view.findViewById(R.id.dialog_action_list);

        setListViewAdapter(list, lv);
    }
        
        return view;
        
    }

    /**
     * Must be called before the view is created to affect the list built there; updateActionDialog
     * sets the flag from its own argument instead.
     */
    public void setPlayNowOnly() {
    	this.mPlayNowOnly = true;
    }
    
    public boolean getPlayNowOnly() {
    	return mPlayNowOnly;
    }

    /**
     * Counts the fixed play rows shown before the backend options; onCreateView and onItemClick
     * both rely on it, so they agree only if mMenu and mPlayNowOnly are unchanged in between. No
     * menu or an empty type gives 0, a play-now type gives 1, and a default type gives 3, or 1
     * when play-now-only.
     */
    public int getMenuSize() {
        int itemCount = 0;

        if (mMenu == null) {
    		itemCount = 0;
        } else {
	    	switch (mMenu.getType()){
				case kOrbjetMenuTypeDefault:
					itemCount = (mPlayNowOnly == true) ? 1 : 3;
					break;
				case kOrbjetMenuTypePlayNow:
					itemCount = 1;
					break;
				case kOrbjetMenuTypeEmpty:
				default:
					itemCount = 0;
					break;
	    	}
        }
    	
    	return itemCount;
    }
    
    /***********************************************************************************************
     * OnItemClickListener
     **********************************************************************************************/
    
    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(final AdapterView<?> av, final View view, final int pos, final long arg) {
        Log.v(TAG, "onItemClick(final AdapterView<?> av, final View view, final int index, final long rowId)");
        
        // Every tap closes the dialog first, including the cancel footer, before any callback
        // runs.
        dismiss();
        
        if (mAction > 0) {
	        OnActionDialogClickListener act;
	        
	    	switch (mAction) {
	    	case ACTION_DELETE:
	            act = (OnActionDialogClickListener) getActivity();
				// Position 0 is the confirm row; any other position, such as the footer, reports a
				// cancel.
				if (pos == 0)
					act.onDeleteConfirmed(mPlaylistName);
				else 
					act.onDeleteCancelled();
				break;
	
	    	case ACTION_CLEAN:
	            act = (OnActionDialogClickListener) getActivity();
				// Only position 0 acts; the cancel row simply leaves the dialog closed.
				if (pos == 0)
					act.onCleanConfirmed();
				break;
	
	    	default: 
	    		break;	    	
	    	}
        }else if (view.getId() != R.id.cancel_option) {

        	int itemCount = getMenuSize();
        
	        // Positions at or past the fixed-row count are backend options; with itemCount 3,
	        // position 4 selects options.get(1).
	        if (mMenu != null && pos >= itemCount ) {
	        	MenuOption option = mMenu.getOptions().get(pos - itemCount);
	        	
	        	String url = option.getUrl();
	        	// A trailing "?" or "&" is added so that parameters can be appended: "list?a=1"
	        	// becomes "list?a=1&" and "list" becomes "list?".
	        	String separator = (url.contains("?"))? "&":"?";
	        	url += separator;
	        	
	        	OrbjetContentRequest request = new OrbjetContentRequest(option.getId(), url);
	            OnActionDialogClickListener act = (OnActionDialogClickListener) getActivity();
	        	act.onOrbjetOptionMenuClick(request);
	        	
	        } else {
	        	try {
			    	// ContentProviderException thrown by any of these play callbacks is only
			    	// logged.
			    	OnMediaItemClickListener listener = (OnMediaItemClickListener) getActivity();
			    	// Positions 0, 1 and 2 match the play now, next and last rows; any other
			    	// position, such as a backend option's position with no menu, does nothing.
			    	if (mPlayAll) {
			            switch (pos) {
			            case 0:
                                listener.onPlayAllNowClicked(((mMenu != null) ? 
                                    mMenu.getType() : null));
			                break;
			            case 1:
			            	// "Play now" never checks repeat-one, but "next" and "last" go through
			            	// the turn-off prompt when it is on.
			            	if(isPlayerRepeatOneOn()){
			            		// A null item tells the prompt's listener to call the play-all
			            		// callbacks.
			            		askToTurnOffRepeatAndPlay(listener, null, DialogTurnOffRepeatAndPlayListener.PLAY_NEXT);		            		
			            	}
		            		else{
		            			listener.onPlayAllNextClicked(mNumberOfTracks);
		            		}
			                break;
			            case 2:
			            	if(isPlayerRepeatOneOn()){
			            		askToTurnOffRepeatAndPlay(listener, null, DialogTurnOffRepeatAndPlayListener.PLAY_LAST);		            		
			            	}
		            		else{
		            			listener.onPlayAllLastClicked(mNumberOfTracks);
		            		}
			                break;
			            default:
			                break;
			            }
			        } else {
			            switch (pos) {
			            case 0:
                                listener.onPlayNowClicked(mItem, ((mMenu != null) ? 
                                        mMenu.getType() : null));
			                break;
			            case 1:
			            	if(isPlayerRepeatOneOn()){
			            		askToTurnOffRepeatAndPlay(listener, mItem, DialogTurnOffRepeatAndPlayListener.PLAY_NEXT);		            		
			            	}
		            		else{
		            			listener.onPlayNextClicked(mItem);
		            		}
			                break;
			            case 2:
			            	if(isPlayerRepeatOneOn()){
			            		askToTurnOffRepeatAndPlay(listener, mItem, DialogTurnOffRepeatAndPlayListener.PLAY_LAST);		            		
			            	}
		            		else{
		            			listener.onPlayLastClicked(mItem);
		            		}				           
			                break;
			            default:
			                break;
			            }
			        }
			    } catch (ContentProviderException e) {
		    		Log.e(TAG, "Error:", e);
			    }
	        }
        }
    }
    
    /**
     * False when there is no PlayToManager.
     */
    private boolean isPlayerRepeatOneOn(){
    	boolean isRepeatOneOn = false;
    	PlayToManager playToManager = mApp.getPlayToManager();
    	if (playToManager != null){
    		isRepeatOneOn = playToManager.isRepeatOneOn();
    	}
    	
    	return isRepeatOneOn;	
    }
    
    /**
     * The at value selects the message and the positive button label; any value other than
     * PLAY_NEXT or PLAY_LAST returns without showing anything. The negative button only closes the
     * prompt.
     */
    private void askToTurnOffRepeatAndPlay(OnMediaItemClickListener listener, Item item, int at){
    	int messageResource = 0;
    	int buttonResource = 0;
    	if(at == DialogTurnOffRepeatAndPlayListener.PLAY_NEXT){
    		messageResource = R.string.dialog_play_next_turn_off_repeat_one_message;
    		buttonResource = R.string.dialog_play_next;
    	}
    	else if(at == DialogTurnOffRepeatAndPlayListener.PLAY_LAST){
    		messageResource = R.string.dialog_play_last_turn_off_repeat_one_message;
    		buttonResource = R.string.dialog_play_last;
    	}
    	else{
    		return;
    	}
    		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.icon_controller)
        .setTitle("")
        .setMessage(messageResource);
		
		dialog.setPositiveButton(buttonResource, new DialogTurnOffRepeatAndPlayListener(listener, item, at));
		dialog.setNegativeButton(R.string.alert_dialog_cancel, null);
		
		dialog.show();
       
    }
    
    /**
     * An inner class: it reads the enclosing fragment's mApp and mNumberOfTracks at click time,
     * while its own mItem and mAction hide the fragment fields of the same names.
     */
    private final class DialogTurnOffRepeatAndPlayListener implements DialogInterface.OnClickListener {

    	public static final int PLAY_NEXT = 0;
		public static final int PLAY_LAST = 1;
		
    	private final OnMediaItemClickListener mListener;
    	private final Item mItem;
    	private final int mAction;

    	
    	public DialogTurnOffRepeatAndPlayListener(OnMediaItemClickListener listener, Item item, int action){
    	    mListener = listener;
    	    mItem = item;
    	    mAction = action;
    	}

	
		@Override
    	public void onClick(DialogInterface dialog, int which) {
	        
	        if (mListener == null) {
	            return;
	        }
	        
	        // Without a PlayToManager nothing happens, not even the play. Otherwise repeat-one is
	        // turned off before the item or selection is queued.
	        PlayToManager playToManager = mApp.getPlayToManager();
	        if(playToManager != null){
	        	playToManager.turnOffRepeatOne();
	        	
	        	switch (mAction) {
                case PLAY_NEXT:
                	// A null item means the prompt came from play-all mode, so the play-all
                	// callback is used with the fragment's track count.
                	if(mItem != null){
                		try{
		        			mListener.onPlayNextClicked(mItem);
		        		} catch (ContentProviderException e) {
			    	    	Log.e(TAG, "Error Play Next:", e);
			    		}       			
                	}
                	else{
	        			try{
		        			mListener.onPlayAllNextClicked(mNumberOfTracks);
		        		} catch (ContentProviderException e) {
			    	    	Log.e(TAG, "Error Play All Next:", e);
			    		}
                	}
                    break;
                case PLAY_LAST:
                	if(mItem != null){
                		try{
		        			mListener.onPlayLastClicked(mItem);
		        		} catch (ContentProviderException e) {
			    	    	Log.e(TAG, "Error Play Last:", e);
			    		}
                	}
                	else{
	        			try{
		        			mListener.onPlayAllLastClicked(mNumberOfTracks);
		        		} catch (ContentProviderException e) {
			    	    	Log.e(TAG, "Error Play All Last:", e);
			    		}
                	}
                    break;
                default:
                    break;
	        	}
	        	
	        }
    	}
	}
    
    /**
     * The layout resource passed to super is 0 because getView inflates list_item_action_dialog
     * itself and reuses convertView when one is given.
     */
    public class ListAdapter extends ArrayAdapter<String>{
    	String[] list;
    	
    	public ListAdapter(Context context, String[] list) {
    		super (context, 0, list);
    		this.list = list;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    	    // Check if an existing view is being reused, otherwise inflate the view
    	    if (convertView == null) {
    	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_action_dialog, parent, false);
    	    }
    	    
    	    TextView tvName = (TextView) convertView.findViewById(R.id.data_label);
    	    tvName.setText(list[position]);
    	    tvName.setTypeface(Utils.antennaMD);

    	    // Return the completed view to render on screen
    	    return convertView;
    	}
    }
}
