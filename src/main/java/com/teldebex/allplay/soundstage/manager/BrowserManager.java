package com.teldebex.allplay.soundstage.manager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.teldebex.allplay.soundstage.R;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.AbsSearchCategory;
import com.teldebex.allplay.soundstage.model.AbsSearchRequest;
import com.teldebex.allplay.soundstage.model.Category;
import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.LocalMediaSearchRequest;
import com.teldebex.allplay.soundstage.model.LocalSearchCategory;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.provider.IContentProvider;
import com.teldebex.allplay.soundstage.provider.OrbjetProvider;
import com.teldebex.allplay.soundstage.xmlparser.CategoriesParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Allows to launch a search and to activate it.
 *  Provides also cancel action of the current search
 *
 */
public class BrowserManager {

    private static final String TAG = "BrowserManager";
    private Context mContext = null;

    /**
     * Key of the data item extra.
     */
    public static final String EXTRA_DATA_ITEM = "dataitem.extra";

    /**
     * Menu related fields.
     */
    public Category menu;
    private boolean mHasToBeRefreshed = false;
    private boolean mMenuSwitch = false;
    private boolean mIsHome = false;

    /**
     * Internal field allowing to cancel a search.
     */
    private boolean mSearchCanceled;

    /**
     * The instance of the singleton
     */
    private static BrowserManager sInstance = null;

    /**
     * The content provider launching server search.
     */
    private IContentProvider mContentProvider;
    private OrbjetProvider mOrbjetProvider;

    /**
     * Private constructor.
     */
    private BrowserManager() {
        // empty constructor for singleton
    }

    /**
     * Gets the singleton instance. Creates it if necessary;
     *
     * @return The singleton instance of this manager
     */
    public static BrowserManager getInstance() {
        // Creation and return both happen under the class lock, so concurrent first calls still
        // share one instance.
        synchronized (BrowserManager.class) {
            if (sInstance == null) {
                sInstance = new BrowserManager();
            }
            return sInstance;
        }
    }

    /**
     * Sets the content provider used by this manager.
     *
     * @param cp The provider used to search.
     */
    public void setContentProvider(IContentProvider cp) {
        mContentProvider = cp;
    }

    /**
     * Cancel a pending search.
     */
    public void cancelSearch() {
        mSearchCanceled = true;
    }

    /**
     * Sets whether the menu needs to be refreshed
     *
     * @param needRefresh true if the menu needs to be refreshed
     */
    public void setToRefresh(boolean needRefresh) {
        mHasToBeRefreshed = needRefresh;
    }

    /**
     * Indicates if menu needs to be refreshed
     *
     * @return mHasToBeRefreshed Boolean: if true needs to be refreshed
     */
    public boolean needRefresh() {
        return mHasToBeRefreshed;
    }

    /**
     * Sets whether the menu has to be switched
     *
     * @param menuSwitch true if the menu has to be switched
     */
    public void setMenuSwitch(boolean menuSwitch) {
        mMenuSwitch = menuSwitch;
    }

    /**
     * Indicates if menu mMenuSwitch has been selected
     *
     * @return mMenuSwitch Boolean: if true menu switch has been selected
     */
    public boolean needMenuSwitch() {
        return mMenuSwitch;
    }

    /**
     * Indicates if Home menu has been selected
     *
     * @param isHome true if Home is selected
     */
    public void setIsHome(boolean isHome) {
        mIsHome = isHome;
    }

    /**
     * Launches a content search through the content provider.
     *
     * @param contentAction The content action to execute for search either local o remote.
     * @return The results of the search.
     * @throws ContentProviderException Errors of Content provider layer.
     */
    public IContentModel getContent(Context context, final IContentAction contentAction) throws ContentProviderException {
        Log.v(TAG, "search(final IContentAction contentAction)");
        return getContent(context, contentAction, null);
    }

    /**
     * Launches a content search through the content provider.
     * To Append given list with result of contentAction as a new sub list
     *
     * @param contentAction The content action to execute
     * @param listToAppend  The list to append the results to, or null
     * @return The results of the search.
     * @throws ContentProviderException Errors of Content provider layer.
     */
    public IContentModel getContent(Context context, final IContentAction contentAction, final IContentModel listToAppend)
            throws ContentProviderException {
        Log.v(TAG, "search(final IContentAction contentAction, final IContentModel listToAppend)");
        return mContentProvider.getContent(context, contentAction, listToAppend);
    }

