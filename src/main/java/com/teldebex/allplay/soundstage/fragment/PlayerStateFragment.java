/*
 * Shows the playback state of the current zone held by PlayToManager: an "index of total" playlist
 * counter, elapsed time and duration, a seek bar, a loading spinner, and shuffle and loop buttons.
 * The fragment is set up once the application reports isInit. It then binds its views, registers
 * five kinds of listener with the manager in onResume and removes them in onPause. Manager
 * callbacks and a one-second Timer task post Runnables to the UI thread, and each Runnable
 * rechecks isRemoving and mIsViewCreated because the fragment may have paused in between. Shuffle
 * and loop clicks go to the host activity's OnPlayerActionListener, while seek-bar releases go
 * straight to the manager. Each onResume also loads a serialized playlist table from external
 * storage into allPlayList.
 */
package com.teldebex.allplay.soundstage.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.model.MediaItemSerialized;
import com.teldebex.allplay.soundstage.view.CheckableImageButton;
import com.teldebex.allplay.soundstage.view.LoopImageButton;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement PlayToManager.OnPlayerActionListener; onAttach throws a
 * ClassCastException otherwise.
 */
public class PlayerStateFragment extends Fragment implements  IFragmentVisibility, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,
		PlayToManager.OnPlayerStateChangedListener,
		PlayToManager.OnPlaylistChangedListener,
		PlayToManager.OnCurrentZoneControlsChangedListener,
		PlayToManager.OnCurrentZoneSelectedListener,
		PlayToManager.OnPlayerInterruptibleChangedListener,
		Serializable
		{
	public static final String TAG = "PlayerStateFragment";
	/**
	 * Counter values passed as the two arguments of playlist_state_of; mCurrentIndex is one-based
	 * and 0 when the manager has no current index, so manager index 2 in a five-item playlist is
	 * shown as 3 and 5.
	 */
	private int mTotalItem;
	private int mCurrentIndex;

	/**
	 * Gate for every view update: true from setupView or onResume until onPause, and each update
	 * method returns early while it is false.
	 */
	private boolean mIsViewCreated = false;
	/**
	 * Set by initialize; stops a second initialize and tells onPause whether the listeners were
	 * ever registered.
	 */
	private boolean mInitialized = false;

	private AllPlayApplication mApp = null;

	private LayoutInflater inflater;

	private TextView mPlaylistCountView;
	private TextView mElapsedTimeView;
	private TextView mDurationView;
	private SeekBar mSeekBarView;
	private ProgressBar mLoadingTrack;

	private CheckableImageButton mShuffleView;
	private LoopImageButton mLoopView;
	private PlayToManager mPlayToManager;

	private PlayToManager.OnPlayerActionListener mOnPlayerActionListener;
	/**
	 * True while the user drags the seek bar; programmatic setProgress calls are skipped so the
	 * thumb does not jump under the finger.
	 */
	private boolean mIsSeekBarTouch;
	/**
	 * Non-null only while a position-update task is scheduled; startUpdateSeekBarThread replaces
	 * it and stopUpdateSeekBarThread clears it.
	 */
	private Timer mTimer = null;
	/**
	 * Buffer reused by formatTime for every time string; formatTime is synchronized around it.
	 */
	private StringBuilder mRecycle;
	private Typeface playerCount,playerTime;

	/**
	 * Filled by readFromFile, mapping string keys to lists of MediaItemSerialized; it stays null
	 * if the file is absent or unreadable.
	 */
	private Hashtable<String, ArrayList<MediaItemSerialized>> allPlayList;

	public PlayerStateFragment() {
	}

	/**
	 * Needs mApp.isInit() to be true and an attached activity, because it reads the manager from
	 * the application and loads the two typefaces from the activity's assets.
	 */
	private void initialize() {

		setRetainInstance(true);
		mPlayToManager = mApp.getPlayToManager();
		mPlayToManager.getCurrentItem();

		mRecycle = new StringBuilder(8);
		mInitialized = true;

		playerCount = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Antenna-Bold.otf");
		playerTime = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Antenna-Regular.otf");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		// Every later lifecycle method reads mApp, so this cast must happen before onCreateView
		// and onResume use it.
		mApp = (AllPlayApplication) getActivity().getApplicationContext();
		if (mApp.isInit()) {
			initialize();
		}

	}

	//read the file in the SD card
    public void readFromFile(){
    	try {  

            // The path is fixed under the external storage root; when the file does not exist
            // allPlayList keeps whatever value it already had.
            File checkFile=new File(Environment.getExternalStorageDirectory() + "/SoundStage/sample.properties");  

            if(checkFile.exists()) {
			    Log.d(TAG, "File path is" +checkFile.getAbsolutePath());

                // Both streams are closed when reading ends, whether it succeeds or throws.
                try (FileInputStream fis = new  FileInputStream(checkFile);
                ObjectInputStream ois = new  ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Any class in the stream other than the ones isPlaylistClass accepts
                        // makes readObject throw InvalidClassException, which the outer catch
                        // logs, leaving allPlayList unchanged.
                        if (!isPlaylistClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in playlist file");
                        }
                        return super.resolveClass(desc);
                    }
                }) {

                    // The cast is unchecked, so a stream whose top object is some other accepted
                    // type, such as a java.lang.String, fails here with a ClassCastException that
                    // the outer catch handles.
                    allPlayList= (Hashtable<String,ArrayList<MediaItemSerialized>>) ois.readObject();  
                }

            }  

          } catch (Exception e) {  

             // Every failure, whether I/O, class filtering or a bad cast, only prints a stack
             // trace; the caller gets no signal.
             e.printStackTrace();  

          } 

    } 

	/**
	 * The java.lang rule accepts only names with no further dot after the prefix, so
	 * "java.lang.Integer" passes while "java.lang.reflect.Method" fails on the dot after
	 * "reflect".
	 */
	private static boolean isPlaylistClass(String name) {
		return name.equals(Hashtable.class.getName())
				|| name.equals(ArrayList.class.getName())
				|| name.equals(MediaItemSerialized.class.getName())
				|| (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)");
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_player_state, container, false);

		// Views are bound and filled only when the application is initialized; otherwise the
		// layout is returned empty, the update methods stop early because mIsViewCreated stays
		// false, and onResume binds the views once the application is initialized.
		if (mApp.isInit()) {
			if (!mInitialized) {
				initialize();
			}
			setupView(view);
			updateView();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated(Bundle savedInstanceState)");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();

		if (mApp.isInit()) {
			if (!mInitialized) {
				initialize();
			}
			// Binds the views of this layout when onCreateView skipped setupView.
			if (getView().findViewById(R.id.item_number_text) != mPlaylistCountView) {
				setupView(getView());
			}
			// onPause cleared this flag, and setupView, which also sets it, is skipped when the
			// views are already bound.
			mIsViewCreated = true;
			// The listeners are registered after the gate opens so that callbacks arriving at once
			// are not dropped by the mIsViewCreated checks.
			mPlayToManager.addOnPlayerStateChangedListener(this);
			mPlayToManager.addOnCurrentZoneControlsChangedListener(this);
			mPlayToManager.addOnPlaylistChangedListener(this);
			mPlayToManager.addOnCurrentZoneSelectedListener(this);
			mPlayToManager.addOnPlayerInterruptibleChangedListener(this);

			mIsSeekBarTouch=false;
			// A manager index of -1 means no current item and shows 0; otherwise the index is
			// shifted to one-based, so 0 becomes 1.
			mCurrentIndex = (mPlayToManager.getCurrentIndex() != -1) ? (mPlayToManager.getCurrentIndex() + 1) : 0;
			mTotalItem = mPlayToManager.getPlaylistSize();

			updateView();


			// The file is read again on every resume, on the UI thread.
			readFromFile();


           if(allPlayList!=null){
			   System.out.println("size::"+allPlayList.size());


		   }




		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();

		// Every listener added in onResume must be removed here, or the manager keeps calling back
		// into a paused fragment. Before initialize() has set mPlayToManager none was added.
		if (mInitialized) {
			mPlayToManager.removeOnCurrentZoneControlsChangedListener(this);
			mPlayToManager.removeOnPlayerStateChangedListener(this);
			mPlayToManager.removeOnPlaylistChangedListener(this);
			mPlayToManager.removeOnCurrentZoneSelectedListener(this);
			mPlayToManager.removeOnPlayerInterruptibleChangedListener(this);
		}

		// Closing the gate makes any Runnable already posted return without touching the views.
		mIsViewCreated = false;

		// No position updates are wanted while paused, so the timer is cancelled with the
		// listeners.
		stopUpdateSeekBarThread();
	}

	@Override
	public void onDetach() {
		Log.v(TAG, "onDetach()");
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach(Activity activity)");
		super.onAttach(activity);
		try {
			// A host without the interface fails at attach, with a message naming the activity.
			mOnPlayerActionListener = (PlayToManager.OnPlayerActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnPlayerActionListener");
		}
	}

	@Override
	public void onShow() {
		Log.v(TAG, "onShow()");
		// Refreshes the whole view each time the fragment is shown; this does nothing if the views
		// are not created.
		updateView();
	}

	@Override
	public void onHide() {
		Log.v(TAG, "onHide()");

	}

	/**
	 * Sets mIsViewCreated itself so that the updateView call that follows in onCreateView is not
	 * skipped.
	 */
	private void setupView(final View view) {
		Log.v(TAG, "setupView(final View view)");

		mPlaylistCountView = (TextView)view.findViewById(R.id.item_number_text);
		mShuffleView = (CheckableImageButton)view.findViewById(R.id.shuffle_button);
		mShuffleView.setOnClickListener(this);
		mLoopView = (LoopImageButton)view.findViewById(R.id.loop_button);
		mLoopView.setOnClickListener(this);
		mElapsedTimeView = (TextView)view.findViewById(R.id.elapsed_time_chrono);
		mDurationView = (TextView)view.findViewById(R.id.duration_time_text);

		mSeekBarView = (SeekBar)view.findViewById(R.id.seek_bar);
		mLoadingTrack = (ProgressBar) view.findViewById(R.id.loading_track);
		mSeekBarView.setOnSeekBarChangeListener(this);

		mIsViewCreated = true;

		mPlaylistCountView.setTypeface(playerCount);
		mElapsedTimeView.setTypeface(playerTime);
		mDurationView.setTypeface(playerTime);
		
		new AlertDialog.Builder(getActivity());
	}

	@SuppressLint("NewApi")
	private void updateView() {
		// The outer check avoids posting at all, and the inner one is needed because the fragment
		// may pause or be removed before the Runnable runs.
		if (isRemoving() || !mIsViewCreated) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				}

				mPlaylistCountView.setText(getString(R.string.playlist_state_of, Integer.toString(mCurrentIndex), Integer.toString(mTotalItem)));

				Zone zone = mPlayToManager.getCurrentZone();
				if (zone != null && zone.getPlaylist() != null) {
					// Buttons mirror the zone's playlist; loop modes map ALL to 2, ONE to 1 and
					// anything else to 0, the same numbering that onClick reads back.
					mShuffleView.setCheckedWithoutPropagateNewState(zone.getPlaylist().getShuffleMode() == ShuffleMode.SHUFFLE);
					if (zone.getPlaylist().getLoopMode() == LoopMode.ALL) {
						mLoopView.setLoopModeWithoutPropagateNewState(2);
					} else if (zone.getPlaylist().getLoopMode() == LoopMode.ONE) {
						mLoopView.setLoopModeWithoutPropagateNewState(1);
					} else {
						mLoopView.setLoopModeWithoutPropagateNewState(0);
					}

					PlayerState playerState = zone.getPlayerState();
					// The spinner shows only while the zone is transitioning or buffering and is
					// interruptible.
					if ((playerState == PlayerState.TRANSITIONING || playerState == PlayerState.BUFFERING) && zone.isInterruptible()) {
						mLoadingTrack.setVisibility(View.VISIBLE);
					} else {
						mLoadingTrack.setVisibility(View.GONE);
					}

					// A null current item throws inside this block; the exception is caught and
					// logged, and duration and position keep their old values.
					try {
						updateDuration(mPlayToManager.getCurrentItem().getDuration(), (int)mPlayToManager.getCurrentPosition());
						   // A duration of 0 or less marks an item of unknown length, so the
						   // duration follows the position instead.
						   updatePosition((int)mPlayToManager.getCurrentPosition(), mPlayToManager.getCurrentItem().getDuration() <= 0);
					} catch (NullPointerException e) {
						Log.e(TAG, "updateView() " + (mPlayToManager==null?"mPlayToManager":"current item") + " null");
					}

					// Each control is enabled only when the zone is interruptible and that
					// capability is on; disabled controls get a tint, and enabled ones have their
					// tint removed.
					boolean seekEnabled = zone.isInterruptible() && zone.isSeekEnabled();
					boolean loopModeEnabled = zone.isInterruptible() && zone.isLoopModeEnabled();
					boolean shuffleModeEnabled = zone.isInterruptible() && zone.isShuffleModeEnabled();

					mSeekBarView.setEnabled(seekEnabled);
					mLoopView.setEnabled(loopModeEnabled);
					mShuffleView.setEnabled(shuffleModeEnabled);

					if(seekEnabled) {
						mSeekBarView.getProgressDrawable().setColorFilter(null);
					} else {
						mSeekBarView.getProgressDrawable().setColorFilter(getResources().getColor(R.color.seek_bar_disabled), PorterDuff.Mode.SRC_IN);
					}

					if(loopModeEnabled) {
						mLoopView.getDrawable().setColorFilter(null);
					} else {
						mLoopView.getDrawable().setColorFilter(getResources().getColor(R.color.loop_shuffle_disabled), PorterDuff.Mode.SRC_IN);
					}

					if(shuffleModeEnabled) {
						mShuffleView.getDrawable().setColorFilter(null);
					} else {
						mShuffleView.getDrawable().setColorFilter(getResources().getColor(R.color.loop_shuffle_disabled), PorterDuff.Mode.SRC_IN);
					}

					// Playing starts the one-second position task, and any other state stops it.
					updateProgressBar(playerState == PlayerState.PLAYING);

					// A stopped zone rewinds the bar to 0 unless the user is holding the thumb.
					if ((playerState == PlayerState.STOPPED) && !mIsSeekBarTouch) {
						mSeekBarView.setProgress(0);
					}

					MediaItem current = mPlayToManager.getCurrentItem();

					if(current == null){
						resetProgressBar();
					}
				} else {
					// With no zone or no playlist, the bar is cleared and the buttons show shuffle
					// off and loop mode 0.
					resetProgressBar();
					mShuffleView.setCheckedWithoutPropagateNewState(false);
					mLoopView.setLoopModeWithoutPropagateNewState(0);
				}
			}





		});
	}

	public void updateDuration(int duration) {
		updateDuration(duration, 0);
	}

	/**
	 * A duration shorter than the current position is ignored, so duration 30000 with position
	 * 31000 leaves the text and the maximum unchanged.
	 */
	public void updateDuration(int duration, int currentPosition) {
		if (currentPosition > duration) {
			return;
		}

		mDurationView.setText(formatTime(duration));
		// Maximum, progress and seek positions all use milliseconds.
		mSeekBarView.setMax(duration);
	}

	/**
	 * Sends the button's current state to the host listener; loop values 0, 1 and 2 map to NONE,
	 * ONE and ALL, and any other value sends nothing.
	 */
	public void onClick(final View v) {
		Log.v(TAG, "onClick(final View v)");
		int viewId = v.getId();
		switch (viewId) {
		case R.id.shuffle_button:
			mOnPlayerActionListener.setShuffleMode(mShuffleView.isChecked() ? ShuffleMode.SHUFFLE: ShuffleMode.LINEAR);
			break;
		case R.id.loop_button:			
			switch (mLoopView.getLoopMode()) {
			case 0:
				mOnPlayerActionListener.setLoopMode(LoopMode.NONE);
				break;
			case 1:
				mOnPlayerActionListener.setLoopMode(LoopMode.ONE);
				break;
			case 2:
				mOnPlayerActionListener.setLoopMode(LoopMode.ALL);
				break;
			}			
			break;
		}
	}
	
	/**
	 * Clears the bar and shows 0 against the manager's playlist size; the text is posted to the
	 * count view's thread.
	 */
	private void reset() {
		Log.v(TAG, "reset()");
		resetProgressBar();

		mCurrentIndex = 0;
		mTotalItem = mPlayToManager.getPlaylistSize();

		mPlaylistCountView.post(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				}

				mPlaylistCountView.setText(getString(R.string.playlist_state_of, Integer.toString(mCurrentIndex), Integer.toString(mTotalItem)));
			}
		});
	}

	/**
	 * The maximum and secondary progress are cleared at once, while the 0:00 text and the zero
	 * duration are set later by the Runnable that updatePosition posts.
	 */
	private void resetProgressBar() {
		Log.v(TAG, "resetProgressBar()");
		updatePosition(0, true);

		mSeekBarView.setMax(0);
		mSeekBarView.setSecondaryProgress(0);
	}

	public static PlayerStateFragment newInstance() {
		Log.v(TAG, "newInstance(final int mStackLevel)");
		return new PlayerStateFragment();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (isRemoving() || !mIsViewCreated) {
			return;
		}

		mElapsedTimeView.post(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				}

				MediaItem current = mPlayToManager.getCurrentItem();
				if(current != null) {
					mElapsedTimeView.setText(formatTime(progress));
				}
			}
		});
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While this flag is set, updatePosition and the stopped-state rewinds leave the thumb
		// alone.
		mIsSeekBarTouch = true;	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mIsSeekBarTouch = false;	
		MediaItem current = mPlayToManager.getCurrentItem();
		if(current != null) {
			int pos = seekBar.getProgress();
			if (current.getDuration() > 0) {
				if (pos == current.getDuration()) {
					mPlayToManager.next();
				} else {
					mPlayToManager.seek(seekBar.getProgress());
				}
			}
		}
	}

	//Format the time in milli to duration format (h:mm:ss) 	
	private synchronized String formatTime(long timeInMilli) {
		timeInMilli /= 1000;
		return DateUtils.formatElapsedTime(mRecycle, timeInMilli);
	}

	/**
	 * Synchronized on the fragment, so a start and a stop from different threads do not interleave
	 * on mTimer.
	 */
	public synchronized void updateProgressBar(boolean isPlaying) {
		Log.v(TAG, "updateProgressBar(isPlaying=" + (isPlaying ? "true":"false") + ")");
		if(isPlaying) {
			startUpdateSeekBarThread();
		} else {
			stopUpdateSeekBarThread();
		}
	}

	/**
	 * When fixDuration is true, updateDuration(position) makes the duration equal the position, so
	 * an unknown-length stream at 45000 ms gets a maximum of 45000 and shows 0:45 as its length.
	 */
	private void updatePosition(final int position, final boolean fixDuration) {
		if (isRemoving() || !mIsViewCreated) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				} 

				mElapsedTimeView.setText(formatTime(position));
				if (fixDuration) {
					updateDuration(position);
				}

				// The thumb is not moved while it is held, though the elapsed text still updates.
				if (!mIsSeekBarTouch) {
					mSeekBarView.setProgress(position);
				}
			}
		});
	}

	private void startUpdateSeekBarThread() {
		// Any existing timer is cancelled first, so at most one task is scheduled; the new one
		// runs at once and then every 1000 ms.
		stopUpdateSeekBarThread();		

		mTimer = new Timer();
		mTimer.schedule(new UpdateSeekBar(), 0, 1000);
	}

	private void stopUpdateSeekBarThread() {
		if (mTimer != null) {
			// Timer.cancel drops pending runs, but a run already in progress may finish; its
			// updatePosition call is still gated by mIsViewCreated.
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Runs on the Timer's own thread and reaches the views only through updatePosition, which
	 * posts to the UI thread.
	 */
	public class UpdateSeekBar extends TimerTask {
		public void run()
		{
			PlayerState playerState = mPlayToManager.getCurrentZone() == null ? null:mPlayToManager.getCurrentZone().getPlayerState();
			if (playerState == null)
				return;

			MediaItem current = mPlayToManager.getCurrentItem();
			if (current != null && !mIsSeekBarTouch) {
				boolean fixDuration = false;

				// Durations under one second count as unknown, since 800 ms divides to 0.
				if (current.getDuration()/1000 <= 0) {
					fixDuration = true;
				}

				updatePosition((int)mPlayToManager.getCurrentPosition(), fixDuration);
			}
		}
	}


	@Override
	public void onShuffleModeChanged(final ShuffleMode shuffleMode) {
		Log.v(TAG, "onShuffleModeChanged(final boolean shuffleMode)");
		if (!isRemoving() && mIsViewCreated && !(mPlayToManager==null || mPlayToManager.getCurrentZone()==null)) {
			mShuffleView.post(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					} 

					// Any mode other than LINEAR shows as checked.
					mShuffleView.setCheckedWithoutPropagateNewState(shuffleMode!=ShuffleMode.LINEAR);
				}
			});			
		}
	}

	@Override
	public void onLoopModeChanged(final LoopMode loopMode) {
		if (isRemoving() || !mIsViewCreated || mPlayToManager==null || mPlayToManager.getCurrentZone()==null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				} 

					// ALL maps to 2 and NONE to 0; every other mode maps to 1.
					if(loopMode == LoopMode.ALL) {
						mLoopView.setLoopModeWithoutPropagateNewState(2);
					}else if(loopMode == LoopMode.NONE) {
						mLoopView.setLoopModeWithoutPropagateNewState(0);
					}else {
						mLoopView.setLoopModeWithoutPropagateNewState(1);
					}
				}
		});
	}

	@Override
	public void onPlaylistChanged(Zone zone) {
		// Events for zones other than the current one are ignored.
		if (isRemoving() || !mIsViewCreated || mPlayToManager==null || mPlayToManager.getCurrentZone()==null || !mPlayToManager.getCurrentZone().equals(zone))
			return;

		// The counters are updated on the calling thread, and only the text change is posted.
		mTotalItem = mPlayToManager.getPlaylistSize();
		mCurrentIndex = ((mPlayToManager.getCurrentIndex() == -1) ? 0 : (mPlayToManager.getCurrentIndex() + 1));

		// An empty playlist goes through reset, which also clears the progress bar; a non-empty
		// one only changes the counter text.
		if(mTotalItem == 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					} 
										
					reset();
				}
			});						
		} else {
			mPlaylistCountView.post(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					} 

					mPlaylistCountView.setText(getString(R.string.playlist_state_of, Integer.toString(mCurrentIndex), Integer.toString(mTotalItem)));
				}
			});
		}
	}

	@Override
	public void onPlaylistCurrentIndexChanged(Zone zone, int index) {
		if (isRemoving() || !mIsViewCreated || mPlayToManager==null || mPlayToManager.getCurrentZone()==null || !mPlayToManager.getCurrentZone().equals(zone))
			return;

		// The index from the event is used rather than the manager's, so index 0 of 4 shows as 1
		// of 4.
		mTotalItem = mPlayToManager.getPlaylistSize();
		// An empty playlist shows 0, so a stale number is not shown against a total of 0.
		mCurrentIndex = (mTotalItem > 0) ? (index + 1) : 0;

		mPlaylistCountView.post(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || !mIsViewCreated) {
					return;
				} 

				mPlaylistCountView.setText(getString(R.string.playlist_state_of, Integer.toString(mCurrentIndex), Integer.toString(mTotalItem)));
			}
		});
	}

	/**
	 * The next index is not shown, so this callback does nothing.
	 */
	@Override
	public void onPlaylistNextIndexChanged(final Zone zone, int index) {


	}

	/**
	 * Handles PLAYING, STOPPED and a preparing manager separately; every state that passes the
	 * zone filter then toggles the position task and refreshes the whole view.
	 */
	@Override
	public void onPlayerStateChanged(final Zone zone) {
		Log.d(TAG, "onPlayerStateChagend()");
		if (isRemoving() || !mIsViewCreated || mPlayToManager==null || mPlayToManager.getCurrentZone()==null || !mPlayToManager.getCurrentZone().equals(zone))
			return;
		final PlayerState playerState = zone.getPlayerState();

		Log.v(TAG, "onPlayerStateChanged:" + playerState.toString() + " current pos " + mPlayToManager.getCurrentPosition());
		if (playerState == PlayerState.PLAYING) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					}

					MediaItem current = mPlayToManager.getCurrentItem();
					if(current != null) {
						updateDuration(current.getDuration(), (int) mPlayToManager.getCurrentPosition());
						mLoadingTrack.setVisibility(View.GONE);
					}
				}
			});
		} else if (playerState == PlayerState.STOPPED) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					} 

					if (!mIsSeekBarTouch) {
						int durationInSeconds = 0;
						if (zone != null && zone.getPlaylist() != null && zone.getPlaylist().getCurrentItem()!=null) {  
							MediaItem current = zone.getPlaylist().getCurrentItem();
							
							// Milliseconds are divided to seconds only to test for unknown length;
							// under one second, the duration is set to 0.
							durationInSeconds = current.getDuration()/1000;
							
							if (durationInSeconds <= 0) {
								updateDuration(0);
							}

							updatePosition((int)mPlayToManager.getCurrentPosition(), false);
						} else {
							// No current item in the zone's playlist resets the counter to 0 and
							// clears the bar.
							reset();
						}
					}
					mLoadingTrack.setVisibility(View.GONE);
				}
			});
		} else if (mPlayToManager.isPreparing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isRemoving() || !mIsViewCreated) {
						return;
					} 

					MediaItem current = mPlayToManager.getCurrentItem();
					if(current != null) {
						updateDuration(current.getDuration(), (int)mPlayToManager.getCurrentPosition());
						// While preparing, the buffered (secondary) progress is cleared and the
						// spinner is shown.
						mSeekBarView.setSecondaryProgress(0);
					}

					mLoadingTrack.setVisibility(View.VISIBLE);
				}
			});
		}
		updateProgressBar(playerState == PlayerState.PLAYING);
		updateView();
	}	

	@Override
	public void onCurrentZoneSelected(boolean isInitialZoneSelection) {	
		// After a zone switch both counters are recomputed from the manager; updateView still
		// returns early if the views are not created.
		mCurrentIndex = ((mPlayToManager.getCurrentIndex() == -1) ? 0 : (mPlayToManager.getCurrentIndex() + 1));
		mTotalItem = mPlayToManager.getPlaylistSize();

		updateView();
	}

	@Override
	public void onInterruptibleChanged(Player player, boolean isInterruptible) {
		Log.d(TAG, "onInterruptibleChanged");
		// Only a change on the lead player of the current zone affects the controls, because the
		// enable checks read the zone's isInterruptible.
		if (player != null && mPlayToManager.getCurrentZone() != null && player.equals(mPlayToManager.getCurrentZone().getLeadPlayer())) {
			updateView();		
		}
	}

	@Override
	public void onControlsEnabledChanged() {
		// Control capabilities changed, so the enabled states and tints are recomputed by
		// updateView.
		updateView();
	}
}
