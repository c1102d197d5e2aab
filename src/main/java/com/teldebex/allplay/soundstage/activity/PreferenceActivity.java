/*
 * Hosts a settings screen whose header of three tagged layouts picks which child activity
 * (Devices, Tools or About) fills the tabcontent container. onCreate builds the header and hub
 * drawer, then replays a click on the saved or default tab, so onClick drives both the indicator
 * images and loadView; onSaveInstanceState stores that tab's tag so a recreated screen reopens it.
 * The static markGoingBack and markGoingToNewPage set flags on the live instance, and onPause
 * turns them into slide transitions. While resumed, it listens to the PlayToManager and shows an
 * uninterruptible dialog when the current player stops being interruptible. A hub row either
 * starts setup or troubleshooting, or stores its index in selectedPosition and finishes.
 */
package com.teldebex.allplay.soundstage.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.qualcomm.qce.allplay.controllersdk.Player;

/**
 * Settings host that embeds the Devices, Tools and About screens as child activities inside the
 * tabcontent container, with a right-side hub drawer that only the hub icon opens (locked to swipes).
 */
public class PreferenceActivity extends ActivityGroup implements View.OnClickListener, PlayToManager.OnCurrentPlayerInterruptibleChangedListener {

	private static final String TAG = "PreferenceActivity";
	static int sCurrentTab = 0;
	private AllPlayApplication mApp = null;
	private PlayToManager mPlayToManager;
	private boolean mMarkGoingBack = false;
	private boolean mMarkGoingToNewPage = false;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static mark methods reach only an instance
	 * that has not been destroyed; it holds the most recently created one.
	 */
	private static PreferenceActivity sInstance = null;
	 private  AlertDialog mAlertDialog;
	private ViewGroup mainView;
	private RelativeLayout aboutLayout,toolsLayout,deviceLayout;
	private ImageView devicesImage,toolsImage,aboutImage;
	private Window tabWindow;
	private TextView aboutText,toolsText,deviceText;
	private Typeface typeFace,categoryNameTypeface;
	private String[] hubList = null;
	/**
	 * Static and public so the value outlives this activity: the tapped hub row is stored here
	 * before finishing, while back, setup and troubleshooting reset it to 0.
	 */
	public static int selectedPosition = 0;
	public boolean playlists = false;
	public String selectedPlaylists = "";
	protected DrawerLayout mDrawerLayout;
    private ListView mDrawerLeftList;
    private HubAdapter hubAdapter;
    private ImageView hub_icon;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Utils.checkIsTablet(PreferenceActivity.this);
		PreferenceActivity.sInstance = this;
		mApp = (AllPlayApplication) getApplicationContext();
		
		// Without an initialized application no layout is built and control passes to
		// StartActivity; mPlayToManager then stays null, which is why onPause and onResume check
		// it.
		if (mApp.isInit()) 
		{
			// Window features must be requested before setContentView, or the platform throws.
			if (!mApp.useNewAPI())
				requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.settings_navigation);
			mPlayToManager = mApp.getPlayToManager();
			mMarkGoingBack = false;
			mMarkGoingToNewPage = false;
			mainView = (ViewGroup) findViewById(R.id.tabcontent);
			typeFace =  Typeface.createFromAsset(getAssets(), "fonts/Antenna-Medium.otf");
			categoryNameTypeface = Typeface.createFromAsset(getAssets(), "fonts/Antenna-Bold.otf");
			
			mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
	        mDrawerLeftList = (ListView)findViewById(R.id.drawer_left_view);
	        
	        hubList = getResources().getStringArray(R.array.hub_array_lstvw_contents);
	        hubAdapter = new HubAdapter();
			mDrawerLeftList.setAdapter(hubAdapter);
			
			mDrawerLeftList.setOnItemClickListener(new DrawerLeftItemClickListener());
	        
			hub_icon = (ImageView)findViewById(R.id.hub_icon);
	        hub_icon.setOnClickListener(this);
	        
	        
	        // LOCKED_CLOSED blocks only the user's swipe; openDrawer from toggleHub still opens
	        // the drawer.
	        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			aboutLayout = (RelativeLayout) findViewById(R.id.aboutLayout);
			toolsLayout = (RelativeLayout) findViewById(R.id.toolsLayout);
			deviceLayout = (RelativeLayout) findViewById(R.id.deviceLayout);

			devicesImage = (ImageView) findViewById(R.id.devicesImage);
			toolsImage = (ImageView) findViewById(R.id.toolsImage);
			aboutImage = (ImageView) findViewById(R.id.aboutImage);
			aboutText = (TextView) findViewById(R.id.aboutText);
			toolsText = (TextView) findViewById(R.id.toolsText);
			deviceText = (TextView) findViewById(R.id.deviceText);
			aboutText.setText(getString(R.string.settings_about).toUpperCase());
			toolsText.setText(getString(R.string.settings_tools).toUpperCase());
			deviceText.setText(getString(R.string.settings_devices).toUpperCase());
			 aboutText.setTypeface(typeFace);
			  toolsText.setTypeface(typeFace);
			  deviceText.setTypeface(typeFace);

