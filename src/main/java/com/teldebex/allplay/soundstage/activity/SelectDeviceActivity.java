/*
 * Shows the device selection screen: onCreate places a SelectDeviceFragment in frame_container,
 * puts a custom strip into the action bar whose done_button pushes a Monoster_powersetup_fragment
 * onto the back stack, and wires a three-row left drawer through an ActionBarDrawerToggle. Drawer
 * rows are handled by displayView, back presses pop stacked fragments before closing the task, and
 * retry choices from error dialogs are forwarded to the fragment. The drawer, its list and the
 * strip's views live in public static fields reassigned on each creation, so they hold the most
 * recently created instance's views, and selected_pos records the last navigation choice.
 */
package com.teldebex.allplay.soundstage.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.adapter.NavDrawerListAdapter;
import com.teldebex.allplay.soundstage.fragment.Monoster_powersetup_fragment;
import com.teldebex.allplay.soundstage.fragment.SelectDeviceFragment;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.utils.Utils;

public class SelectDeviceActivity extends PlayingActivity implements SelectDeviceFragment.OnFinishSelectDeviceListener 
{
	private static final String TAG = "SelectDeviceActivity";
	private AlertDialog mBackPressedDialog = null;
	  public  static DrawerLayout emDrawerLayout;
      public  static ListView emDrawerList;
      public ActionBarDrawerToggle emDrawerToggle;
      private CharSequence mDrawerTitle;
      /**
       * Static: 0 after choosing home, and 1 after support, about or opening the power setup
       * fragment.
       */
      public static int selected_pos=0;
       private NavDrawerListAdapter navigationDrawerAdapter;
     private String leftSliderData[]=null;
     /**
      * Matched by index with leftSliderData, so both arrays must keep the same order and length.
      */
     private  int leftSliderImage[] = { R.drawable.home_icon,R.drawable.support_icon,R.drawable.about_icon };
    private SelectDeviceFragment mSelectDeviceFragment;
    public static ImageView addView;
    public static ImageView customimageview;
	public static TextView customtextview;
	public static View customview;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.v(TAG, "onCreate(Bundle savedInstanceState)");
    	// Window features must be requested before any content is set, hence this precedes
    	// super.onCreate and setContentView.
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        leftSliderData=new String[]{ getResources().getString(R.string.categories_home),
        		getResources().getString(R.string.troubleshoot_text),getResources().getString(R.string.aboutText)};
		
