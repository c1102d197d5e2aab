/*
 * The main browse screen keeps a stack of levels in mLevels, with the menu from BrowserManager at
 * the bottom and the shown level always on top. openLevel and runSearch fetch content off the UI
 * thread and push a level when done, and mLoadSerial lets cancelBrowser or a newer load make any
 * older result be dropped. BrowseAdapter draws each level's rows, which mix ActionRow entries with
 * content objects, and onItemClick sends each row by its type to the action dialog, a new level, a
 * text prompt or the settings. The dialog's choices come back through the onPlay and confirm
 * callbacks, which hand items to PlayToManager. The back key unwinds the now-playing view first,
 * then a running load, then the levels.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.fragment.ActionDialogFragment;
import com.teldebex.allplay.soundstage.fragment.MainBarFragment;
import com.teldebex.allplay.soundstage.fragment.OnBrowseListener;
import com.teldebex.allplay.soundstage.fragment.OnMediaItemClickListener;
import com.teldebex.allplay.soundstage.fragment.PlayerControlFragment;
import com.teldebex.allplay.soundstage.fragment.PlayerStateFragment;
import com.teldebex.allplay.soundstage.fragment.ZoneVolumeFragment;
import com.teldebex.allplay.soundstage.manager.BrowserManager;
import com.teldebex.allplay.soundstage.model.Category;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.EditServicesRequest;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.IOrbjetContent;
import com.teldebex.allplay.soundstage.model.InputModeItem;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.LocalSearchCategory;
import com.teldebex.allplay.soundstage.model.MediaGroup;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentForm;
import com.teldebex.allplay.soundstage.model.OrbjetContentMessage;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.model.PlaylistSearchCategory;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.model.SettingsCategory;
import com.teldebex.allplay.soundstage.upnp.UPnPSearchCategory;
import com.teldebex.allplay.soundstage.view.NowPlayingButton;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen: the main bar, the player controls, and either the home view (the browse menu and
 * the content opened from it) or the now-playing view. Multi-speaker zones get the zone volume
 * panel over them. Items are played on the current zone through the action dialog.
 */