    /**
     * Launches a category search. Returns null if the search was canceled meanwhile.
     *
     * @param category      The model category to search.
     * @param searchedField searched properties.
     * @return The results of the search.
     * @throws ContentProviderException Errors of Content provider layer.
     */
    public IContentModel searchCategory(Context context, final IContentModel category, final String searchedField) throws ContentProviderException {
        Log.v(TAG, "searchCategory(final IContentModel category)");
        // The flag is cleared before the provider call, so a cancelSearch made during the call
        // discards this result, while one made before it has no effect.
        mSearchCanceled = false;
        IContentModel results = mContentProvider.searchCategory(context, category, searchedField);
        // A cancelled search reports null even when the provider returned data.
        if (mSearchCanceled) {
            results = null;
        }
        return results;
    }

    /**
     * Set the context to use.
     *
     * @param context the context
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Loads the menu categories from the raw categories resource
     *
     */
    public void findCategories() throws Resources.NotFoundException,
            ParserConfigurationException, SAXException, IOException {
        Log.v(TAG, "findCategories()");
        // Get the source path .xml through Resources
        CategoriesParser saxParser = new CategoriesParser();
        menu = saxParser.parse(mContext.getResources().openRawResource(
                R.raw.categories));
    }

    /**
     * Wrapper of findCategories method for internal use
     *
     */
    public void getCategories() {
        Log.v(TAG, "getCategories()");
        try {
            this.findCategories();
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "findCategories() NotFoundException " + e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "findCategories() ParserConfigurationException " + e);
        } catch (SAXException e) {
            Log.e(TAG, "findCategories() SAXException " + e);
        } catch (IOException e) {
            Log.e(TAG, "findCategories() IOException " + e);
        }
    }

    /**
     * Appends result list of special services to existing menu categories.
     * Retries up to 7 times, waiting 2 seconds between attempts; an interrupt ends the retries and
     * keeps the thread's interrupt flag.
     *
     * @return true if the special services were retrieved
     */
    public boolean getSpecialServices() {
        ServicesRequest request = new ServicesRequest("audio,video,photo");
        IContentModel orbjetCategory = null;
        // Each attempt that yields null or throws costs one try plus a 2 second sleep, so total
        // failure takes about 7 × 2 = 14 seconds.
        int tries = 7;
        while (tries > 0) {
            try {
                orbjetCategory = mContentProvider.getSpecialServices(request);
            } catch (ContentProviderException e) {
                Log.e(TAG, "Couldnt retrived special services", e);
                orbjetCategory = null;
            }
            if (orbjetCategory == null) {
                tries--;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            // The merge runs once, on the first non-null result, and the loop ends.
            mergeMenuAndOrbjets(orbjetCategory);
            break;
        }
        return orbjetCategory != null;
    }

    /**
     * Remove Tv and Webcam menu from menu when not available.
     */
    public void mergeTvAndWebcam(boolean hasTv, boolean hasWebcam) {
        if (!hasTv) {
            // Removal searches from the root menu; if menu is still null, nothing is removed and
            // no error is raised.
            this.removeCategoryWithId("/video/tvTuners", menu);
        }
        if (!hasWebcam) {
            this.removeCategoryWithId("/video/webcams", menu);
        }
    }

    /**
     * Appends result list of special services to existing menu categories
     *
     * @param orbjets the special services category
     */
    private void mergeMenuAndOrbjets(IContentModel orbjets) {
        Log.v(TAG, "mergeMenuAndOrbjets(final List<OrbjetCategory> orbjets)");
        // Only a Category carries sub-items; any other model type, or null, leaves the menu
        // unchanged.
        if ((orbjets != null) && ((orbjets instanceof Category))) {
            List<ContentListItem> categoryList = ((Category) orbjets).getCategories();
            // Looked up once before the loop, so items whose parent menu id is unknown all fall
            // back to the same "/others" category.
            Category othersCategory = getCategoryWithId("/others");
            Iterator<ContentListItem> it = categoryList.iterator();
            while (it.hasNext()) {
                ContentListItem contentListItem = it.next();
                if ((contentListItem instanceof OrbjetCategory)) {
                    OrbjetCategory orbjetCategory = (OrbjetCategory) contentListItem;
                    Category category = getCategoryWithId(orbjetCategory.getParentMenu());
                    if (category == null) {
                        category = othersCategory;
                    }
                    // When neither the parent nor "/others" exists, the item is dropped.
                    if (category != null) {
                        List<ContentListItem> items = category.getCategories();
                        // A parent without a child list gets an empty one so the insertion below
                        // has a list to use.
                        if (items == null) {
                            category.setCategories(new ArrayList<ContentListItem>());
                            items = category.getCategories();
                        }
                        // Skip already present entries; otherwise insert after the named previous item, or append
                        boolean add = true;
                        Iterator<ContentListItem> it2 = items.iterator();
                        int iInsertAt = 0;
                        boolean bFoundPreviousItem = false;
                        while (it2.hasNext()) {
                            ContentListItem currentItem = it2.next();
                            // Any item already in the list with the same id stops the scan, so
                            // merging the same services twice adds no duplicates.
                            if (((currentItem instanceof OrbjetCategory)) &&
                                    (orbjetCategory.getId().equals(((OrbjetCategory) currentItem).getId()))) {
                                add = false;
                                break;
                            } else if (!bFoundPreviousItem && (orbjetCategory.getPreviousItemInList() != null) &&
                                    (!orbjetCategory.getPreviousItemInList().equals(currentItem.getTitle()))) {
                                iInsertAt++;
                            } else if (orbjetCategory.getPreviousItemInList() != null) {
                                bFoundPreviousItem = true;
                                continue;
                            }
                        }
                        if (add) {
                            if (bFoundPreviousItem) {
                                // Example: with previous item "B" in [A, B, C], the counter stops
                                // at 1 and the new item goes to index 2, just after B.
                                category.getCategories().add(iInsertAt + 1, orbjetCategory);
                            } else {
                                category.getCategories().add(orbjetCategory);
                            }
                        }
                    }
                }
            }
            // "/others" is dropped from the top-level menu if nothing ended up in it; this assumes
            // it is a direct child of the root.
            if ((othersCategory != null) && (!othersCategory.hasCategories())) {
                this.menu.getCategories().remove(othersCategory);
            }
        }
    }

    /**
     * Removes category with given uniqueId. inCategory must be parent category of item to be removed.
     *
     * @param uniqueId   id of the category to remove
     * @param inCategory category to search in
     * @return true if the category was removed
     */
    private boolean removeCategoryWithId(String uniqueId, Category inCategory) {
        if ((inCategory != null) && (uniqueId != null)) {
            List<ContentListItem> subCategories = inCategory.getCategories();
            if (subCategories != null) {
                for (int i = 0; i < subCategories.size(); i++) {
                    // Every child is cast to Category, so a list that holds any other item type
                    // throws ClassCastException here.
                    Category subCategory = (Category) subCategories.get(i);
                    String subCategoryId = subCategory.getUniqueId();
                    if (uniqueId.equals(subCategoryId)) {
                        subCategories.remove(subCategory);
                        return true;
                    }
                    // The id is matched as a prefix and only the first matching child is searched;
                    // if the target is not under it, siblings are never tried.
                    if (uniqueId.startsWith(subCategoryId)) {
                        return removeCategoryWithId(uniqueId, subCategory);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets the category (if exists) having given uniqueId from the menu
     *
     * @param uniqueId id of the category to find
     * @return the category, or null if not found
     */
    private Category getCategoryWithId(String uniqueId) {
        Log.v(TAG, "getCategoryWithId(String uniqueId)");
        return searchCategoryWithId(uniqueId, this.menu);
    }

    /**
     * Gets the category (if exists) having given uniqueId from passed category
     *
     * @param uniqueId   id of the category to find
     * @param inCategory category to search in
     * @return Category that is expected, or null if not found
     */
    private Category searchCategoryWithId(String uniqueId, Category inCategory) {
        Log.v(TAG, "searchCategoryWithId(String uniqueId, Category inCategory)");
        if ((inCategory != null) && (uniqueId != null)) {
            String categoryId = inCategory.getUniqueId();
            // A category with exactly the wanted id is itself the result.
            if (!uniqueId.equals(categoryId)) {
                // Children are searched only when this category's id is a prefix of the wanted id,
                // e.g. "/video" for "/video/webcams".
                if (uniqueId.startsWith(categoryId)) {
                    List<ContentListItem> subCategories = inCategory.getCategories();
                    if (subCategories != null) {
                        for (int i = 0; i < subCategories.size(); i++) {
                            Category foundCategory = searchCategoryWithId(uniqueId, (Category) subCategories.get(i));
                            if (foundCategory != null) {
                                inCategory = foundCategory;
                                return inCategory;
                            }
                        }
                    }
                }
                // Null here means not found, both when no child matched and when the prefix did
                // not match.
                inCategory = null;
            }
        } else {
            // A null id or a null category gives null.
            inCategory = null;
        }
        return inCategory;
    }

    /**
     * Get the content results from a content model or an Item list or do a search
     *
     * @param contentModel
     * @param contentAction
     * @return The IContentModel result list expected
     * @throws ContentProviderException
     */
    public IContentModel getContentResultFromModel(Context context, IContentModel contentModel, IContentAction contentAction)
            throws ContentProviderException {
        Log.v(TAG, "getContentResultFromModel(IContentModel contentModel)");
        IContentModel results = null;

        // If categories list is empty then launch search
        if (contentAction != null) {
            results = getContent(context, contentAction);
        }
        // else if category list is not empty then category has already been loaded
        else if (contentModel instanceof Category) {
            results = contentModel;
        }
        // else exception must be thrown
        else {
            // A null action together with a model that is not a Category is treated as a bad
            // request.
            throw new ContentProviderException("Bad IContentModel request");
        }
        return results;
    }

    /**
     * Get the content request from a content model
     *
     * @param contentModel    the model to build the request for
     * @param userServicesIds the user services ids
     * @param start           start index of the request
     * @return The IContentAction request, or null if none is needed
     * @throws ContentProviderException
     */
    public IContentAction buildRequest(IContentModel contentModel, String userServicesIds, int start)
            throws ContentProviderException {
        Log.v(TAG, "buildRequest(final IContentModel contentModel, final String userServicesIds)");
        IContentAction action = null;

        if (contentModel != null) {
            // If categories list is empty then build search request
            if ((contentModel instanceof AbsSearchCategory) &&
                    (!((AbsSearchCategory) contentModel).hasCategories())) {
                AbsSearchRequest request = ((AbsSearchCategory) contentModel).getRequest();
                request.setStart(start);
                action = request;
            }
            // else if category is local search category
            else if ((contentModel instanceof LocalSearchCategory) &&
                    (!((LocalSearchCategory) contentModel).hasCategories())) {
                LocalMediaSearchRequest request = ((LocalSearchCategory) contentModel).getRequest();
                request.setStart(start);
                action = request;
            }
            // else if category contains items i.e. child is item and not category it has already been
            // loaded from previous request then nothing to do
            else if ((contentModel instanceof Item)) {
            }
        }
        return action;
    }

    public boolean isBrowsingLocalContent() {
        return this.mContentProvider.isBrowsingLocalContent();
    }

    public void resetIsBrowsingLocalContent() {
        this.mContentProvider.resetIsBrowsingLocalContent();
    }

    public boolean isBrowsingRemoteContent() {
        return this.mContentProvider.isBrowsingRemoteContent();
    }

    public void resetIsBrowsingRemoteContent() {
        this.mContentProvider.resetIsBrowsingRemoteContent();
    }

    public boolean isBrowsingOrbjetContent() {
        return this.mContentProvider.isBrowsingOrbjetContent();
    }

    public void resetIsBrowsingOrbjetContent() {
        this.mContentProvider.resetIsBrowsingOrbjetContent();
    }

    public boolean isHome() {
        return mIsHome;
    }
}