			aboutLayout.setOnClickListener(this);
			toolsLayout.setOnClickListener(this);
			deviceLayout.setOnClickListener(this);
			
			// A saved tag wins; otherwise the default is deviceLayout's own tag, so a fresh start
			// opens whichever tab that tag names.
			if (savedInstanceState != null && savedInstanceState.getString("tagName") != null) {
				tagName = savedInstanceState.getString("tagName");
			} else {
				tagName = deviceLayout.getTag().toString();
			}

			// performClick goes through onClick, so the indicator image and the child activity are
			// set exactly as a real tap would set them; a tag matching none of the three strings
			// leaves the container empty.
			if (tagName.equalsIgnoreCase(getResources().getString(R.string.devicesText))) {
				deviceLayout.performClick();
			} else if (tagName.equalsIgnoreCase(getResources().getString(R.string.toolsText))) {
				toolsLayout.performClick();
			} else if (tagName.equalsIgnoreCase(getResources().getString(R.string.aboutText))) {
				aboutLayout.performClick();
			}

		} else {
			startActivity(new Intent(this, StartActivity.class));
			finish();
		}
	}
	
	
	/**
	 * Tag of the tab on screen, updated by onClick and written under "tagName" by
	 * onSaveInstanceState; the field initializer runs at construction, so it is "" until onCreate
	 * assigns it.
	 */
	private String tagName = "";
	
	 /**
	  * Works on the END (right) drawer only: an open drawer is closed, otherwise it is opened.
	  */
	 public void toggleHub() 
		{
			if (mDrawerLayout.isDrawerOpen(Gravity.END))
			{
				mDrawerLayout.closeDrawers();
			} 
			else 
			{
				mDrawerLayout.openDrawer(Gravity.END);
			}
		}

	/**
	 * Each tab's string serves as its id in the LocalActivityManager, so starting the same tab
	 * again is matched against the child already held under that id rather than creating an
	 * unrelated one.
	 */
	private void loadView(String tabName) {
		Bundle extras = new Bundle();
		// Only the About intent receives these extras.
		extras.putString("from_settings", "1");
		// The old decor view is detached first so one child at a time is shown, and so re-adding a
		// tab's decor view that is still in this container does not fail because the view already
		// has a parent.
		mainView.removeAllViews();
		if (tabName.equalsIgnoreCase(getResources().getString(R.string.devicesText))) {
			tabWindow = getLocalActivityManager().startActivity(getResources().getString(R.string.devicesText),
					new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		} else if (tabName.equalsIgnoreCase(getResources().getString(R.string.toolsText))) {
			tabWindow = getLocalActivityManager().startActivity(getResources().getString(R.string.toolsText),
					new Intent(this, ToolsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else if (tabName.equalsIgnoreCase(getResources().getString(R.string.aboutText))) {
			tabWindow = getLocalActivityManager().startActivity(getResources().getString(R.string.aboutText),
					new Intent(this, AboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(extras));
		}

		// tabWindow keeps its earlier value when tabName matches no tab, and is still null if nothing has
		// loaded yet.
		mainView.addView(tabWindow.getDecorView());
	}

	@Override
	protected void onPause() {
		// The flags set by the static markers choose the slide direction; both are cleared
		// afterwards so a later pause with no mark keeps the default animation.
		if (mMarkGoingBack)
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		if (mMarkGoingToNewPage)
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

		mMarkGoingToNewPage = false;
		mMarkGoingBack = false;
		Log.v(TAG, "onPause()");
		super.onPause();
		// The listener is removed on pause and added back in onResume, so the uninterruptible
		// dialog appears only while this screen is in front.
		if (null != mPlayToManager) {
			mPlayToManager.removeOnCurrentPlayerInterruptibleChangedListener(this);
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();

		if (null != mPlayToManager) {
			mPlayToManager.addOnCurrentPlayerInterruptibleChangedListener(this);
		}

	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy()");
		super.onDestroy();
		mMarkGoingBack = false;
		mMarkGoingToNewPage = false;
		PreferenceActivity.sInstance = null;
	}

	public void onTabChanged(String tabId) {

	}

	/**
	 * Static so other screens can mark the next transition without a reference to this activity;
	 * it does nothing when no instance is set, and returns false in every case.
	 */
	public static boolean markGoingBack() {
		Log.v(TAG, "MarkGoingBack()");
		if (null != sInstance)
			sInstance.mMarkGoingBack = true;

		return false;
	}

	public static boolean markGoingToNewPage() {
		Log.v(TAG, "MarkGoingToNewPage()");
		if (null != sInstance)
			sInstance.mMarkGoingToNewPage = true;

		return false;
	}

	@Override
	public void onCurrentPlayerInterruptibleChanged(Player player) 
	{
		Log.d(TAG,"onCurrentPlayerInterruptibleChanged()");
		// The dialog is posted with runOnUiThread because it must be shown on the UI thread; if
		// the callback already runs there, the runnable executes at once.
		if (!player.isInterruptible()) 
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Utils.showUninterruptibleDialog(0,PreferenceActivity.this,mApp.getPlayToManager().getCurrentZone());
				}
			});
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Each header layout makes only its own indicator image visible, and hub_icon only toggles
		// the drawer.
		if (v.equals(aboutLayout)) 
		{
			devicesImage.setVisibility(View.GONE);
			toolsImage.setVisibility(View.GONE);
			aboutImage.setVisibility(View.VISIBLE);
		} 
		else if (v.equals(deviceLayout)) 
		{
			devicesImage.setVisibility(View.VISIBLE);
			toolsImage.setVisibility(View.GONE);
			aboutImage.setVisibility(View.GONE);
		} 
		else if (v.equals(toolsLayout)) 
		{
			devicesImage.setVisibility(View.GONE);
			toolsImage.setVisibility(View.VISIBLE);
			aboutImage.setVisibility(View.GONE);
		} 
		else if (v.equals(hub_icon))
		{
			toggleHub();
		}
		
		// Loading depends on the view's tag alone, not on the branch above, so a view without a
		// tag loads nothing and leaves tagName unchanged.
		if (null != v.getTag()) 
		{
		    tagName = v.getTag().toString();
			loadView(v.getTag().toString());
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG,"onKeyDown  "+ (keyCode == KeyEvent.KEYCODE_BACK));
		// Back closes an open hub first and finishes only when the hub is already closed,
		// resetting selectedPosition to 0; returning true consumes the key, while any other key is
		// returned false as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (mDrawerLayout.isDrawerOpen(Gravity.END))
			{
				mDrawerLayout.closeDrawer(Gravity.END);
			}
			else
			{
				selectedPosition = 0;
				finish();
			}
			return true;
		}
		else 
		{
			return false;
		}
	}

	/**
	 * View holder kept in a row's tag so recycled rows skip findViewById.
	 */
	static class HubListHolder {
		TextView hubItemDesc;
		String name;
	}

	class HubAdapter extends BaseAdapter 
	{

		/**
		 * Fixed when the adapter is built, so hubList must be loaded first, as onCreate does; a
		 * later change to hubList's length is not seen.
		 */
		private int cnt = 0;
		private HubAdapter()
		{
			cnt = hubList.length;
		}
		@Override
		public int getCount() {
			return cnt;
		}

		@Override
		public Object getItem(int position) {
			// The boxed position is returned instead of the string; rows read names from hubList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			String name = hubList[position];
			HubListHolder widgetHolder;

			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_hubcontents, null);
				widgetHolder = new HubListHolder();
				widgetHolder.hubItemDesc = (TextView) convertView.findViewById(R.id.txtvw_LstItm_HubContents);
				convertView.setTag(widgetHolder);
			}
			else 
			{
				widgetHolder = (HubListHolder) convertView.getTag();
			}
				// The text and typeface are set on every bind because a recycled row may last have
				// shown another entry.
				widgetHolder.name = name;
				widgetHolder.hubItemDesc.setText(name);
				widgetHolder.hubItemDesc.setTypeface(categoryNameTypeface);
			return convertView;
		}
	}

	private class DrawerLeftItemClickListener implements ListView.OnItemClickListener 
	{

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			
			// The drawer is closed before any choice is acted on, including the choices that
			// finish this activity.
			mDrawerLayout.closeDrawer(Gravity.END);
			
			// Rows 4 and 5 start another screen and keep this one open; every other row stores its
			// index and finishes, so tapping row 2 leaves selectedPosition at 2.
			if(position == 4)
			{
				showSpeakerSetupNew();
				selectedPosition = 0;
			}
			else if(position == 5)
			{
				showTroubleshooting();
				selectedPosition = 0;
			}
			else
			{
				Log.d(TAG,"on item click" + hubList[position]);
				selectedPosition = position;
				finish();
			}
		}
	}
	
	private void showSpeakerSetupNew()
	 {
			 // Both launchers pass the hub menu title as "from" and use the same forward slide.
			 startActivity(new Intent(this,SpeakerConnectActivity.class).putExtra("from", getResources().getString(R.string.HUB_MENU_TITLE)));
			 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	 }
	 
	 private void showTroubleshooting()
	 {
		 startActivity(new Intent(this,WizardActivity.class).putExtra("from", getResources().getString(R.string.HUB_MENU_TITLE)));
		 overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
	 }
	 
	 @Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Written after super so the key sits alongside the framework's own saved state;
			// onCreate reads it back to choose the tab.
			outState.putString("tagName", tagName);
		}

}