public abstract class MainActivity extends PlayingActivity implements MainBarFragment.OnActionListener,
		PlayerControlFragment.ControlListener, PlayerControlFragment.OnZoneVolumeRequestListener,
		OnBrowseListener, OnMediaItemClickListener, ActionDialogFragment.OnActionDialogClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "MainActivity";

	/**
	 * Action codes for ActionRow.mAction, read by onItemClick. Only their distinctness matters.
	 */
	private static final int ROW_PLAY_ALL = 0;
	private static final int ROW_SEARCH = 1;
	private static final int ROW_SAVE_QUEUE = 2;
	private static final int ROW_CLEAR_QUEUE = 3;

	/**
	 * A row of the browse list that runs an action instead of opening content.
	 */
	private static final class ActionRow {
		final int mAction;
		final String mLabel;

		ActionRow(int action, String label) {
			mAction = action;
			mLabel = label;
		}
	}

	/**
	 * One level of the browse list. The menu root and search results have no source.
	 */
	private static final class Level {
		/**
		 * Shown as the list heading; refresh also passes it back to openLevel when the level is
		 * reloaded.
		 */
		final String mTitle;
		/**
		 * refresh reloads a level from this source, and onItemLongClick checks it to spot the
		 * saved-playlist level. A null source means the level cannot be reloaded.
		 */
		final ContentListItem mSource;
		/**
		 * Rows in display order, mixing ActionRow entries with content model objects.
		 * BrowseAdapter shows this list directly.
		 */
		final List<Object> mRows = new ArrayList<Object>();
		/**
		 * The Items of a ContentList without its input rows, gathered by buildLevel for the Play
		 * all row.
		 */
		final List<Item> mPlayable = new ArrayList<Item>();

		Level(String title, ContentListItem source) {
			mTitle = title;
			mSource = source;
		}
	}

	/**
	 * Index 0 is the menu root once showMenu has run. It stays empty only when onCreate returned
	 * early, which refresh guards against.
	 */
	private final List<Level> mLevels = new ArrayList<Level>();
	/**
	 * Copied from the top level when Play all is clicked, so the dialog's later callbacks play
	 * that list even if the levels change meanwhile.
	 */
	private List<Item> mPlayAllItems = new ArrayList<Item>();
	/**
	 * Each load or search takes the next number; a result whose number is no longer current was
	 * cancelled and is dropped.
	 */
	private int mLoadSerial = 0;
	/**
	 * The non-cancellable searching dialog, or null when none is open.
	 */
	private AlertDialog mSearchDialog;
	private boolean mNowPlayingShown = false;
	/**
	 * The last non-null current zone seen by checkRedirectToHome.
	 */
	private Zone mShownZone;

	private View mBrowseView;
	private View mNowPlayingContainer;
	private TextView mBrowseTitle;
	private View mBrowseProgress;
	private ListView mBrowseList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		// Without an initialised application BaseActivity has already finished this screen.
		if (!mApp.isInit()) {
			return;
		}
		setContentView(R.layout.activity_main);
		mBrowseView = findViewById(R.id.main_browse_view);
		mNowPlayingContainer = findViewById(R.id.main_now_playing_container);
		mBrowseTitle = (TextView) findViewById(R.id.main_browse_title);
		mBrowseProgress = findViewById(R.id.main_browse_progress);
		mBrowseList = (ListView) findViewById(R.id.main_browse_list);
		mBrowseList.setEmptyView(findViewById(R.id.main_browse_empty));
		mBrowseList.setOnItemClickListener(this);
		mBrowseList.setOnItemLongClickListener(this);

		// After a recreation the fragment manager restores the fragments itself, so they are added
		// only when the bar container is still empty, which avoids stacking duplicates.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.main_bar_container) == null) {
			fm.beginTransaction()
					.add(R.id.main_bar_container, new MainBarFragment())
					.add(R.id.main_now_playing_container, PlayerStateFragment.newInstance())
					.add(R.id.main_player_control_container, new PlayerControlFragment())
					.commit();
		}
		showMenu();
	}

	@Override
	public void onBackPressed() {
		// Each press undoes one thing: it leaves the now-playing view, else stops a visible load,
		// else pops a level, else leaves the screen from the root.
		if (mNowPlayingShown) {
			showNowPlayingView(false);
			setNowPlayingButtonState(NowPlayingButton.STATE_HOME);
		} else if (mBrowseProgress.getVisibility() == View.VISIBLE) {
			cancelBrowser();
		} else if (mLevels.size() > 1) {
			mLevels.remove(mLevels.size() - 1);
			showLevel();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The hardware volume keys step the zone volume instead of the phone's.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the phone's own volume stays put. Without a control
		// fragment the key goes to the default handling. A failed step is only logged, and the key
		// is still consumed.
		PlayerControlFragment control = getPlayerControl();
		if (control != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			try {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					control.volumeUp();
				} else {
					control.volumeDown();
				}
			} catch (ContentProviderException e) {
				Log.e(TAG, "volume key", e);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/***********************************************************************************************
	 * Home and now-playing views
	 **********************************************************************************************/

	/**
	 * Called when the current zone is there again. A zone other than the one shown so far makes
	 * the screen go home, since what it lists may belong to the old zone.
	 */
	public void checkRedirectToHome() {
		// Posted to the UI thread because goHome touches views. For example, with zone A shown and
		// B now current, it goes home and records B. A null current zone changes nothing, and the
		// first call only records the zone.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Zone zone = mApp.getPlayToManager().getCurrentZone();
				if (mShownZone != null && zone != null && !zone.equals(mShownZone)) {
					goHome();
				}
				if (zone != null) {
					mShownZone = zone;
				}
			}
		});
	}

	/**
	 * True while the menu root is shown.
	 */
	public boolean isHome() {
		// One level means the root, and the now-playing view must be hidden as well.
		return !mNowPlayingShown && mLevels.size() == 1;
	}

	/**
	 * Lists the shown level again: the menu at the root, its content reloaded elsewhere. Search
	 * results stay as they are.
	 */
	public void refresh() {
		if (mLevels.isEmpty()) {
			return;
		}
		// At the root the menu is rebuilt from BrowserManager, not fetched again.
		if (mLevels.size() == 1) {
			showMenu();
		} else {
			Level top = topLevel();
			// Search levels have a null source, so they are left as they are.
			if (top.mSource != null) {
				openLevel(top.mSource, top.mTitle, true);
			}
		}
	}

	public void changeToNowPlayingView() {
		showNowPlayingView(true);
		setNowPlayingButtonState(NowPlayingButton.STATE_NOW_PLAYING);
	}

	@Override
	public void onHomeClick() {
		goHome();
	}

	@Override
	public void onPickDeviceClick() {
		startActivity(new Intent(this, SelectDeviceActivity.class));
	}

	@Override
	public void onNowPlayingClick(int state) {
		showNowPlayingView(state == NowPlayingButton.STATE_NOW_PLAYING);
	}

	private void goHome() {
		// The cancel comes first so that a result still pending cannot be pushed on top after the
		// stack is cut back to the root.
		cancelBrowser();
		while (mLevels.size() > 1) {
			mLevels.remove(mLevels.size() - 1);
		}
		showLevel();
		showNowPlayingView(false);
		setNowPlayingButtonState(NowPlayingButton.STATE_HOME);
	}

	private void showNowPlayingView(boolean show) {
		// Returning early keeps onShow and onHide from reaching the fragment twice for the same
		// state.
		if (mNowPlayingShown == show) {
			return;
		}
		mNowPlayingShown = show;
		mBrowseView.setVisibility(show ? View.GONE : View.VISIBLE);
		mNowPlayingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		PlayerStateFragment playerState = (PlayerStateFragment) getSupportFragmentManager()
				.findFragmentById(R.id.main_now_playing_container);
		if (playerState != null) {
			if (show) {
				playerState.onShow();
			} else {
				playerState.onHide();
			}
		}
	}

	private void setNowPlayingButtonState(int state) {
		MainBarFragment mainBar = (MainBarFragment) getSupportFragmentManager().findFragmentById(R.id.main_bar_container);
		if (mainBar != null) {
			mainBar.setNowPlayingButtonState(state);
		}
	}

	private PlayerControlFragment getPlayerControl() {
		return (PlayerControlFragment) getSupportFragmentManager().findFragmentById(R.id.main_player_control_container);
	}

	/***********************************************************************************************
	 * Zone volume
	 **********************************************************************************************/

	/**
	 * Shows the per-speaker volume panel and joins it to the master volume bar. Touches arrive for
	 * every move of the finger, so an open panel is left as it is.
	 */
	@Override
	public void onZoneVolumeClicked() {
		PlayerControlFragment control = getPlayerControl();
		// Fragment transactions committed after the state was saved throw an
		// IllegalStateException, so nothing is done then. Without a control fragment there is
		// nothing to wire the panel to.
		if (mIsSaveStateCalled || control == null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		ZoneVolumeFragment zoneVolume = (ZoneVolumeFragment) fm.findFragmentByTag(ZONE_VOLUME_TAG);
		// There are three cases: a missing panel is added, a hidden one is shown, and a visible
		// one ends the call.
		boolean added = (zoneVolume == null);
		if (added) {
			zoneVolume = ZoneVolumeFragment.newInstance();
			fm.beginTransaction().add(R.id.main_zone_volume_container, zoneVolume, ZONE_VOLUME_TAG).commit();
		} else if (zoneVolume.isHidden()) {
			fm.beginTransaction().show(zoneVolume).commit();
		} else {
			return;
		}
		// Applies the transaction now, before the panel is wired to the control below.
		fm.executePendingTransactions();

		// The listeners are set in both directions: master bar changes go to the panel, and
		// per-speaker changes go back to the control. setInZone then switches the bar to zone
		// mode.
		control.setOnZoneVolumeChangedListener(zoneVolume);
		zoneVolume.setOnUserChangePlayerVolumeListener(control);
		control.setInZone(true);
		// A newly added panel registers and lists its players in its own onResume.
		if (!added) {
			zoneVolume.onShow();
		}
	}

	@Override
	public void onHideZoneVolume() {
		onHideZoneVolumeFragment();
	}

	/**
	 * Hides the zone volume panel; the master bar then changes the zone volume directly again. May
	 * be called from speaker callbacks off the UI thread.
	 */
	public void onHideZoneVolumeFragment() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ZoneVolumeFragment zoneVolume = (ZoneVolumeFragment) getSupportFragmentManager()
						.findFragmentByTag(ZONE_VOLUME_TAG);
				// Nothing to do when the panel was never added or is already hidden.
				if (zoneVolume == null || zoneVolume.isHidden()) {
					return;
				}
				zoneVolume.onHide();
				// After the state was saved the hide transaction is skipped, but onHide and
				// setInZone(false) still run, so the control leaves zone mode anyway.
				if (!mIsSaveStateCalled) {
					getSupportFragmentManager().beginTransaction().hide(zoneVolume).commit();
				}
				PlayerControlFragment control = getPlayerControl();
				if (control != null) {
					control.setInZone(false);
				}
			}
		});
	}

	/***********************************************************************************************
	 * Browsing
	 **********************************************************************************************/

	private Level topLevel() {
		// Fails on an empty stack. Only code that runs after showMenu calls it.
		return mLevels.get(mLevels.size() - 1);
	}

	/**
	 * Lists the menu that BrowserManager loaded at start as the root level.
	 */
	private void showMenu() {
		// A null menu gives an empty root with no rows.
		Level root = new Level(getString(R.string.main_home), null);
		Category menu = mApp.getBrowserManager().menu;
		if (menu != null) {
			root.mRows.addAll(menu.getCategories());
		}
		// Replacing index 0 keeps any deeper levels. The list is redrawn only when the root is the
		// level being shown.
		if (mLevels.isEmpty()) {
			mLevels.add(root);
		} else {
			mLevels.set(0, root);
		}
		if (mLevels.size() == 1) {
			showLevel();
		}
	}

	private void showLevel() {
		Level level = topLevel();
		mBrowseTitle.setText(level.mTitle);
		mBrowseList.setAdapter(new BrowseAdapter(this, level.mRows));
	}

	/**
	 * Builds a level from what a source gave; a null result is an empty level.
	 */
	private Level buildLevel(String title, ContentListItem source, IContentModel result) {
		// A result that is neither a Category nor a ContentList, including null, adds no content
		// rows, but the action rows below are still added.
		Level level = new Level(title, source);
		if (result instanceof Category) {
			level.mRows.addAll(((Category) result).getCategories());
		} else if (result instanceof ContentList) {
			DataList dataList = ((ContentList) result).getDataList();
			level.mRows.addAll(dataList.getGroups());
			for (ContentListItem item : dataList.getItems()) {
				// Input rows are shown but kept out of Play all.
				if ((item instanceof Item) && !(item instanceof InputModeItem)) {
					level.mPlayable.add((Item) item);
				}
			}
			if (!level.mPlayable.isEmpty()) {
				// Row order for a ContentList: groups, then Play all, then all items. For example,
				// 2 groups and 3 items, one of them an input, give 2 groups, "Play all" counting
				// 2, then the 3 items.
				level.mRows.add(new ActionRow(ROW_PLAY_ALL, getString(R.string.main_play_all, level.mPlayable.size())));
			}
			level.mRows.addAll(dataList.getItems());
		}
		if ((source instanceof LocalSearchCategory) || (source instanceof UPnPSearchCategory)) {
			// Inserted at index 0, so the search row heads the list above everything built before.
			level.mRows.add(0, new ActionRow(ROW_SEARCH, getString(R.string.main_search)));
		}
		if (source instanceof PlaylistSearchCategory) {
			// For the playlist source, a ContentList with 2 groups and no items gives Save queue,
			// Clear queue, then the 2 groups.
			level.mRows.add(0, new ActionRow(ROW_SAVE_QUEUE, getString(R.string.main_save_queue)));
			level.mRows.add(1, new ActionRow(ROW_CLEAR_QUEUE, getString(R.string.main_clear_queue)));
		}
		return level;
	}

	/**
	 * Opens a menu entry or group through BrowserManager off the UI thread, then lists it on top,
	 * or in place of the top level when it is reloaded.
	 */
	private void openLevel(final ContentListItem source, final String title, final boolean replaceTop) {
		// The serial is taken before the task starts. Only a result whose serial still matches
		// mLoadSerial is applied.
		final int serial = ++mLoadSerial;
		final Context context = getApplicationContext();
		final BrowserManager browser = mApp.getBrowserManager();
		mBrowseProgress.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					// A group carries its own request. Any other source gets one built by
					// buildRequest with null and 0.
					if (source instanceof MediaGroup) {
						return browser.getContent(context, ((MediaGroup) source).getRequest());
					}
					return browser.getContentResultFromModel(context, source, browser.buildRequest(source, null, 0));
				} catch (Exception e) {
					// The exception is returned as the result so onPostExecute can report it on
					// the UI thread.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// A stale or late result is dropped without touching the spinner, since the newer
				// load or the cancel owns it. For example, a load takes serial 1, back cancels it
				// and makes the serial 2, and result 1 is ignored.
				if (serial != mLoadSerial || isFinishing()) {
					return;
				}
				mBrowseProgress.setVisibility(View.GONE);
				if (result instanceof Exception) {
					showErrorDialogFromException(ID_BROWSER_FRAG, (Exception) result, 0);
					return;
				}
				Level level = buildLevel(title, source, (IContentModel) result);
				// true comes from refresh, which swaps the top level in place and keeps the depth.
				// false pushes a new level.
				if (replaceTop) {
					mLevels.set(mLevels.size() - 1, level);
				} else {
					mLevels.add(level);
				}
				showLevel();
			}
		}.execute();
	}

	private void runSearch(final String serviceName, final IContentModel model, final String text) {
		// Shares the serial with openLevel, so a search also drops any pending load result, and
		// the other way round.
		final int serial = ++mLoadSerial;
		final Context context = getApplicationContext();
		final BrowserManager browser = mApp.getBrowserManager();
		// The dialog cannot be dismissed by back or by touching outside; its Cancel button goes
		// through cancelBrowser, which also drops the result.
		mSearchDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.main_searching)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelBrowser();
					}
				})
				.show();
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return browser.searchCategory(context, model, text);
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (serial != mLoadSerial || isFinishing()) {
					return;
				}
				dismissSearchDialog();
				if (result instanceof Exception) {
					showErrorDialogFromException(ID_BROWSER_FRAG, (Exception) result, 0);
					return;
				}
				// Pushed with a null source, so refresh leaves it alone and buildLevel adds no
				// action rows to it.
				mLevels.add(buildLevel(getString(R.string.main_search_result, serviceName, text), null, (IContentModel) result));
				showLevel();
			}
		}.execute();
	}

	private void dismissSearchDialog() {
		if (mSearchDialog != null) {
			mSearchDialog.dismiss();
			mSearchDialog = null;
		}
	}

	/**
	 * Asks for a text and hands it to the callback.
	 */
	private void askText(String title, final TextCallback callback) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Input is trimmed, and blank input closes the dialog without calling the
						// callback.
						String text = input.getText().toString().trim();
						if (text.length() > 0) {
							callback.onText(text);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private interface TextCallback {
		void onText(String text);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object row = parent.getItemAtPosition(position);
		// Taken before the switch so that Play all copies the playable items of the level that was
		// clicked.
		final Level level = topLevel();
		if (row instanceof ActionRow) {
			switch (((ActionRow) row).mAction) {
			case ROW_PLAY_ALL:
				mPlayAllItems = new ArrayList<Item>(level.mPlayable);
				ActionDialogFragment.newInstancePlayAll(mPlayAllItems.size())
						.show(getSupportFragmentManager(), PLAY_OPTION_DIALOG_TAG);
				break;
			case ROW_SEARCH:
				onSearchButtonClicked(level.mTitle, level.mSource);
				break;
			case ROW_SAVE_QUEUE:
				askText(getString(R.string.main_playlist_name), new TextCallback() {
					@Override
					public void onText(String text) {
						// Saves the current zone's queue from PlayToManager under the given name.
						onPlaylistDoneClicked(text, mApp.getPlayToManager().getPlaylistItems());
					}
				});
				break;
			case ROW_CLEAR_QUEUE:
				// Only opens the confirm dialog; the clear itself happens in onCleanConfirmed.
				ActionDialogFragment.newInstance(ActionDialogFragment.ACTION_CLEAN)
						.show(getSupportFragmentManager(), DIALOG_TAG);
				break;
			default:
				break;
			}
		} else if (row instanceof SettingsCategory) {
			onAppSettingsClicked();
		} else if (row instanceof InputModeItem) {
			InputModeItem input = (InputModeItem) row;
			onInputModeSelected(input.getInput(), input.getPlayerDisplayName());
		} else if (row instanceof Item) {
			// A single item opens the play options; the choice returns through onPlayNowClicked,
			// onPlayNextClicked or onPlayLastClicked.
			ActionDialogFragment.newInstance((Item) row).show(getSupportFragmentManager(), PLAY_OPTION_DIALOG_TAG);
		} else if (row instanceof ContentListItem) {
			onBrowseListItemClicked((ContentListItem) row, false);
		}
	}

	/**
	 * A long press on a saved playlist offers to delete it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object row = parent.getItemAtPosition(position);
		// Only groups on the saved-playlist level can be deleted. Returning false elsewhere leaves
		// the long press unconsumed.
		if ((topLevel().mSource instanceof PlaylistSearchCategory) && (row instanceof MediaGroup)) {
			onPlaylistDeleteClicked(((MediaGroup) row).getTitle());
			return true;
		}
		return false;
	}

	private class BrowseAdapter extends ArrayAdapter<Object> {

		BrowseAdapter(Context context, List<Object> rows) {
			super(context, 0, rows);
		}

		/**
		 * Action rows and content rows are recycled apart, as only action rows are coloured.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is an ActionRow and type 0 is everything else. It must stay within
			// getViewTypeCount.
			return (getItem(position) instanceof ActionRow) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_main_browse, parent, false);
				// The colour is set only when a view is inflated. A recycled view always comes
				// from the same type, so action rows keep their colour and content rows never get
				// it.
				if (row instanceof ActionRow) {
					((TextView) convertView.findViewById(R.id.main_row_title)).setTextColor(
							getResources().getColor(R.color.main_action_row));
				}
			}
			TextView title = (TextView) convertView.findViewById(R.id.main_row_title);
			TextView subtitle = (TextView) convertView.findViewById(R.id.main_row_subtitle);
			String subtitleText = null;
			if (row instanceof ActionRow) {
				title.setText(((ActionRow) row).mLabel);
			} else if (row instanceof InputModeItem) {
				InputModeItem input = (InputModeItem) row;
				// The active input is shown with a marked label, and any other input by its name
				// alone.
				title.setText(input.isSelected() ? getString(R.string.main_input_active, input.getInput()) : input.getInput());
				subtitleText = input.getPlayerDisplayName();
			} else if (row instanceof ContentListItem) {
				title.setText(((ContentListItem) row).getTitle());
			}
			// setText(null) and GONE clear the subtitle left on a recycled view by an input row.
			subtitle.setText(subtitleText);
			subtitle.setVisibility(subtitleText != null ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/***********************************************************************************************
	 * OnBrowseListener
	 **********************************************************************************************/

	@Override
	public void onBrowseListItemClicked(ContentListItem menuItem, String name, OrbjetCategory category,
			boolean needPlaylist) {
		// The name and category are not used; the entry opens like any other browse item.
		onBrowseListItemClicked(menuItem, needPlaylist);
	}

	@Override
	public void onBrowseListItemClicked(ContentListItem menuItem, boolean needPlaylist) {
		// Always pushes a new level, using the entry's own title as the heading.
		openLevel(menuItem, menuItem.getTitle(), false);
	}

	/**
	 * Online services are not offered here: OrbjetProvider answers nothing by design.
	 */
	@Override
	public void onOrbjetDialogClick(OrbjetContentRequest request, OrbjetCategory category, boolean needPosition) {
	}

	@Override
	public void onInputModeSelected(String mode, String displayName) {
		// A non-null Error is shown. Success refreshes the level so the new active input is
		// marked.
		com.qualcomm.qce.allplay.controllersdk.Error error = mApp.getPlayToManager().selectInput(displayName, mode);
		if (error != null) {
			showActionError(error);
		} else {
			refresh();
		}
	}

	@Override
	public void onSearchButtonClicked(final String serviceName, final IContentModel model) {
		askText(getString(R.string.main_search_title, serviceName), new TextCallback() {
			@Override
			public void onText(String text) {
				runSearch(serviceName, model, text);
			}
		});
	}

	@Override
	public void showOrbjetMessage(OrbjetContentMessage message, OrbjetCategory category) {
	}

	@Override
	public void showOrbjetForm(OrbjetContentForm form, OrbjetCategory category) {
	}

	/**
	 * Drops a load or search still running.
	 */
	@Override
	public void cancelBrowser() {
		// Raising the serial makes any task still running have its result dropped. Both the
		// spinner and the searching dialog are cleared, whichever one was showing.
		mApp.getBrowserManager().cancelSearch();
		++mLoadSerial;
		mBrowseProgress.setVisibility(View.GONE);
		dismissSearchDialog();
	}

	@Override
	public void onMusicServiceSelected(String serviceName) {
	}

	@Override
	public void onAppSettingsClicked() {
		showSettings();
	}

	@Override
	public void onNewSpeakerSetupClicked() {
		showSpeakerSetupNew();
	}

	@Override
	public void onTroubleShootingClicked() {
		showTroubleshooting();
	}

	@Override
	public void handleOrbjetFormResult(IContentModel model, OrbjetCategory category) {
	}

	@Override
	public void onEditOrbjetButtonClicked(ServicesRequest servicesRequest) {
	}

	@Override
	public void onPlaylistDeleteClicked(String playlistName) {
		ActionDialogFragment.newInstance(ActionDialogFragment.ACTION_DELETE, playlistName)
				.show(getSupportFragmentManager(), DIALOG_TAG);
	}

	/**
	 * Saves the items as a playlist on the phone.
	 */
	@Override
	public void onPlaylistDoneClicked(String playlistName, List<MediaItem> mediaItem) {
		try {
			// On failure the error is shown and the list is not refreshed.
			mApp.getPlaylistManager().savePlaylist(playlistName, mediaItem);
		} catch (Exception e) {
			showErrorDialogFromException(ID_PLAYLIST_FRAG, e, 0);
			return;
		}
		// Reloads the shown level so a playlist list picks up the new entry.
		refresh();
	}

	@Override
	public void onAddOrbjetButtonClicked(ServicesRequest servicesRequest, String serviceLogoPath) {
	}

	@Override
	public void onDoneEditOrbjets(EditServicesRequest editServicesRequest) {
	}

	/***********************************************************************************************
	 * OnMediaItemClickListener: the action dialog plays items on the current zone
	 **********************************************************************************************/

	@Override
	public void onPlayNowClicked(Item menuItem, IOrbjetContent.OrbjetMenuType menuType) {
		// Each single-item choice wraps the item in a one-element list and passes PlayToManager's
		// result to showActionError.
		showActionError(mApp.getPlayToManager().playNow(Collections.singletonList(menuItem)));
	}

	@Override
	public void onPlayNextClicked(Item menuItem) {
		showActionError(mApp.getPlayToManager().playNext(Collections.singletonList(menuItem)));
	}

	@Override
	public void onPlayLastClicked(Item menuItem) {
		showActionError(mApp.getPlayToManager().playLast(Collections.singletonList(menuItem)));
	}

	@Override
	public void onPlayAllNowClicked(IOrbjetContent.OrbjetMenuType type) {
		// The Play all choices play the mPlayAllItems copy; the position argument is not used.
		showActionError(mApp.getPlayToManager().playNow(mPlayAllItems));
	}

	@Override
	public void onPlayAllNextClicked(int playerPos) {
		showActionError(mApp.getPlayToManager().playNext(mPlayAllItems));
	}

	@Override
	public void onPlayAllLastClicked(int playerPos) {
		showActionError(mApp.getPlayToManager().playLast(mPlayAllItems));
	}

	/***********************************************************************************************
	 * OnActionDialogClickListener
	 **********************************************************************************************/

	@Override
	public void onOrbjetOptionMenuClick(OrbjetContentRequest request) {
	}

	/**
	 * Clears the current zone's queue.
	 */
	@Override
	public void onCleanConfirmed() {
		// Runs after the user confirms the dialog opened by the Clear queue row.
		showActionError(mApp.getPlayToManager().clearPlaylist());
	}

	@Override
	public void onDeleteConfirmed(String playlistName) {
		try {
			// After a successful delete the shown level is reloaded, which drops the playlist's
			// row.
			mApp.getPlaylistManager().deletePlaylist(playlistName);
		} catch (Exception e) {
			showErrorDialogFromException(ID_PLAYLIST_FRAG, e, 0);
			return;
		}
		refresh();
	}

	@Override
	public void onDeleteCancelled() {
	}

	/***********************************************************************************************
	 * BaseActivity
	 **********************************************************************************************/

	@Override
	public void onErrorDialogOkClick(int idDialog) {
	}

	@Override
	public void onErrorDialogCancelClick(int idDialog) {
	}

	@Override
	public void onErrorDialogSettingsClick(int idDialog) {
	}

	@Override
	protected void connectionStateChanged() {
	}
}
