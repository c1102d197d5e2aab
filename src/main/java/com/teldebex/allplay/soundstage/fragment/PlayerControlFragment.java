/*
 * Shows play/pause, previous, next, home and volume controls for the current zone that the
 * application's PlayToManager tracks, and keeps them in step with that zone's state. Nothing is
 * wired until the application reports isInit: initialize() fetches the PlayToManager, setupView
 * finds and wires the views, and the update methods read the current zone to set the enabled
 * state, tint, checked state and volume of the controls. The fragment registers itself with the
 * PlayToManager in onResume and removes itself in onPause, so zone callbacks only arrive while it
 * is resumed. Button presses go to the host activity through OnPlayerActionListener and
 * ControlListener, and volume changes go to PlayToManager.setVolume and an optional
 * OnZoneVolumeChangedListener. Most view updates are posted to the UI thread and check isRemoving
 * and mIsViewCreated again when they run.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.activity.BaseActivity;
import com.teldebex.allplay.soundstage.activity.MainActivity;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.ImageDownloader;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.view.CheckableImageButton;
import com.teldebex.allplay.soundstage.view.VolumeSeekBar;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides basic player controls for the currently selected player or zone.
 */
public class PlayerControlFragment extends Fragment implements PlayToManager.OnPlayerStateChangedListener, View.OnClickListener,
		View.OnTouchListener, PlayToManager.OnPlayerVolumeChangedListener, SeekBar.OnSeekBarChangeListener,
		BaseActivity.OnUserChangePlayerVolumeListener, PlayToManager.OnCurrentZoneSelectedListener,
		PlayToManager.OnPlayerInterruptibleChangedListener, PlayToManager.OnPlayerVolumeEnabledChangedListener,
		PlayToManager.OnPlayersListChangedListener, PlayToManager.OnCurrentZoneControlsChangedListener {

	private static final String TAG = "PlayerControlFragment";
	private static final String KEY_VOLUME_VISIBILITY = "volumeVisibility";
	private ImageDownloader mImageDownloader;
	private PlayToManager mPlayToManager;
	/**
	 * True once setupView or onResume has wired the views, false again after onPause; every update
	 * method checks it before touching a view, so callbacks that arrive while paused are dropped.
	 */
	private boolean mIsViewCreated = false;
	/**
	 * When true, the seek bar sets the volume directly even for a multi-player zone instead of
	 * asking for the zone volume; set through setInZone.
	 */
	private boolean mInZone = false;
	private boolean mVolumeDisplayedByUser = false;
	/**
	 * Makes initialize() run at most once across onCreate, onCreateView, onActivityCreated and
	 * onResume, and tells onPause whether there are PlayToManager listeners to remove.
	 */
	private boolean mInitialized = false;
	private PlayToManager.OnPlayerActionListener mOnPlayerActionListener;
	private OnZoneVolumeChangedListener mOnZoneVolumeChangedListener;
	private OnZoneVolumeRequestListener mOnZoneVolumeRequestListener;

	private ImageButton mVolumeButton;
	private VolumeSeekBar mVolumeSeek;
	private CheckableImageButton mPlayPauseButton;
	private ImageButton mPreviousButton;
	private ImageButton mNextButton;
	private View mVolumeView;
	/**
	 * A sixth of the zone's max volume, computed in updateVolumeView and used by volumeUp and
	 * volumeDown.
	 */
	private int mVolumeStep;
	/**
	 * The volume before the latest change, passed as previousVolume to onZoneVolumeChanged and
	 * then replaced by the new value.
	 */
	private int mCurrentVolume;
    private ControlListener mControlListener;
	private AllPlayApplication mApp = null;
	private RemoteControlReceiver mRemoteControlReceiver;
	
	private ImageButton mHomeButton;
	private View view;
	private LinearLayout albumDetails;
	private ImageView data_icon;
	private TextView data_label;
	private TextView data_label_2;
	private boolean layoutOld=false;
	private LinearLayout old_Layout;
	private LinearLayout new_Layout;
	
	/**
	 * Requires mApp, which onCreate sets. setRetainInstance(true) keeps this instance when the
	 * activity is recreated, so the manager, receiver and flags survive.
	 */
	private void initialize() {
		setRetainInstance(true);
		mPlayToManager = mApp.getPlayToManager();
		
		mRemoteControlReceiver = new RemoteControlReceiver();
		mImageDownloader = new ImageDownloader();

		mInitialized = true;
	}

	public boolean isVolumeDisplayedByUser() {
		return mVolumeDisplayedByUser;
	}

	public void setVolumeDisplayedByUser(boolean volumeDisplayedByUser) {
		mVolumeDisplayedByUser = volumeDisplayedByUser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		
		// The application context must be an AllPlayApplication, or this cast throws; every later
		// isInit check reads mApp.
		mApp = (AllPlayApplication) getActivity().getApplicationContext();

		if(mApp.isInit()){
			initialize();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
		super.onCreateView(inflater, container, savedInstanceState);

		
		View rootView = inflater.inflate(R.layout.fragment_player_control, container, false);
		
		// When the app is not yet initialized, the inflated layout is returned without any
		// controls wired; onResume wires them once it is.
		if(mApp.isInit()){
			// onCreate may already have run initialize(), so it is called only when the flag is
			// still false.
			if (!mInitialized)
				initialize();
			
			setupView(rootView);
			// These updates proceed because setupView has just set mIsViewCreated.
			updateVolumeView();
			updatePlayPauseButton();
			updatePreviousNextButtons();
		}
       
        return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated(Bundle savedInstanceState)");
		super.onActivityCreated(savedInstanceState);
		
		if(mApp.isInit()){
			if (!mInitialized)
				initialize();
			
			// Restores the visibility that onSaveInstanceState stored; mVolumeView is still null
			// when onCreateView skipped setupView, so nothing is restored then. Bundle.getInt
			// gives 0, which is View.VISIBLE, when the key is missing.
			if (savedInstanceState != null){
				if (mVolumeView != null)
					mVolumeView.setVisibility(savedInstanceState.getInt(KEY_VOLUME_VISIBILITY));
	        }
		}
	}

	private void setPlayerControlDetailsNew(MediaItem mediaitem) {
		Log.d(TAG, "in set player"+layoutOld);
	

}
	/**
	 * Posts to the UI thread, and layoutOld is assigned before setPlayerControlDetailsNew so that
	 * method logs the new value.
	 */
	public void switchView(final MediaItem mediaitem,final boolean layoutType){
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				layoutOld=layoutType;
				setPlayerControlDetailsNew(mediaitem);
			}
		});
	}
	
	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
		if(mApp.isInit()){
			if (!mInitialized)
				initialize();
			// Wires the controls of this view when onCreateView skipped setupView.
			if (getView().findViewById(R.id.play_pause_button) != mPlayPauseButton)
				setupView(getView());
			
			// Set again here because onPause clears it, and the update calls below do nothing
			// while it is false.
			mIsViewCreated = true;
			
			updateVolumeView();
			updatePlayPauseButton();
			updatePreviousNextButtons();
	
			if (mPlayToManager != null){
				mPlayToManager.addOnPlayersListChangedListener(this);
				mPlayToManager.addOnPlayerStateChangedListener(this);
				mPlayToManager.addOnPlayerVolumeChangedListener(this);
				mPlayToManager.addOnCurrentZoneSelectedListener(this);
				mPlayToManager.addOnPlayerInterruptibleChangedListener(this);
				mPlayToManager.addOnPlayerVolumeEnabledChangedListener(this);
				mPlayToManager.addOnCurrentZoneControlsChangedListener(this);
			}
	
			// Registered on every resume that passes the isInit check and unregistered in onPause.
			getActivity().registerReceiver(mRemoteControlReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		}

	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
		
		// Listeners are removed only once initialize() has set mPlayToManager; before that onResume
		// added none.
		if (mInitialized) {
			mPlayToManager.removeOnPlayersListChangedListener(this);
			mPlayToManager.removeOnPlayerStateChangedListener(this);
			mPlayToManager.removeOnPlayerVolumeChangedListener(this);
			mPlayToManager.removeOnCurrentZoneSelectedListener(this);
			mPlayToManager.removeOnPlayerInterruptibleChangedListener(this);
			mPlayToManager.removeOnPlayerVolumeEnabledChangedListener(this);
			mPlayToManager.removeOnCurrentZoneControlsChangedListener(this);
		}
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when onResume skipped registration because the application was not
		// initialized; the exception is caught and logged.
		try {
			getActivity().unregisterReceiver(mRemoteControlReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "error onPause - unregisterReceiver", e);
		}
		
		// Clearing this makes any runnable that is already posted skip its view update.
		mIsViewCreated = false;
	}

	/**
	 * The host activity must implement ControlListener and PlayToManager.OnPlayerActionListener; a
	 * failed cast is rethrown with a message naming the missing interface.
	 * OnZoneVolumeRequestListener is optional and stays null when the activity does not implement
	 * it.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach(Activity activity)");
		super.onAttach(activity);

		try {

            mControlListener = (ControlListener) activity;

			if (activity instanceof OnZoneVolumeRequestListener) {
				mOnZoneVolumeRequestListener = (OnZoneVolumeRequestListener) activity;
			}

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement ControlListener");
		}

		try {

			mOnPlayerActionListener = (PlayToManager.OnPlayerActionListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnPlayerActionListener");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState(final Bundle outState)");

		// Visibility is saved only when setupView has found the volume view.
		if (mVolumeView != null)
			outState.putInt(KEY_VOLUME_VISIBILITY, mVolumeView.getVisibility());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Optional; every use of this listener checks it for null first.
	 */
	public void setOnZoneVolumeChangedListener(OnZoneVolumeChangedListener listener) {
		mOnZoneVolumeChangedListener = listener;
	}

	/**
	 * Implemented by the host activity: onZoneVolumeClicked is called when a multi-player zone's
	 * bar is touched, and onHideZoneVolume when the volume button hides the volume view.
	 */
	public interface OnZoneVolumeRequestListener {
		void onZoneVolumeClicked();

		void onHideZoneVolume();
	}

	/**
	 * In onVolumeChanged, isShown and the return value of onPlayerVolumeChanged decide whether the
	 * master bar is refreshed; onMasterVolumeBarPressed brackets a drag of the master bar.
	 */
	public interface OnZoneVolumeChangedListener {
		void onMasterVolumeBarPressed(boolean pressed);

		boolean onPlayerVolumeChanged(Player player, int volume);

		void onZoneVolumeChanged(int previousVolume, int currentVolume, int maxVolume);

		boolean isShown();
	}

	/**
	 * Requires initialize() to have run first, because setVolumeBarListener reads the current zone
	 * from mPlayToManager. Wires the home, volume, play/pause, previous and next buttons to
	 * onClick.
	 */
	private void setupView(View view) {
		Log.v(TAG, "setupView(final View view)");

		mVolumeView = view.findViewById(R.id.volume_view);
		mVolumeSeek = (VolumeSeekBar) view.findViewById(R.id.seek_volume_bar);
		setVolumeBarListener();

		mHomeButton = (ImageButton) view.findViewById(R.id.home_button);
		mHomeButton.setOnClickListener(this);

		mVolumeButton = (ImageButton) view.findViewById(R.id.volume_button);
		mVolumeButton.setOnClickListener(this);

		mPlayPauseButton = (CheckableImageButton) view.findViewById(R.id.play_pause_button);
		mPlayPauseButton.setOnClickListener(this);

		mPreviousButton = (ImageButton) view.findViewById(R.id.previous_button);
		mPreviousButton.setOnClickListener(this);

		mNextButton = (ImageButton) view.findViewById(R.id.next_button);
		mNextButton.setOnClickListener(this);

		mIsViewCreated = true;
		
	}

	/**
	 * Keeps exactly one of the two listeners on the seek bar. For example, a zone of three players
	 * with mInZone false gets the touch listener, and onTouch consumes the event, so the bar does
	 * not move and the zone volume is requested instead.
	 */
	private void setVolumeBarListener() {
		Zone zone = mPlayToManager.getCurrentZone();

		// A multi-player zone opens the zone volume on touch unless already in the zone;
		// otherwise the seek bar changes the volume directly
		if (mInZone || zone == null || zone.getPlayers().size() <= 1) {

			mVolumeSeek.setOnSeekBarChangeListener(this);
			mVolumeSeek.setOnTouchListener(null);

		} else {

			mVolumeSeek.setOnTouchListener(this);
			mVolumeSeek.setOnSeekBarChangeListener(null);

		}
	}

	private void updateVolumeView() {
		Log.v(TAG, "updateVolumeView()");

		// The checks are repeated inside the runnable because the fragment can be removed or
		// paused between posting and running.
		if (!isRemoving() && mIsViewCreated) {
			getActivity().runOnUiThread(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated) {

						int volume = 0;
						int maxVolume = 0;
						boolean volEnabled = false;

						Zone zone = mPlayToManager.getCurrentZone();

						// With no current zone, max and progress are both set to 0 and the bar's
						// enabled state and tint are left unchanged.
						if (zone != null) {
							volume = zone.getVolume();
							maxVolume = zone.getMaxVolume();
							volEnabled = zone.isVolumeEnabled();
							mVolumeSeek.setEnabled(volEnabled);
							if (volEnabled)
								mVolumeSeek.getProgressDrawable().setColorFilter(null);
							else
								mVolumeSeek.getProgressDrawable().setColorFilter(
										getResources().getColor(R.color.seek_bar_disabled), PorterDuff.Mode.SRC_IN);
						}

						PlayerControlFragment.this.setVolumeBarListener();

						// Integer division: a max of 100 gives a step of 16, and any max below 6
						// gives 0, so volumeUp and volumeDown then leave the volume unchanged.
						mVolumeStep = maxVolume / 6;
						mVolumeSeek.setMax(maxVolume);
						mVolumeSeek.setProgress(volume);

					}
				}
			});
		}
	}

	/**
	 * Posted to the button's own queue. It is enabled and untinted only when the zone is
	 * interruptible.
	 */
	private void updatePlayPauseButton() {

		if (!isRemoving() && mIsViewCreated) {
			mPlayPauseButton.post(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated) {

						Zone zone = mPlayToManager.getCurrentZone();

						if (zone != null) {

							boolean enabled = zone.isInterruptible();

							mPlayPauseButton.setEnabled(enabled);
							
							if (!enabled)
								mPlayPauseButton.getDrawable().setColorFilter(getResources().getColor(R.color.control_btn_disabled), PorterDuff.Mode.SRC_IN);
							else
								mPlayPauseButton.getDrawable().setColorFilter(null);

							// Only PLAYING, PAUSED and STOPPED change the checked state; any other
							// state leaves the button as it was.
							if (zone.getPlayerState() == PlayerState.PLAYING)
								mPlayPauseButton.setCheckedWithoutPropagateNewState(true);
							else if ((zone.getPlayerState() == PlayerState.PAUSED) || (zone.getPlayerState() == PlayerState.STOPPED))
								mPlayPauseButton.setCheckedWithoutPropagateNewState(false);
						}
					}

				}
			});
		}
	}

	/**
	 * Each button is enabled only when the zone is interruptible and also reports that control as
	 * enabled; a disabled button is tinted with control_btn_disabled.
	 */
	private void updatePreviousNextButtons() {
		if (!isRemoving() && mIsViewCreated) {
			getActivity().runOnUiThread(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated) {

						Zone zone = mPlayToManager.getCurrentZone();

						if (zone != null) {

							boolean nextEnabled;
							boolean prevEnabled;

							// Set previous and next buttons state
							boolean enabled = zone.isInterruptible();

							if (enabled && zone.isNextEnabled())
								nextEnabled = true;
							else
								nextEnabled = false;

							if (enabled && zone.isPreviousEnabled())
								prevEnabled = true;
							else
								prevEnabled = false;

							mNextButton.setEnabled(nextEnabled);
							mPreviousButton.setEnabled(prevEnabled);

							if (nextEnabled)
								mNextButton.getDrawable().setColorFilter(null);
							else
								mNextButton.getDrawable().setColorFilter(getResources().getColor(R.color.control_btn_disabled), PorterDuff.Mode.SRC_IN);

							if (prevEnabled)
								mPreviousButton.getDrawable().setColorFilter(null);
							else
								mPreviousButton.getDrawable().setColorFilter(getResources().getColor(R.color.control_btn_disabled), PorterDuff.Mode.SRC_IN);

						}
					}

				}
			});
		}
	}

	public void setInZone(boolean inZone) {
		mInZone = inZone;

		// Re-evaluate the volume bar listener after a short delay; the one-shot timer then ends its thread
		final Timer t = new Timer();
		// The timer runs setVolumeBarListener on its own background thread 500 ms later, not on
		// the UI thread.
		t.schedule(new TimerTask() {
			public void run() {
				setVolumeBarListener();
				t.cancel();
			}
		}, 500);
	}

	/**
	 * The visibility is applied later on the view's queue, and only if the fragment is still
	 * attached and wired by then.
	 */
	public void setVolumeBarVisibility(final int visibility) {
		if (!isRemoving() && mIsViewCreated && mVolumeView != null) {

			mVolumeView.post(new Runnable() {

				public void run() {
					if (mVolumeView != null && !isRemoving() && mIsViewCreated)
						mVolumeView.setVisibility(visibility);
				}
			});
		}
	}

	public void onClick(View v) {
		Log.v(TAG, "onClick(final View v)");
		switch (v.getId()) {

		// data_icon is not wired in setupView; this case requires the host activity to be a
		// MainActivity.
		case R.id.data_icon:
			((MainActivity) getActivity()).changeToNowPlayingView();
			layoutOld=true;
			break;

		case R.id.home_button:
			mControlListener.onHomeClick();
			break;
	       
		case R.id.play_pause_button:
			Log.d(TAG, "Clicked on play/pause button");
			if (mOnPlayerActionListener != null) {
				// The button's checked state decides whether play or pause is sent.
				if (mPlayPauseButton.isChecked())
					mOnPlayerActionListener.play();
				else
					mOnPlayerActionListener.pause();

			}
			break;

		case R.id.previous_button:
			// No null check here; onAttach has already assigned the listener or thrown.
			mOnPlayerActionListener.previous();
			break;

		case R.id.next_button:
			mOnPlayerActionListener.next();
			break;

		case R.id.volume_button:
			// Toggles the volume view. Hiding it also tells the request listener to hide the zone
			// volume, and both ways record whether the user asked for it.
			if (mVolumeView.getVisibility() != View.VISIBLE) {
				mVolumeDisplayedByUser = true;
				mVolumeView.setVisibility(View.VISIBLE);
			} else {
				mVolumeDisplayedByUser = false;
				if (mOnZoneVolumeRequestListener != null)
					mOnZoneVolumeRequestListener.onHideZoneVolume();
				mVolumeView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Attached only for a multi-player zone outside mInZone (see setVolumeBarListener); returning
	 * true consumes the touch so the bar itself never moves.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		Log.v(TAG, "onTouch(final View v, final MotionEvent e)");

		boolean handled = false;

		switch (v.getId()) {

		case R.id.seek_volume_bar:

			if (mOnZoneVolumeRequestListener != null)
				mOnZoneVolumeRequestListener.onZoneVolumeClicked();

			handled = true;
			break;
		default:
			break;
		}

		return handled;
	}

	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromTouch) {

		// Only user drags set the volume. The bar updates made by updateVolumeView, volumeUp and
		// volumeDown call setProgress, which reports fromTouch as false, so refreshing the bar
		// from the zone never sends a volume back.
		if (fromTouch) {

			if (!isRemoving() && mIsViewCreated) {
				getActivity().runOnUiThread(new Runnable() {

					public void run() {

						if (!isRemoving() && mIsViewCreated)
							changeZoneVolume(progress);

					}
				});
			}
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.v(TAG, "onStartTrackingTouch(SeekBar seekBar)");
		// Records the volume at the start of the drag, so the first onZoneVolumeChanged gets it as
		// previousVolume.
		mCurrentVolume = seekBar.getProgress();
		if (mOnZoneVolumeChangedListener != null)
			mOnZoneVolumeChangedListener.onMasterVolumeBarPressed(true);
	}

	/**
	 * Sends the final position once more after release and then reports the master bar as no
	 * longer pressed.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.v(TAG, "onStopTrackingTouch(SeekBar seekBar)");

		if (!isRemoving() && mIsViewCreated) {
			final int progress = seekBar.getProgress();

			getActivity().runOnUiThread(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated)
						changeZoneVolume(progress);

				}
			});

			if (mOnZoneVolumeChangedListener != null)
				mOnZoneVolumeChangedListener.onMasterVolumeBarPressed(false);

		}
	}

	/**
	 * Example: with mCurrentVolume 30, progress 45 and max 100, the listener gets
	 * onZoneVolumeChanged(30, 45, 100) and mCurrentVolume becomes 45.
	 */
	public void changeZoneVolume(int progress) {

		mPlayToManager.setVolume(progress);

		if (mOnZoneVolumeChangedListener != null)
			mOnZoneVolumeChangedListener.onZoneVolumeChanged(mCurrentVolume, progress, mVolumeSeek.getMax());

		mCurrentVolume = progress;

	}

	/**
	 * Does nothing when there is no current zone or its volume is disabled. Example: progress 90,
	 * step 16 and max 100 give 106, which is clamped to 100. The zone is changed before the bar,
	 * so the bar's programmatic setProgress does not send the volume a second time.
	 */
	public void volumeUp() throws ContentProviderException {
		Log.v(TAG, "volumeUp()");

		if (!isRemoving() && mIsViewCreated) {
			getActivity().runOnUiThread(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated) {

						int progress = mVolumeSeek.getProgress() + mVolumeStep;

						Zone zone = mPlayToManager.getCurrentZone();

						if (zone != null && zone.isVolumeEnabled()) {
							if (progress > mVolumeSeek.getMax())
								progress = mVolumeSeek.getMax();

							changeZoneVolume(progress);

							mVolumeSeek.setProgress(progress);
						}
					}
				}
			});
		}
	}

	/**
	 * Works like volumeUp, clamped at 0 instead: progress 10 with step 16 gives -6, which becomes
	 * 0.
	 */
	public void volumeDown() throws ContentProviderException {
		Log.v(TAG, "volumeDown()");

		if (!isRemoving() && mIsViewCreated) {
			getActivity().runOnUiThread(new Runnable() {

				public void run() {

					if (!isRemoving() && mIsViewCreated) {

						int progress = mVolumeSeek.getProgress() - mVolumeStep;

						Zone zone = mPlayToManager.getCurrentZone();

						if (zone != null && zone.isVolumeEnabled()) {
							if (progress < 0)
								progress = 0;

							changeZoneVolume(progress);

							mVolumeSeek.setProgress(progress);
						}
					}
				}
			});
		}
	}

	/**
	 * Skips the refresh while the user presses the master bar, so a remote change does not
	 * overwrite a drag in progress. Without an OnZoneVolumeChangedListener the bar is never
	 * refreshed here. If the listener is not shown, the bar is refreshed; if it is shown, its
	 * onPlayerVolumeChanged result decides. mCurrentVolume follows the zone volume either way.
	 */
	public void onVolumeChanged(Player player, int volume) {
		Log.v(TAG, "onVolumeChanged(final AbsPlayer player)");

		if (!isRemoving() && mIsViewCreated && mVolumeSeek.isInTouchMode()) {

			if (player != null) {
				Zone zone = mPlayToManager.getCurrentZone();

				if (zone != null && !mVolumeSeek.isPressed()) {
					
					boolean updateVolume = false;
					
					if (mOnZoneVolumeChangedListener != null) {
						if (!mOnZoneVolumeChangedListener.isShown())
							updateVolume = true;
						
						if (!updateVolume)
							updateVolume = mOnZoneVolumeChangedListener.onPlayerVolumeChanged(player, volume);
					}
					
					if (updateVolume)
						updateVolumeView(player, volume);

					mCurrentVolume = zone.getVolume();
					
				}
			}
		}
	}

	public void onCurrentZoneSelected(boolean selectionDone) {
		updateVolumeView();
		updatePlayPauseButton();
		updatePreviousNextButtons();
	}

	public void onShuffleModeChanged(ShuffleMode shuffleMode) {

	}

	public void onLoopModeChanged(LoopMode loopMode) {

	}

	public void onControlsEnabledChanged() {
		updatePlayPauseButton();
		updatePreviousNextButtons();
	}

	/**
	 * The buttons are refreshed only when the player is the lead player of the current zone, but
	 * the volume bar listener is re-evaluated for any player.
	 */
	public void onInterruptibleChanged(Player player, boolean interruptible) {
		Log.d(TAG, "onInterruptibleChanged");
		if (player != null) {

			if (this.mPlayToManager.getCurrentZone() != null && player.equals(this.mPlayToManager.getCurrentZone().getLeadPlayer())) {

				updatePlayPauseButton();
				updatePreviousNextButtons();
			}
		}
		
		setVolumeBarListener();
	}

	/**
	 * Refreshes the volume view only when the player is the lead player of the current zone.
	 */
	public void onPlayerVolumeEnabledChangedListener(Player player, boolean enabled) {
		if (player != null) {
			// Only do visible stuff if we're watching the current zone
			if (this.mPlayToManager.getCurrentZone() != null && 
						player.equals(this.mPlayToManager.getCurrentZone().getLeadPlayer()))
				updateVolumeView();
		}

	}

	public void onPlayerStateChanged(final Zone zone) {
		// A state change in any other zone is ignored.
		if (!isRemoving() && mIsViewCreated) {
			if (mPlayToManager!= null && mPlayToManager.getCurrentZone() != null && mPlayToManager.getCurrentZone().equals(zone))
				updatePlayPauseButton();
		}
	}

	public void onPlayersVolumeBarPressed(boolean pressed) {
		// While a player's own bar is pressed, touch on the master bar is turned off.
		this.mVolumeSeek.enableTouch(!pressed);
	}
	
	public void onUserChangePlayerVolume(Player player, int volume) {
		if (player != null){
			if (!this.mVolumeSeek.isPressed())
				updateVolumeView(player, volume);
		}
	}

	/**
	 * The bar always takes its max and progress from the current zone's getMaxVolume and
	 * getVolume; the player argument only has to be non-null. It runs on the caller's thread and
	 * does not check isRemoving or mIsViewCreated.
	 */
	private void updateVolumeView(Player player, int volume) {
		
		Zone currentzone = this.mPlayToManager.getCurrentZone();
		
		if (currentzone != null){
			
			if (player != null){
				boolean enabled = currentzone.isVolumeEnabled();
				mVolumeSeek.setEnabled(enabled);
				if (enabled)
					mVolumeSeek.getProgressDrawable().setColorFilter(null);
				else
					mVolumeSeek.getProgressDrawable().setColorFilter(
							mVolumeSeek.getResources().getColor(R.color.seek_bar_disabled), PorterDuff.Mode.SRC_IN);
				
				mVolumeSeek.setMax(currentzone.getMaxVolume());
				mVolumeSeek.setProgress(currentzone.getVolume());
			}
		}
	}

	public void onZoneSelected(Zone zone) {
		
	}

	
	/**
	 * A change to the current zone can change how many players it has, so the choice of seek bar
	 * listener is made again; the same holds for the next two callbacks.
	 */
	public void onZoneAdded(Zone zone) {
		
		Zone thisZone = this.mPlayToManager.getCurrentZone();
		
		if (zone.equals(thisZone))
			setVolumeBarListener();
		
	}

	
	public void onZoneRemoved(Zone zone) {
		
		Zone thisZone = this.mPlayToManager.getCurrentZone();
		
		if (zone.equals(thisZone))
			setVolumeBarListener();
		
	}

	
	public void onPlayersListChanged(Zone zone) {
		Zone thisZone = this.mPlayToManager.getCurrentZone();
		
		if (zone.equals(thisZone))
			setVolumeBarListener();
	}

	
	public void onZoneDisplayNameChanged(Zone zone) {
		
	}
	
	/**
	 * Logs hardware media button events.
	 */
	private class RemoteControlReceiver extends BroadcastReceiver {
		private static final String TAG = "RemoteControlReceiver";

		/**
		 * Called when a hardware media key is pressed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "onReceive(Context paramContext, Intent intent)");

			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				int keyCode = event.getKeyCode();

				// The four media keys are told apart only for logging; any other key code falls to
				// the default case.
				switch (keyCode) {

				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					Log.v(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
					// Do nothing
					break;

				case KeyEvent.KEYCODE_MEDIA_STOP:
					Log.v(TAG, "KEYCODE_MEDIA_STOP");
					// Do nothing
					break;

				case KeyEvent.KEYCODE_MEDIA_NEXT:
					Log.v(TAG, "KEYCODE_MEDIA_NEXT");
					// Do nothing
					break;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					Log.v(TAG, "KEYCODE_MEDIA_PREVIOUS");
					// Do nothing
					break;

				default:

					break;

				}
			}
		}
	}

    /**
     * The host activity must implement this; the home button calls onHomeClick.
     */
    public interface ControlListener {
        public void onHomeClick();
    }
}
