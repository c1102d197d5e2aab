/*
 * Draws the main bar, which holds a pick-device button and a now-playing button, and keeps both in
 * step with the PlayToManager singleton. Setup waits until the application reports isInit(), so
 * initialize() and setupView may run in onCreate, onCreateView or onResume, whichever first sees
 * it. While the fragment is resumed it is registered as a zone, playlist and playback-error
 * listener, and each relevant callback calls updateView. updateView refreshes the zone shown on
 * the pick-device button on the UI thread. The mIsViewCreated flag gates every view update so
 * nothing touches the buttons once onPause has run. Clicks are forwarded to the host activity
 * through OnActionListener.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.MainActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.view.NowPlayingButton;
import com.teldebex.allplay.soundstage.view.PickDeviceView;
import com.qualcomm.qce.allplay.controllersdk.Zone;

/**
 * A fragment representing the main bar with "pick a device" button and
 * "now playing" button
 */
public class MainBarFragment extends Fragment implements View.OnClickListener,
															PlayToManager.OnPlayersListChangedListener,
															PlayToManager.OnCurrentZonePlaybackErrorListener,
															PlayToManager.OnPlaylistChangedListener {

	private static final String TAG = MainBarFragment.class.getSimpleName();

	private NowPlayingButton mNowPlayingButton;

	private PickDeviceView mPickDeviceButton;

	/**
	 * Set true by setupView and onResume, and cleared by onPause; updateView,
	 * notifyPlayerStateChange and setNowPlayingButtonState do nothing while it is false.
	 */
	private boolean mIsViewCreated = false;

	private OnActionListener mActionListener;

	private PlayToManager mPlayToManager;
	/**
	 * Marks that initialize() has run, so the manager is fetched once and onPause knows whether
	 * listeners were ever added.
	 */
	private boolean mInitialized = false;
	private AllPlayApplication mApp = null;

	private ImageView hub_icon;
	private TextView device_name_text;

	private Typeface typeface;

	/**
	 * setRetainInstance(true) keeps this instance across activity recreation, so mPlayToManager
	 * and mInitialized survive a rotation without repeating this setup.
	 */
	private void initialize(){
		setRetainInstance(true);
		mPlayToManager = PlayToManager.getInstance();
		mInitialized = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG,"onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);

		// Cached here because onCreateView and onResume both read mApp, and both run after
		// onCreate.
		mApp = (AllPlayApplication) getActivity().getApplicationContext();
		if(mApp.isInit()) {
		initialize();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v(TAG,"onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_main_bar, container, false);

		// When the application is not initialized the layout is still returned, but setupView is
		// skipped; onResume binds the buttons once the application is initialized.
		if (mApp.isInit()) {
		if (!mInitialized){
			initialize();
         }

		setupView(view);
       }

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG,"onActivityCreated(Bundle savedInstanceState)");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		Log.v(TAG,"onResume()");
		super.onResume();


		if(mApp.isInit()) {

			if (!mInitialized) {
				initialize();
			}
			// Binds the buttons of this view when onCreateView skipped setupView.
			if (getView().findViewById(R.id.now_playing_button) != mNowPlayingButton) {
				setupView(getView());
			}

			// Listeners are added on every resume and removed in onPause, so callbacks reach this
			// fragment only while it is resumed.
			mPlayToManager.addOnPlayersListChangedListener(this);
			mPlayToManager.addOnCurrentZonePlaybackErrorListener(this);
			mPlayToManager.addOnPlaylistChangedListener(this);


			// Must be set before updateView, which returns without doing anything while the flag
			// is false.
			mIsViewCreated = true;
			updateView();


		}
	}
	@Override
	public void onPause() {
		Log.v(TAG,"onPause()");
		super.onPause();
		// Cleared first so runnables already posted to the button see the flag and skip their view
		// changes.
		mIsViewCreated = false;

		// Removal runs only once initialize() has set mPlayToManager; before that no listener was
		// added.
		if (mInitialized) {
			mPlayToManager.removeOnPlayersListChangedListener(this);
			mPlayToManager.removeOnCurrentZonePlaybackErrorListener(this);
			mPlayToManager.removeOnPlaylistChangedListener(this);
		}



	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG,"onAttach(Activity activity)");
		super.onAttach(activity);
		try {
			// The cast runs at attach time, so a host activity without OnActionListener fails at
			// once with a ClassCastException instead of failing on the first click.
			mActionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnActionListener");
		}
	}

	@Override
	public void onClick(final View v) {
		Log.v(TAG,"onClick(final View v");
		switch (v.getId()) {

			case R.id.pick_device_button:
				// The pick-device callback runs only while MainActivity's mIsSaveStateCalled flag
				// is false; the cast requires the host to be a MainActivity.
				if (!((MainActivity) getActivity()).mIsSaveStateCalled) mActionListener.onPickDeviceClick();

				break;

			case R.id.now_playing_button:

				// The button switches first, using the playlist error flag, so the listener
				// receives the state after the switch rather than before it.
				mNowPlayingButton.switchState(mPlayToManager.isPlaylistContainsError());
				mActionListener.onNowPlayingClick(mNowPlayingButton.getActualState());
				break;
			default:
				break;
		}
	}

	public void notifyPlayerStateChange(final Bitmap thumb) {
		Log.v(TAG, "notifyPlayerStateChange(final int newState)");

		// The check is made both before posting and inside the runnable, because the fragment can
		// be paused or removed between post and run.
		if (!isRemoving() && mIsViewCreated) {
			mNowPlayingButton.post(new Runnable() {
				@Override
				public void run() {
					if (!isRemoving() && mIsViewCreated) {
						mNowPlayingButton.setThumb(thumb);
					}
				}
			});
		}
	}

	/**
	 * The playlist error flag is read when the posted runnable runs, not when this method is
	 * called.
	 */
	public void setNowPlayingButtonState(final int newState) {
		Log.v(TAG, "setNowPlayingButtonState(): newState: " + newState);
		if (!isRemoving() && mIsViewCreated) {
			mNowPlayingButton.post(new Runnable() {
				@Override
				public void run() {
					if (!isRemoving() && mIsViewCreated) {
						mNowPlayingButton.setState(newState, mPlayToManager.isPlaylistContainsError());
					}
				}
			});
		}
	}

	/**
	 * Requires that setupView has already bound mNowPlayingButton.
	 */
	public int getNowPlayingButtonState() {
		Log.v(TAG, "getNowPlayingButtonState()");
		return mNowPlayingButton.getActualState();
	}

	private void setupView(final View view) {
		Log.v(TAG, "setupView(final View view)");

		// The font is loaded from the app's assets each time setupView runs and is applied only to
		// the device name text.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Antenna-Bold.otf");
		mNowPlayingButton = (NowPlayingButton) view
				.findViewById(R.id.now_playing_button);
		mPickDeviceButton = (PickDeviceView) view
				.findViewById(R.id.pick_device_button);

		device_name_text = (TextView) view
				.findViewById(R.id.device_name_text);
		hub_icon = (ImageView) view.findViewById(R.id.hub_icon);
		device_name_text.setTypeface(typeface);


		mIsViewCreated = true;

		mNowPlayingButton.setOnClickListener(this);
		mPickDeviceButton.setOnClickListener(this);

		hub_icon.setOnClickListener(this);
		// The hub icon starts hidden; onClick has no case for its id, so its clicks reach the
		// default branch and do nothing.
		hub_icon.setVisibility(View.GONE);

	}

	private void updateView() {
		Log.v(TAG, "updateView()");
		if (!isRemoving() && mIsViewCreated) {
			// The zone refresh touches views, so it is wrapped in runOnUiThread, which runs at
			// once on the UI thread and otherwise queues the work there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPickDeviceButton.setZone(mPlayToManager
							.getCurrentZone());
					// re-apply state 0 so the error flag of the playlist is refreshed
					if (getNowPlayingButtonState() == NowPlayingButton.STATE_HOME) {
						// This posts a second runnable to the button, so the home state is applied
						// after the zone refresh has finished.
						setNowPlayingButtonState(NowPlayingButton.STATE_HOME);
					}
				}
			});
		}
	}

	/**
	 * Adding or removing a zone causes no refresh; only selection, player-list, name, playlist and
	 * error changes call updateView.
	 */
	@Override
	public void onZoneAdded(Zone zone) {
	}

	@Override
	public void onZoneRemoved(Zone zone) {
	}

	@Override
	public void onPlayersListChanged(Zone zone) {
		updateView();
	}

	@Override
	public void onZoneSelected(Zone zone) {
		updateView();
	}

	@Override
	public void onZoneDisplayNameChanged(Zone zone) {
		updateView();
	}

	@Override
	public void onPlaybackError(int index, com.qualcomm.qce.allplay.controllersdk.Error errorNumber,
								String description) {
		Log.v(TAG, "onPlaybackError");
		updateView();
	}

	@Override
	public void onPlaylistChanged(Zone zone) {
		updateView();
	}

	/**
	 * Implemented by the host activity; onAttach enforces this, and onClick calls it with the
	 * button state after the switch.
	 */
	public interface OnActionListener {
		public void onPickDeviceClick();

		public void onNowPlayingClick(int state);
	}

	@Override
	public void onPlaylistCurrentIndexChanged(Zone zone, int index) {

	}

	@Override
	public void onPlaylistNextIndexChanged(Zone zone, int index) {

	}

	/**
	 * A change in the playback error list refreshes the bar, so the error flag is applied again to
	 * the home state.
	 */
	@Override
	public void onPlaybackErrorListChanged(int index) {
		updateView();
	}
}
