/*
 * Routes content, search and account requests to one of five injected providers, chosen by the
 * runtime type of the request or category. It records in three public flags whether local, remote
 * or orbjet content was last browsed. One eagerly created instance is shared through getInstance,
 * and the set* methods must run before any request whose branch uses that provider. getContent and
 * searchContent test request types in a fixed order, set all three flags in the matching branch,
 * and return null with the flags untouched when nothing matches. searchCategory turns a category
 * into a request and hands it to searchContent.
 */
package com.teldebex.allplay.soundstage.provider;

import android.content.Context;
import android.util.Log;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.ContentList;
import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.DataList;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.InputModeSearchRequest;
import com.teldebex.allplay.soundstage.model.LocalMediaSearchRequest;
import com.teldebex.allplay.soundstage.model.LocalSearchCategory;
import com.teldebex.allplay.soundstage.model.MediaGroup;
import com.teldebex.allplay.soundstage.model.MediaSearchRequest;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.model.PlaylistSearchRequest;
import com.teldebex.allplay.soundstage.model.SearchCategory;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesUpdateRequest;
import com.teldebex.allplay.soundstage.upnp.IUPnPProvider;
import com.teldebex.allplay.soundstage.upnp.UPnPMediaSearchRequest;
import com.teldebex.allplay.soundstage.upnp.UPnPSearchCategory;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Model layer interface for all content exchanged with external systems (orbjets, upnp servers,
 * local nexus storage).
 */

public class ContentProvider implements IContentProvider {

    private static final String TAG = "ContentProvider";

    /**
     * Created at class load, so getInstance always returns this same object.
     */
    private static ContentProvider instance  = new ContentProvider();

    /**
     * Each provider stays null until its setter runs, so a branch that needs an unset provider
     * throws NullPointerException.
     */
    private IOrbjetProvider    mOrbjetProvider;
    private IUPnPProvider      upnpProvider;
    private ILocalProvider     mLocalProvider;
    private IPlaylistProvider  mPlaylistProvider;
    private IInputModeProvider mInputModeProvider;
    /**
     * These are public and are also read and cleared through the is* and reset* methods; the
     * request methods below overwrite all three together.
     */
    public boolean mIsBrowsingLocalContent = false;
    public boolean mIsBrowsingRemoteContent = false;
    public boolean mIsBrowsingOrbjetContent = false;

    public static ContentProvider getInstance() {
        Log.v(TAG, "getInstance()");
        return instance;
    }

    public void setOrbjetProvider(final IOrbjetProvider orbjetProvider) {

        Log.v(TAG, "setOrbjetProvider(final OrbjetProvider orbjetProvider)");
        this.mOrbjetProvider = orbjetProvider;
    }


    public void setLocalProvider(final ILocalProvider localProvider) {

        Log.v(TAG, "setLocalProvider(final ILocalProvider localProvider)");
        this.mLocalProvider = localProvider;
    }

    public void setPlaylistProvider(final IPlaylistProvider playlistProvider) {
        mPlaylistProvider = playlistProvider;
    }

    public void setUPnPProvider(final IUPnPProvider provider) {

        Log.v(TAG, "setUPnPProvider(IUPnPProvider upnpProvider)");
        this.upnpProvider = provider;
    }
    public void setInputModeProvider(final IInputModeProvider provider) {
        mInputModeProvider = provider;
    }

    @Override
    public IContentModel getContent(final Context context,
                                    final IContentAction   contentAction,
                                    final IContentModel    listToAppend)
                                    throws ContentProviderException {
        Log.v(TAG, "search(final IContentAction contentAction, final IContentModel listToAppend)");

        IContentModel result = null;
        IContentModel listToReturn = null;

        // The first matching instanceof test picks the provider, so the order matters if one
        // request type extends another.
        if(contentAction instanceof LocalMediaSearchRequest) {

            mIsBrowsingLocalContent = true;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;

            result = mLocalProvider.getContent(context, contentAction, listToAppend);

            listToReturn = addExtraRowsIfNeeded(result);

        } else if (contentAction instanceof UPnPMediaSearchRequest) {
            // A UPnP browse clears all three flags here, while searchContent sets the remote flag
            // for the same request type.
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;

            result= upnpProvider.getContent(context, contentAction, listToAppend);

            listToReturn = addExtraRowsIfNeeded(result);

        } else if (contentAction instanceof InputModeSearchRequest) {
            // Input mode browsing also clears all three flags.
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;
            result = mInputModeProvider.getContent(context, contentAction, listToAppend);
            listToReturn = addExtraRowsIfNeeded(result);
        } else if (contentAction instanceof  OrbjetContentRequest|| contentAction instanceof  ServicesRequest) {
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = false;
            // Only an OrbjetContentRequest sets the orbjet flag here; a ServicesRequest leaves it
            // false, unlike in searchContent.
            mIsBrowsingOrbjetContent = contentAction instanceof  OrbjetContentRequest;
            result = mOrbjetProvider.getContent(context, contentAction, listToAppend);
            // Orbjet results are returned as they are, without passing through
            // addExtraRowsIfNeeded.
            listToReturn = result;
        } else if(contentAction instanceof PlaylistSearchRequest) {
            // Playlists count as local content, so the local flag is set.
            mIsBrowsingLocalContent = true;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;

            result = mPlaylistProvider.getContent(context, contentAction, listToAppend);

            listToReturn = addExtraRowsIfNeeded(result);
        }

        // Null when contentAction matches no branch, including a null action, since instanceof
        // fails for null.
        return listToReturn;
    }

