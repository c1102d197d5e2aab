/*
 * Holds the app-wide state and wiring in this Application subclass. onCreate stores a static
 * context, reads the version and name, registers a lifecycle handler on API 14 and above, and
 * starts Facebook SDK event logging. initApplication, called separately, does the rest: it gets
 * the manager and provider singletons and links them, sizes the in-memory item limit from the
 * heap, pushes that limit into the category tree's search requests, registers the connectivity
 * receiver, computes thumbnail sizes and then sets the init flag. reset stops the running parts
 * and clears that flag. The inner handler switches the PlayToManager into and out of standby as
 * activities stop and resume.
 */
package com.teldebex.allplay.soundstage.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.manager.BrowserManager;
import com.teldebex.allplay.soundstage.manager.ImageManager;
import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.manager.PlaylistManager;
import com.teldebex.allplay.soundstage.manager.WebServerManager;
import com.teldebex.allplay.soundstage.model.Category;
import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.SearchCategory;
import com.teldebex.allplay.soundstage.provider.ContentModelFactory;
import com.teldebex.allplay.soundstage.provider.ContentProvider;
import com.teldebex.allplay.soundstage.provider.InputModeProvider;
import com.teldebex.allplay.soundstage.provider.LocalProvider;
import com.teldebex.allplay.soundstage.provider.OrbjetProvider;
import com.teldebex.allplay.soundstage.provider.PlaylistProvider;
import com.teldebex.allplay.soundstage.service.ConnectionChangeReceiver;
import com.teldebex.allplay.soundstage.upnp.UPnPProvider;
import com.teldebex.allplay.soundstage.upnp.skifta.SkiftaNetworkServiceException;
import com.teldebex.allplay.soundstage.upnp.skifta.UPnPManager;
import com.teldebex.allplay.soundstage.utils.Utils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.IOException;
import java.net.BindException;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AllPlayApplication extends Application {
	private static final String TAG = "AllPlayApplication";
	private BrowserManager mBrowserManager;
    /**
     * Minimum count of items set in order to avoid too poor user experience
     */
	private static final int MIN_ITEMS_IN_MEMORY = 1000;
    /**
     * Mutable static limit that starts at 1000 and is recomputed by initApplication;
     * getMaxItemInMemory and recSetCountMax both read it.
     */
    public static int MAX_ITEMS_IN_MEMORY = 1000;
    
    /**
     * Set in onCreate, so getContext returns null before the Application is created.
     */
    private static Context mContext;
    /**
     * Set to true only as the last step of initApplication and back to false by reset; read
     * through the synchronized isInit.
     */
    private boolean mIsInit = false;
    /**
     * The flags from here to mRestartDevice are read and written only through synchronized
     * accessors, so they share the instance lock with reset.
     */
    private boolean mStartApp = true;
    private boolean mResetApp = false;
    private boolean mMainReset = false;
    private boolean mFromSettings = false;
    private boolean mFromDeviceSettings = false;
    private boolean mRestartDevice = false;
    private String mAppName;
    private String mAppVersion;
    /**
     * Volatile so the double-checked lazy creation in getPlayToManager and getPlaylistManager
     * publishes the field safely across threads; the lifecycle handler also reads mPlayToManager.
     */
    private volatile PlayToManager mPlayToManager;
    private volatile PlaylistManager mPlaylistManager;
    private UPnPManager mUpnpManager;
    private ConnectionChangeReceiver mConnectionChangeReceiver;
    private WebServerManager mWebServerManager;
	private ImageManager mImageManager;
	private ContentProvider mContentProvider;
    private Toast mToast;
    private PlaylistProvider mPlaylistProvider;
    private LocalProvider mLocalProvider;
    private OrbjetProvider mOrbjetProvider;
    private ContentModelFactory mContentModelFactory;
    private UPnPProvider mUpnpProvider;
    private InputModeProvider mInputModeProvider;
    /**
     * Filled in by initApplication and null until then.
     */
    public static  String sPackageName;
    /** We need to know how much we have in memory to know the amount of content (aka items) we can work with */
    private final int APPLICATION_NEEDED_MEMORY = 19922944; // 19MB
    /**
     * One random byte drawn in the constructor and never changed, so its value lies between -128
     * and 127 and stays the same for the life of this instance.
     */
    private final byte mInstanceId;

    public AllPlayApplication() {
        super();
    	Log.v(TAG,"AllPlayApplication()");
        byte[] instanceId = new byte[1];
        Random random = new Random();
        random.nextBytes(instanceId);
        mInstanceId = instanceId[0];

    }

    @Override
    public void onCreate() {
    	Log.v(TAG,"onCreate()");
        super.onCreate();
        // Assigned first so that getContext works for anything the later steps of onCreate touch.
        mContext = this;
        mAppVersion = Utils.getVersionName(this);
        mAppName = getString(R.string.label_app_name);

        //TODO: option for pre-ICS?
        if(Build.VERSION.SDK_INT >= 14) {
            // Lifecycle callbacks need API 14; on older devices no handler is registered, so
            // standby is never switched automatically.
            registerActivityLifecycleCallbacks(new JukeboxLifecycleHandler());
        }

        // The SDK is initialised with the application context before activateApp is called on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    public static Context getContext() {
        return mContext;
    }
    /**
     * Order matters here: PlayToManager and PlaylistManager are bound to this app first, the image
     * cache is cleared, and the web server manager is reset and given a context before
     * startWebServer is called. After that, each provider singleton is injected into
     * ContentProvider, which BrowserManager then uses.
     */
    private void initManagers() throws BindException {
        Log.v(TAG,"initManagers()");
        mPlayToManager = PlayToManager.getInstance();
		mPlayToManager.setApp(this);
		
        mPlaylistManager = PlaylistManager.getInstance();
		mPlaylistManager.setContext(this);
		
		mImageManager = ImageManager.getInstance();
		// Delete old images.
		mImageManager.deleteCacheDirectory();

		// Create a webServer to serve local media.
		mWebServerManager = WebServerManager.resetInstance();
		mWebServerManager.setContext(this);
		
		// Start a WebServer in order to avoid startup latency when starting
		// streaming or playing local content.
		mPlayToManager.startWebServer();
        // ContentProvider acts as the hub: it receives the Orbjet, local, playlist, UPnP and
        // input-mode providers, and OrbjetProvider gets the model factory.
        mPlaylistProvider = PlaylistProvider.getInstance();
        mLocalProvider = LocalProvider.getInstance();
        mOrbjetProvider = OrbjetProvider.getInstance();
        mContentModelFactory = ContentModelFactory.getInstance();
        mContentProvider = ContentProvider.getInstance();
        mContentProvider.setOrbjetProvider(mOrbjetProvider);
        mOrbjetProvider.setContentModelFactory(mContentModelFactory);
        mContentProvider.setLocalProvider(mLocalProvider);
        mContentProvider.setPlaylistProvider(mPlaylistProvider);
        mBrowserManager = BrowserManager.getInstance();
        mBrowserManager.setContentProvider(mContentProvider);
        // UPnPManager is created with this application, and UPnPProvider wraps that same manager.
        mUpnpManager = UPnPManager.getInstance(this);
        mUpnpProvider = UPnPProvider.getInstance(mUpnpManager);
        mContentProvider.setUPnPProvider(mUpnpProvider);
        mInputModeProvider = InputModeProvider.getInstance();
        mContentProvider.setInputModeProvider(mInputModeProvider);

        
        
    }
    
    /**
     * Returns true only when the SDK level is above 10 and the screen is large or xlarge. For
     * example, an API 10 tablet gives false, and so does an API 11 phone.
     */
    public boolean useNewAPI() {
        if (Build.VERSION.SDK_INT > 10) { 
            if (isTablet()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public boolean isTablet() {
        boolean tab = false;
        // Verify if the device is a TABLET or a MOBILE
        // TABLET if = True
        // MOBILE if = False
        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // Masks screenLayout down to its size bits; only LARGE or XLARGE counts as a tablet, so
        // SMALL, NORMAL and UNDEFINED give false.
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            tab = true;
        }
        return tab;
    }
    
    /**
     * initManagers must run first because every later step uses the fields it sets. mIsInit is set
     * only at the end, so if any step throws, isInit stays false.
     */
    public void initApplication() throws IOException, Resources.NotFoundException,
            ParserConfigurationException, SAXException,
            ContentProviderException, SkiftaNetworkServiceException {
    	Log.v(TAG,"initApplication()");
            initManagers();
            // Heap ceiling minus the reserved bytes, divided by 1500. For example, a 64 MiB heap
            // gives (67108864 - 19922944) / 1500 = 31457. A 16 MiB heap gives -2097, which the
            // check below raises to 1000.
            MAX_ITEMS_IN_MEMORY = (int)((Runtime.getRuntime().maxMemory() - APPLICATION_NEEDED_MEMORY)/1500);
            if (MAX_ITEMS_IN_MEMORY < MIN_ITEMS_IN_MEMORY) {
                MAX_ITEMS_IN_MEMORY = MIN_ITEMS_IN_MEMORY;
            }
            Log.d(TAG, "AllPlayApplication.initApplication Max memory Available: " +  Runtime.getRuntime().maxMemory());
            Log.d(TAG, "AllPlayApplication.initApplication MAX_ITEMS_IN_MEMORY: " +  MAX_ITEMS_IN_MEMORY);
            sPackageName = getApplicationContext().getPackageName();

            // The category tree is built only once; a second initApplication after reset reuses
            // the existing menu. The context is set before findCategories runs.
            if (mBrowserManager.menu == null) {
                mBrowserManager.setContext(this);
                mBrowserManager.findCategories();
            }
            // Runs on every init, so search requests always carry the limit just computed.
            recSetCountMax(mBrowserManager.menu);

            mConnectionChangeReceiver = ConnectionChangeReceiver.getInstance();
            // reset unregisters this receiver and nulls the field, so each initApplication
            // registers a fresh receiver instance before initConnection runs.
            registerReceiver(mConnectionChangeReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            mConnectionChangeReceiver.initConnection(this);

             
            // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns
            // them unchanged; adding 0.5 before the int cast rounds to the nearest pixel, e.g.
            // 72.6 becomes 73.
            UIConstants.LIST_ITEM_THUMB_DEFAULT_WIDTH  = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.listItemThumbDefaultWidth), getResources().getDisplayMetrics()) + 0.5f);
            UIConstants.LIST_ITEM_THUMB_DEFAULT_HEIGHT = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.listItemThumbDefaultHeight), getResources().getDisplayMetrics()) + 0.5f);
            UIConstants.LIST_ITEM_THUMB_PHOTO_GRID_WIDTH  = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.listItemThumbPhotoGridWidth), getResources().getDisplayMetrics()) + 0.5f);
            UIConstants.LIST_ITEM_THUMB_PHOTO_GRID_HEIGHT = (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.listItemThumbPhotoGridHeight), getResources().getDisplayMetrics()) + 0.5f);
            Log.d(TAG, "UIConstants.LIST_ITEM_THUMB_DEFAULT_WIDTH:" + UIConstants.LIST_ITEM_THUMB_DEFAULT_WIDTH);
            Log.d(TAG, "UIConstants.LIST_ITEM_THUMB_DEFAULT_HEIGHT:" + UIConstants.LIST_ITEM_THUMB_DEFAULT_HEIGHT);
            Log.d(TAG, "UIConstants.LIST_ITEM_THUMB_PHOTO_GRID_WIDTH:" + UIConstants.LIST_ITEM_THUMB_PHOTO_GRID_WIDTH);
            Log.d(TAG, "UIConstants.LIST_ITEM_THUMB_PHOTO_HEIGHT:" + UIConstants.LIST_ITEM_THUMB_PHOTO_GRID_HEIGHT);
            mIsInit = true;
            android.util.Log.e("TAG", "IsInit = true;");
    }
    
    /**
     * Expects initApplication to have set mPlayToManager and mUpnpManager. setResetApp calls this
     * while already holding the same instance lock, which Java allows because the lock is
     * reentrant. A failure to stop UPnP is logged and does not stop the remaining steps.
     */
    public synchronized void reset() {
    	if (mPlayToManager.isStarted()) {
    		mPlayToManager.stopManager();
    	}
    	
    	if (mUpnpManager.isRunning()) {
    		try {
				mUpnpManager.stop();
			} catch (SkiftaNetworkServiceException e) {
				Log.e(TAG, "Reset Skifta - " + e);
			}
    	}
    	
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered; the exception is logged and reset still clears the init flag.
    	try {
            if (mConnectionChangeReceiver != null) {
            	unregisterReceiver(mConnectionChangeReceiver);
            	// Nulling the field makes a repeated reset skip the unregister, and
            	// getConnectionChangeReceiver returns null until the next init.
            	mConnectionChangeReceiver = null;
            }
    	} catch (IllegalArgumentException e) {
    		Log.e(TAG, "Reset Connection Receiver - ", e);
    	} 
    	mIsInit = false;
    }

    public byte getInstanceId() {
        return mInstanceId;
    }

    /**
     * Uses ANDROID_ID when it is non-null and non-empty. Otherwise it uses a random UUID that is
     * not stored, so each call then returns a different name. The result is mAppName, a hyphen,
     * then the id.
     */
    public String getUniqueAppName() {
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String appName;
        if (androidId != null && androidId.length() != 0) {
            appName = androidId;
        }
        else {
            appName = UUID.randomUUID().toString();
        }

        return mAppName + "-" + appName;
    }
    
    public synchronized boolean isInit() {
    	return mIsInit;
    }

    public synchronized boolean isStartApp() {
    	return mStartApp;
    }
    
    public synchronized void setStartApp(boolean startApp) {
    	mStartApp = startApp;
    }

    public synchronized boolean isResetApp() {
    	return mResetApp;
    }
    
    /**
     * Passing true stops everything at once through reset; passing false only clears the flag.
     */
    public synchronized void setResetApp(boolean resetApp) {
    	mResetApp = resetApp;
        if (resetApp) {
        	reset();
        }
    }
    
    public synchronized boolean isMainReset() {
    	return mMainReset;
    }
    
    public synchronized void setMainReset(boolean mainReset) {
    	mMainReset = mainReset;
    }
    
    public synchronized boolean isFromSettings() {
    	return mFromSettings;
    }
    
    public synchronized void setFromSettings(boolean fromSettings) {
    	mFromSettings = fromSettings;
    }
    
    public synchronized boolean isFromDeviceSettings(boolean fromDeviceSettings) {
    	return mFromDeviceSettings;
    }
    
    public synchronized  void setFromDeviceSettings(boolean fromDeviceSettings) {
    	mFromDeviceSettings = fromDeviceSettings;
    }

    public synchronized boolean isRestartDevice() {
        return mRestartDevice;
    }

    public synchronized void setRestartDevice(boolean restartDevice) {
        mRestartDevice = restartDevice;
    }
    
    /**
     * Double-checked locking on the class lock: setApp is called on the singleton before the field
     * is assigned, so other threads reading the volatile field never get an unbound manager.
     */
    public PlayToManager getPlayToManager() {
    	if (mPlayToManager == null) {
    		synchronized(AllPlayApplication.class) {
    			if (mPlayToManager == null) {
    				PlayToManager.getInstance().setApp(this);
    				mPlayToManager = PlayToManager.getInstance();
    			}
    		}
    	}
    	return mPlayToManager;
    }
    
    /**
     * Same lazy pattern as getPlayToManager, binding the context before the field is set.
     */
    public PlaylistManager getPlaylistManager() {
    	if (mPlaylistManager == null) {
    		synchronized(AllPlayApplication.class) {
    			if (mPlaylistManager == null) {
    				PlaylistManager.getInstance().setContext(this);
    				mPlaylistManager = PlaylistManager.getInstance();
    			}
    		}
    	}
    	return mPlaylistManager;
    }
    
    public UPnPManager getUPnPManager() {
    	return mUpnpManager;
    }
    
	public ImageManager getImageManager() {
		return mImageManager;
	}

	public BrowserManager getBrowserManager() {
		return mBrowserManager;
	}

	public ConnectionChangeReceiver getConnectionChangeReceiver() {
		return mConnectionChangeReceiver;
	}

	public WebServerManager getWebServerManager() {
		return mWebServerManager;
	}

	public ContentProvider getContentProvider() {
		return mContentProvider;
	}

    public OrbjetProvider getOrbjetProvider() {
        return mOrbjetProvider;
    }

    public ContentModelFactory getContentModelFactory() {
        return mContentModelFactory;
    }

    /**
     * Returns 1000 until initApplication has run.
     */
    public int getMaxItemInMemory() {
        return MAX_ITEMS_IN_MEMORY;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Walks the tree depth-first: nested categories are visited before a search category's own
     * request count is set. Items that are not categories are ignored, as are search categories
     * whose request is null.
     */
    private void recSetCountMax(Category categ) {
        for(ContentListItem item : categ.getCategories()) {
            if (item instanceof Category) {
                recSetCountMax((Category)item);
                if (item instanceof SearchCategory) {
                    SearchCategory searchCat = (SearchCategory) item;
                    if(searchCat.getRequest() != null) {
                        searchCat.getRequest().setCount(MAX_ITEMS_IN_MEMORY);
                    }
                }
            }
        }
    }

    /**
     * Width is 90% of the screen width, truncated, e.g. 1080 px gives 972; height wraps the
     * content.
     */
    public WindowManager.LayoutParams getDialogLayoutParams() {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int w = metrics.widthPixels;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = (int) (w*0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            return params;
    }

    /**
     * The text is built in two parts: a title sentence, using the no-title string when the title
     * is null or empty, then the error code with or without the description. error must not be
     * null because errorValue is read from it.
     */
    public synchronized void showPlayBackErrorToast(String title, com.qualcomm.qce.allplay.controllersdk.Error error, String message) {
        Log.v(TAG, "showPlayBackErrorToast");

        String text = "";

        if (title == null || title.length() == 0) {
            text = getString(R.string.error_playback_no_title_message);
        } else {
            text = getString(R.string.error_playback_message, title);
        }

        if (message == null || message.length() == 0) {
            text += getString(R.string.error_playback_error_code_without_description, error.errorValue);
        }
        else {
            text += getString(R.string.error_playback_error_code_with_description, error.errorValue, message);
        }

        // A single Toast is reused, so a new error replaces the text on screen instead of queuing
        // another toast.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        else {
            mToast.setText(text);
        }

        mToast.show();
    }


    /**
     * Counts activity starts and stops to tell when the app goes to the background, and drives
     * PlayToManager standby from that.
     */
    @TargetApi(14)
    private class JukeboxLifecycleHandler implements Application.ActivityLifecycleCallbacks {

        /**
         * Both counters only ever increase; their difference is the number of activities currently
         * started.
         */
        private int mStarted;
        private int mStopped;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Keep blank
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Keep blank
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.e(TAG, "onActivityResumed");
            // The null check covers resume events that arrive before initApplication has created
            // the manager; standby is cleared only when the manager is started and in standby.
            if (mPlayToManager != null && mPlayToManager.isStarted() && mPlayToManager.isStandby()) {
                mPlayToManager.setStandby(false);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Keep blank
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Keep blank
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Paired with the increment in onActivityStopped; a pause and resume without a stop
            // changes neither counter.
            ++mStarted;
        }

        /**
         * The activity counts as in background only when stops have caught up with starts. Each
         * start adds to mStarted and each stop adds to mStopped, so equal counts mean the last
         * visible activity has stopped; a pause and resume without a stop changes neither. Standby
         * is only turned on when the manager is started and not already in standby.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            ++mStopped;
            if (mStarted == mStopped) {
                Log.e(TAG, "Jukebox is in background: " + (mStarted == mStopped));
                if (mPlayToManager != null && mPlayToManager.isStarted() && !mPlayToManager.isStandby()) {
                    mPlayToManager.setStandby(true);
                }
            }
        }

        /**
         * True while more activities have started than stopped.
         */
        public boolean isApplicationInForeground() {
            return mStarted > mStopped;
        }
    }
}