		// Without an initialized application nothing is built and the activity finishes at once.
		if(mApp.isInit())
		{
			setContentView(R.layout.activity_select_device);
			emDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			emDrawerList = (ListView) findViewById(R.id.list_slidermenu);
			navigationDrawerAdapter = new NavDrawerListAdapter(SelectDeviceActivity.this,leftSliderData,leftSliderImage);
	               emDrawerList.setAdapter(navigationDrawerAdapter);
		   		mDrawerTitle = getTitle();
		
		getActionBar();
		// setDisplayOptions replaces all display flags, leaving only the custom view; the calls
		// below turn the home-as-up affordance back on.
		getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		customview =  getLayoutInflater().inflate(R.layout.customview_headerstrip,
                                    null);
	 getActionBar().setDisplayShowCustomEnabled(true);
	 getActionBar().setCustomView(customview);
	 customtextview = (TextView)customview.findViewById(R.id.customtextview);
	 customimageview = (ImageView)customview.findViewById(R.id.customimageview);
	 addView = (ImageView)customview.findViewById(R.id.done_button);		 
	 addView.setOnClickListener(new View.OnClickListener() 
	 {
			
			@Override
			public void onClick(View v) {
				
				
				FragmentManager fm = getSupportFragmentManager();
			    FragmentTransaction ft = fm.beginTransaction();
			    Monoster_powersetup_fragment fr = new Monoster_powersetup_fragment();
			    // Added to the back stack so back pops to the device list instead of leaving; the
			    // first fragment was committed without a back-stack entry, so a count of 0 means
			    // the list is showing.
			    ft.replace(R.id.frame_container, fr).addToBackStack(null).commit();
			    selected_pos=1;
				
			}
		});
	      Utils.setTypeface(SelectDeviceActivity.this);
	      getActionBar().setDisplayHomeAsUpEnabled(true);
	      getActionBar().setHomeButtonEnabled(true);
	 
	    // menu_hub is the drawer indicator, and app_name serves as both the open and the close
	    // description.
	    emDrawerToggle = new ActionBarDrawerToggle(this, emDrawerLayout,R.drawable.menu_hub, R.string.app_name,R.string.app_name) 
	    {
	 
	    		@Override
                public void onDrawerClosed(View view) 
                {
                	
                    invalidateOptionsMenu();
                    
                  
                    
                }
	 
            @Override
            public void onDrawerOpened(View drawerView) 
            {
            	   // Calls the action bar directly, because this class's own setTitle override
            	   // does nothing.
            	   getActionBar().setTitle(mDrawerTitle);
            	invalidateOptionsMenu();
            	
            }
	    };
	    emDrawerLayout.setDrawerListener(emDrawerToggle);
	    
	     emDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	
	     FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    mSelectDeviceFragment = new SelectDeviceFragment();
	    ft.replace(R.id.frame_container, mSelectDeviceFragment).commit();
		}
		else
		{
			finish();
		}

    }
    
    /**
     * Row 0 starts a new SelectDeviceActivity and finishes this one; row 1 opens the support URL
     * in a viewer only when a network is available, yet sets selected_pos either way; any other
     * row opens AboutActivity over this screen.
     */
    private void displayView(int position) {
     
    	
			if (position==0) 
			{
				
				Intent i= new Intent(SelectDeviceActivity.this,SelectDeviceActivity.class);
				startActivity(i);
                finish();
                selected_pos = 0;
			}
			
			else if (position==1) 
			{
				if(Utils.isNetworkAvailable(this))
				{
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getResources().getString(R.string.support_url))));
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				}
				
				selected_pos = 1;
			}
			else 
			{
				 Intent i= new Intent(SelectDeviceActivity.this,AboutActivity.class);
				startActivity(i);
	                selected_pos = 1;
			}
			
        
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public void onBackPressed() 
    {
        Log.v(TAG, "onBackPressed()");

       
      // With fragments stacked, back pops one; at zero, finishAffinity closes this activity and
      // those below it in the task that share its affinity, and a current zone only decides
      // whether super.onBackPressed runs first.
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) 
      {
    	  
	    	 

           if ( mApp.getPlayToManager().getCurrentZone() == null) 
           {
               finishAffinity();
           } 
           else
           {
	        	super.onBackPressed();
		        finishAffinity();
	     }
     } 
     else
     {
   	  
   	  
   	 getSupportFragmentManager().popBackStack();
     }
    }

    public void dismissBackPressedDialog()
    {
        if ((null != mBackPressedDialog) && mBackPressedDialog.isShowing())
        {
            mBackPressedDialog.dismiss();
            mBackPressedDialog = null;
        }
    }

    private DialogInterface.OnClickListener onBackPressedPositiveButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
        	mBackPressedDialog = null;
        }
    };

   
    @Override
    protected void connectionStateChanged() {
    }

	@Override
	public void onErrorDialogCancelClick(int mIdDialog)  
	{
	}

	@Override
	public void onErrorDialogSettingsClick(int mIdDialog) 
	{
	}

	@Override
	public void onErrorDialogOkClick(int mIdDialog) 
	{
	}

	@Override
	public void onErrorDialogRetryClick(int mIdDialog, int mRetryAction) 
	{
		  // The retry action decides which fragment task runs again; any code not listed is
		  // ignored.
		  switch (mRetryAction)
		  {
		      case 9:
		          mSelectDeviceFragment.launchSelectPlayerTask();
		          break;

		      case RETRY_PAUSE_ALL:
		          mSelectDeviceFragment.launchPauseAll();
		          break;

		      case RETRY_STOP_ALL:
		          mSelectDeviceFragment.launchStopAll();
		          break;

		      default:
		          break;
		}
	}

	@Override
	public void onOrbjetDialogClick(OrbjetContentRequest request,
			OrbjetCategory orbjetCategoryInit, boolean directFromBrowser) {
		
	}
	
	@Override
	public void onFinish()
	{
		// Callback from SelectDeviceFragment once selection is complete; it simply closes this
		// screen.
		Log.v(TAG, "onFinish()");
		finish();
	}
	
	@Override
	protected void onShowForFullScreen() 
	{
	
	}
	 @Override
		protected void onHideForFullScreen() 
	 {

		}
	 /**
	  * Only the toggle's answer is returned, so items it does not handle are reported as not
	  * handled.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 // toggle nav drawer on selecting action bar app icon/title
	 return emDrawerToggle.onOptionsItemSelected(item);
	 }
   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	 emDrawerLayout.isDrawerOpen(emDrawerList);
	 return super.onPrepareOptionsMenu(menu);
	 }
	 @Override
		public void setTitle(CharSequence title) 
	 {
		}
		 @Override
		    protected void onPostCreate(Bundle savedInstanceState) {
		        super.onPostCreate(savedInstanceState);
		        // Sync the toggle state after onRestoreInstanceState has occurred.
		        emDrawerToggle.syncState();
		    }

		    @Override
		    public void onConfigurationChanged(Configuration newConfig) {
		        super.onConfigurationChanged(newConfig);
		        // Forwarded so the toggle can refresh its indicator after a configuration change.
		        emDrawerToggle.onConfigurationChanged(newConfig);
		    }
		    
		@Override
		protected void onResume() 
		{
			// Runs on every return to this screen, restoring the strip to a visible done button
			// and image with the text hidden, since other code can reach these static views.
			super.onResume();
			addView.setVisibility(View.VISIBLE);	
			customtextview.setVisibility(View.GONE);
			customimageview.setVisibility(View.VISIBLE);
		}
		private class SlideMenuClickListener implements ListView.OnItemClickListener 
		{
			 
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position,
		            long id) 
		    {
		        // display view for selected nav drawer item
		        displayView(position);
		        // All drawers are closed after displayView, even when displayView has already
		        // finished this activity.
		        emDrawerLayout.closeDrawers();
		        
		    }
		}
		
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Only this request code matters, whatever the result code, and it brings
				// SelectDeviceActivity to the front with CLEAR_TOP; other codes are ignored and
				// super is not called.
				if(requestCode == 331680 )
				{
					startActivity(new Intent(this, SelectDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
   

}