    /**
     * Always returns its argument. For a ContentList it reads the groups and items of its
     * DataList; any other model passes through untouched.
     */
    private IContentModel addExtraRowsIfNeeded(IContentModel result) {
        if(result instanceof ContentList) {
            final ContentList list  = (ContentList)result;
            final DataList dataList = list.getDataList();

            final List<MediaGroup> groups = dataList.getGroups();
            final List<ContentListItem> items = dataList.getItems();

            // A list with items but no groups would get extra rows here; none are added yet
            if (groups.isEmpty() && !items.isEmpty()) {
            }
        }
        return result;
    }

    @Override
    public IContentModel searchCategory(final Context context, final IContentModel category, String query) throws ContentProviderException {
        IContentModel result = null;

        Log.v(TAG, "searchCategory(final IContentModel category)");

        // searchContent may set the flags again, according to the request it receives.
        if (category instanceof OrbjetCategory) {
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = true;
            final OrbjetCategory cat = ((OrbjetCategory) category);
            // Orbjet categories get a new request built from their id and search URL, whereas the
            // other branches pass the category's own stored request object.
            final OrbjetContentRequest newRequest = new OrbjetContentRequest(cat.getId(), cat.getSearchUrl());
            result = searchContent(context, newRequest, query);

        } else if (category instanceof SearchCategory) {
            Log.d(TAG, "Searching Search catagory");
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = true;
            mIsBrowsingOrbjetContent = false;

            final SearchCategory cat = (SearchCategory) category;
            final MediaSearchRequest newRequest = cat.getRequest();
            // searchContent handles only local, UPnP, orbjet and services requests, so the result
            // is null unless this MediaSearchRequest is at runtime an instance of one of those
            // types.
            result = searchContent(context, newRequest, query);

        } else if (category instanceof LocalSearchCategory) {
            Log.d(TAG, "Searching Search catagory");
            mIsBrowsingLocalContent = true;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;

            final LocalSearchCategory cat = (LocalSearchCategory)category;
            LocalMediaSearchRequest newRequest = cat.getRequest();
            result = searchContent(context, newRequest, query);

        } else if (category instanceof UPnPSearchCategory) {
            Log.d(TAG, "Searching UPnP Search category");
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = true;
            mIsBrowsingOrbjetContent = false;

            final UPnPSearchCategory cat = (UPnPSearchCategory) category;
            final UPnPMediaSearchRequest newRequest = cat.getRequest();
            result = searchContent(context, newRequest, query);

        }

        // Null for a category of any other type, with the flags left unchanged.
        return result;
    }

    /**
     * Unlike getContent, this has no playlist or input mode branch, so those requests return null.
     * A UPnP search sets the remote flag, and a ServicesRequest sets the orbjet flag.
     */
    public IContentModel searchContent(final Context context, final IContentAction contentAction,
                                       final String searchQuery) throws ContentProviderException {
        Log.v(TAG, "search(final IContentAction contentAction, final IContentModel listToAppend)");

        IContentModel result = null;

        if (contentAction instanceof  LocalMediaSearchRequest) {
            mIsBrowsingLocalContent = true;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = false;

            result = mLocalProvider.searchContent(context, contentAction, searchQuery);

        } else if(contentAction instanceof  UPnPMediaSearchRequest) {
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = true;
            mIsBrowsingOrbjetContent = false;

            result = upnpProvider.searchContent(context, contentAction, searchQuery);

        } else if (contentAction instanceof  OrbjetContentRequest || contentAction instanceof ServicesRequest) {
            mIsBrowsingLocalContent = false;
            mIsBrowsingRemoteContent = false;
            mIsBrowsingOrbjetContent = true;

            result = mOrbjetProvider.searchContent(context, contentAction, searchQuery);
        }

        return result;
    }

    @Override
    public IContentModel getSpecialServices(final ServicesRequest servicesRequest) throws ContentProviderException {

        Log.v(TAG, "getSpecialServices()");
        // Goes straight to the orbjet provider and leaves the browsing flags unchanged.
        return mOrbjetProvider.getSpecialServices(servicesRequest);
    }

    @Override
    public void updateUserServices(final UserServicesUpdateRequest contentAction) throws ContentProviderException {

        Log.v(TAG, "updateUserServices(final UserServicesUpdateRequest contentAction)");
        // Also leaves the flags alone; exceptions from the provider propagate to the caller.
        mOrbjetProvider.updateUserServices(contentAction);

    }

    @Override
    public List<MediaItem> registerStream(final Object mediumIds[], final Object mediumTypes[], final int position) throws ContentProviderException {
        // Ignores its arguments and returns a new empty list on every call.
        return new ArrayList<MediaItem>();
    }

    @Override
    public boolean isBrowsingLocalContent() {
        return mIsBrowsingLocalContent;
    }

    @Override
    public void resetIsBrowsingRemoteContent(){
        // Each reset clears one flag only; the next getContent, searchCategory or searchContent
        // call that matches a branch rewrites all three.
        mIsBrowsingRemoteContent = false;
    }
    @Override
    public boolean isBrowsingRemoteContent(){
        return mIsBrowsingRemoteContent;
    }
    @Override
    public void resetIsBrowsingLocalContent(){
        mIsBrowsingLocalContent = false;
    }
    @Override
    public boolean isBrowsingOrbjetContent() {
        return mIsBrowsingOrbjetContent;
    }
    @Override
    public void resetIsBrowsingOrbjetContent() {
        mIsBrowsingOrbjetContent = false;
    }

}
