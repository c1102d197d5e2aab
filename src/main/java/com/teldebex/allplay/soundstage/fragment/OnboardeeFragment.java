/*
 * Base class for the onboarding fragments. The static setFragmentArguments overloads pack a title,
 * a message, a disclaimer flag or a Messenger into the argument Bundle under fixed keys.
 * onCreateView reads back whichever of those keys are present into protected fields. onAttach
 * caches the application, its PlayToManager and the host activity as OnboardeeFragmentListener.
 * Subclasses can then call the host directly or send MessageIds codes through the Messenger with
 * sendMessage. Arguments must be set before the fragment is added, and subclasses must call
 * super.onCreateView before reading the fields.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.MessageIds;
import com.qualcomm.qce.allplay.controllersdk.Device;

import java.util.Iterator;

public class OnboardeeFragment extends Fragment implements View.OnClickListener, MessageIds {
	
	private static final String TAG = OnboardeeFragment.class.getSimpleName();
	
	/**
	 * Callbacks the host activity must implement. onAttach casts the activity to this type, so a
	 * host that does not implement it fails with ClassCastException when the fragment attaches.
	 */
	public interface OnboardeeFragmentListener {
		public void setupDone();
		public void setupAnotherPlayer();
		public void deviceToOnboardSelected(Device device);
		public void connectDeviceToNetwork(String name);
		public void errorOnInvalidAuthType(String name);
		public void errorOnEmptyCredentials();
		public void setDisplayName(String name);
		public void setupInstructionNextSelected();
		public void setCustomDisplayName();
	}
	
	/**
	 * Assigned in onAttach and null until then, together with mPlayToManager and mListener.
	 */
	protected AllPlayApplication mApp = null;
	
   /**
    * Unlike the fields read from arguments, the device is passed in through this setter into a
    * plain field and never goes through the arguments Bundle.
    */
   public void setDevice(Device device) {
	   mDevice = device;
   }
	
	protected Device mDevice;
	protected OnboardeeFragmentListener mListener;
	protected String mTitle;
	protected String mMessage;
	/**
	 * Target of every sendMessage overload; it is set only when the arguments carry the
	 * "messenger" key.
	 */
	protected Messenger mMessenger;
	/**
	 * Stays false unless the arguments carry "disclaimerText"; likewise mTitle and mMessage stay
	 * null when their keys are absent.
	 */
	protected boolean mDisclaimerText;
	
	protected PlayToManager mPlayToManager;
	
	/**
	 * Not assigned here; subclasses such as OnboardInstructionFragment find and assign it in their
	 * own onCreateView.
	 */
	protected TextView mTitleTextView;
	
	/********************************************************************************
	 *  setFragmentArguments()                  
	 *                                                                              *
	 * Utility method to setup arguments when creating a OnboardeeFragment Fragment   
	 * 
	 *                                                                              *
	 *  fragment -> instance of the OnboardeeFragment                               *
	 *  title -> title to set in the fragment                                       *
	 *  messenger -> Messenger used to send messages to the target                  *
	 *                                                                              *
	 * @return none                                                                 *
	 *                                                                              *
	 ********************************************************************************/
	protected static void setFragmentArguments(OnboardeeFragment fragment, String title, Messenger messenger) {
        // These key strings must match the ones that onCreateView compares against: "titleDialog",
        // "messageDialog", "disclaimerText" and "messenger".
        Bundle args = new Bundle();
        args.putString("titleDialog", title);
        args.putParcelable("messenger", messenger);
        // setArguments replaces any Bundle set earlier, so calling two overloads keeps only the
        // values of the second. The support library rejects new arguments once the fragment is
        // active, so this must run before the fragment is added.
        fragment.setArguments(args);	
	}
	
	/**
	 * Title-only variant; fragments built with it have no Messenger, so sendMessage has no target.
	 */
	protected static void setFragmentArguments(OnboardeeFragment fragment, String title) {
        Bundle args = new Bundle();
        args.putString("titleDialog", title);
        fragment.setArguments(args);	
	}
	
	/**
	 * Variant without a Messenger; it carries a message and the disclaimer flag alongside the
	 * title.
	 */
	protected static void setFragmentArguments(OnboardeeFragment fragment, String title, String message, boolean disclaimerText) {
        Bundle args = new Bundle();
        args.putString("titleDialog", title);
        args.putString("messageDialog", message);
        args.putBoolean("disclaimerText", disclaimerText);
        fragment.setArguments(args);	
	}

	/********************************************************************************
	 *  setFragmentArguments()                  
	 *                                                                              *
	 * Utility method to setup arguments when creating a OnboardeeFragment Fragment    
	 *                                                                              *
	 *                                                                              *
	 *  fragment -> instance of the OnboardeeFragment                               *
	 *  messenger -> Messenger used to send messages to the target                  *
	 *                                                                              *
	 * @return none                                                                 *
	 *                                                                              *
	 ********************************************************************************/
	protected static void setFragmentArguments(OnboardeeFragment fragment, Messenger messenger) {
		// Messenger-only variant; mTitle, mMessage and mDisclaimerText keep their defaults.
		Log.d(TAG, "setFragmentArguments");
        Bundle args = new Bundle();
        args.putParcelable("messenger", messenger);
        fragment.setArguments(args);	
	}
	
	/********************************************************************************
	 *  sendMessage()                                                   *
	 *                                                                              *
	 * Use mMessenger to send specified message to target                   *
	 *                                                                              *
	 *                                                                              *
	 * @param what -> message id to send to target                                  *
	 *                                                                              *
	 * @return none                                                                 *
	 *                                                                              *
	 ********************************************************************************/
	protected void sendMessage(int what) {
		// Only what is set here reaches the target: the what code, with arg1, arg2 and obj left at
		// their defaults.
		Message msg = new Message();
		msg.what = what;
		try {
			// Messenger.send hands the message to the Handler behind the Messenger, which may live
			// in another process. A RemoteException is only logged and not rethrown, so the caller
			// gets no sign that the message was not delivered.
			mMessenger.send(msg);	
		} catch (RemoteException e) {
			Log.d(TAG, "remote exception " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/********************************************************************************
	 *  sendMessage()                                                   *
	 *                                                                              *
	 * Use mMessenger to send specified message to target                   *
	 *                                                                              *
	 *                                                                              *
	 * @param what -> message id to send to target                                  *
	 * @param obj -> object to send with message to target                          *
	 *                                                                              *
	 * @return none                                                                 *
	 *                                                                              *
	 ********************************************************************************/
	protected void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		// When the Messenger leads to another process, obj must be a framework Parcelable to be
		// sent.
		msg.obj = obj;
		try {
			mMessenger.send(msg);	
		} catch (RemoteException e) {
			Log.d(TAG, "remote exception " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/********************************************************************************
	 *  sendMessage()                                                   *
	 *                                                                              *
	 * Use mMessenger to send specified message to target                   *
	 *                                                                              *
	 *                                                                              *
	 * @param what -> message id to send to target                                  *
	 * @param obj -> object to send with message to target                          *
	 * @param data -> bundle of data to send with message to target                 *
	 *                                                                              *
	 * @return none                                                                 *
	 *                                                                              *
	 ********************************************************************************/
	protected void sendMessage(int what, Object obj, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		// The receiver reads this Bundle with getData or peekData on the Message it handles.
		msg.setData(data);
		
		try {
			mMessenger.send(msg);	
		} catch (RemoteException e) {
			Log.d(TAG, "remote exception " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/********************************************************************************
	 *  onCreateView()                  
	 *                                                                              *
	 * Standard onCreateView for OnboardeeFragment Fragments. Initialize messenger,        *
	 * title, message and disclaimer flag based on arguments passed in during       *
	 * Fragment creation                                                            *
	 *                                                                              *
	 *                                                                              *
	 * @return View view -> view created by the base Fragment                       *
	 *                                                                              *
	 ********************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		Log.v(TAG, "[onCreateView]");
		
		// The support Fragment default returns null, so this method returns null as well.
		// Subclasses inflate their own layout and call this method for the argument reading below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
        // Walking the key set rather than fetching each key by name means unknown keys are
        // ignored, and any field whose key is absent keeps its value. For example, the title-only
        // overload stores just "titleDialog", so only mTitle is assigned.
        if(getArguments() != null) {
            Iterator<String> keys = getArguments().keySet().iterator();
            String key;
            
            while (keys.hasNext()) {
            	key = keys.next();
            	if (key.equals("titleDialog")) {
                	mTitle = getArguments().getString(key);
            	} else if (key.equals("messageDialog")) {
            		mMessage = getArguments().getString(key);
            	} else if (key.equals("disclaimerText")) {
            		mDisclaimerText = getArguments().getBoolean(key);
            	} else if (key.equals("messenger")) {
            		// getParcelable is generic, so the stored Parcelable is cast to Messenger
            		// through the assignment.
            		mMessenger = getArguments().getParcelable(key);
            	}
            } 
        }
			
		return view;
	}

	/**
	 * Empty default, needed because the class implements View.OnClickListener. Subclasses pass
	 * this fragment to setOnClickListener and override the method, as OnboardInstructionFragment
	 * does.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "[onAttach]");
		super.onAttach(activity);
		// The application object is cast to AllPlayApplication, so the app must declare that class
		// as its Application.
		mApp = (AllPlayApplication)activity.getApplication();
		mPlayToManager = mApp.getPlayToManager();
		// Here the host activity is checked against OnboardeeFragmentListener; from now on,
		// subclasses can call mListener without a null check.
		mListener = (OnboardeeFragmentListener) activity;
	}
}
