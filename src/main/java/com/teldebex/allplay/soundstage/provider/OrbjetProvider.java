/*
 * Serves service listings for the Orbjet content source through one eagerly built shared instance.
 * getContent routes a UserServicesRequest to getUserServices and an AvailableServicesRequest to
 * getAvailableServices, and returns null for any other request. getUserAndAvailableServices wraps
 * one ServicesRequest into both request types, fetches the user's services and then the available
 * ones, and puts the user entries ahead of the available entries in a single Category. A
 * ContentModelFactory can be injected through setContentModelFactory and is held in instance state
 * shared by all callers of the singleton.
 */
package com.teldebex.allplay.soundstage.provider;

import android.content.Context;
import android.util.Log;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.AvailableServicesRequest;
import com.teldebex.allplay.soundstage.model.Category;
import com.teldebex.allplay.soundstage.model.ContentListItem;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.OrbjetCategory;
import com.teldebex.allplay.soundstage.model.OrbjetContentRequest;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesUpdateRequest;
import com.teldebex.allplay.soundstage.xmlparser.OrbjetCategoryParser;

import java.util.ArrayList;
import java.util.List;

public class OrbjetProvider implements IOrbjetProvider {
    private static final String TAG = "OrbjetProvider";

    /**
     * Held by the singleton, so a value set by one caller is seen by every caller of getInstance.
     */
    private ContentModelFactory contentModelFactory;

    /**
     * Built when the class initialises, so getInstance needs no locking and every call returns
     * this same object.
     */
    private static OrbjetProvider instance = new OrbjetProvider();

    /**
     * Private so that the static field holds the only instance.
     */
    private OrbjetProvider() {
    }

    public void setContentModelFactory(
            final ContentModelFactory contentModelFactory) {
        Log.v(TAG,
                "setContentModelFactory(final ContentModelFactory contentModelFactory)");
        this.contentModelFactory = contentModelFactory;
    }

    public static OrbjetProvider getInstance() {
        Log.v(TAG, "getInstance()");
        return instance;
    }

    @Override
    public IContentModel getSpecialServices(ServicesRequest contentAction)
            throws ContentProviderException {
        Log.v(TAG,
                "getSpecialServices(SpecialServicesRequest contentAction)");
        return null;
    }

    @Override
    public IContentModel getUserAndAvailableServices(
            ServicesRequest contentAction) throws ContentProviderException {
        Category availableList = null;
        Category specialList = null;
        // Starts as an empty list so the merge below still works when no user services come back;
        // when a user Category exists, this is replaced by that Category's own list, which is then
        // extended in place.
        List<ContentListItem> specialAvailableListItem = new ArrayList<ContentListItem>();

        UserServicesRequest userServicesRequest = new UserServicesRequest(
                contentAction);
        // Cast without a check, so a model that is not a Category throws ClassCastException here;
        // null passes through.
        specialList = (Category) getUserServices(userServicesRequest);
        if (specialList != null) {
            specialAvailableListItem = specialList.getCategories();
        }

        AvailableServicesRequest availableServicesRequest = new AvailableServicesRequest(
                contentAction);
        availableList = (Category) getAvailableServices(availableServicesRequest);
        // Without an available Category the user entries are dropped and null is returned: two
        // user and three available entries give one Category of five with the user entries first,
        // but two user entries and no available Category give null.
        if (availableList != null) {
            specialAvailableListItem.addAll(availableList.getCategories());
            // The available Category itself becomes the result, with its categories replaced by
            // the combined list.
            availableList.setCategories(specialAvailableListItem);
        }

        return availableList;
    }

    @Override
    public IContentModel getUserServices(
            final UserServicesRequest contentAction)
            throws ContentProviderException {
        Log.v(TAG,
                "getUserServices(UserServicesRequest contentAction)");
        return null;
    }

    @Override
    public String getUserServicesIds(final String type) throws Exception {
        Log.v(TAG,
                "getUserServicesIds(final String type)");
        return null;
    }

    @Override
    public IContentModel getAvailableServices(
            final AvailableServicesRequest contentAction)
            throws ContentProviderException {
        Log.v(TAG,
                "getAvailableServices(AvailableServicesRequest contentAction)");
        return null;
    }

    @Override
    public void updateUserServices(
            final UserServicesUpdateRequest servicesRequest)
            throws ContentProviderException {
        Log.v(TAG,
                "updateUserServices(UserServicesUpdateRequest contentAction)");
    }

    /**
     * Uses a new OrbjetCategoryParser on each call, so no parser state carries over between calls.
     */
    private OrbjetCategory parseXmlOrbjet(final String xmlString) {
        Log.v(TAG,
                "parseXmlOrbjet(String xmlString)");
        return new OrbjetCategoryParser().parse(xmlString);
    }

    @Override
    public IContentModel getContent(Context context,
            final IContentAction contentAction,
            final IContentModel listToAppend) throws ContentProviderException {
        Log.v(TAG,
                "getContent(final IContentAction contentAction)");

        // Dispatch is by runtime type; context and listToAppend are not used, so results are never
        // appended to an existing model.
        if (contentAction instanceof UserServicesRequest) {
            return getUserServices((UserServicesRequest) contentAction);
        } else if (contentAction instanceof AvailableServicesRequest) {
            return getAvailableServices((AvailableServicesRequest) contentAction);
        }
        // Any other request type, including null, yields null rather than an exception, unlike the
        // playlist and input mode providers.
        return null;
    }

    @Override
    public IContentModel searchContent(Context context,
            final IContentAction contentAction, final String searchQuery)
            throws ContentProviderException {
        Log.v(TAG,
                "searchContent(final IContentAction contentAction, final String searchQuery)");

        return null;

    }

    private OrbjetContentRequest getOrbjetSearchRequest(
            final OrbjetContentRequest request, final String searchText) {

        Log.v(TAG,
                "getOrbjetSearchRequest(final OrbjetContentRequest request, final String searchText)");
        // Copy the request
        OrbjetContentRequest descriptor = OrbjetContentRequest
                .newInstance(request);

        // Add the search text parameter to the request url
        descriptor.setUrl(descriptor.getUrl() + "?q=" + searchText);

        return descriptor;
    }

	/**
	 * Does nothing when called.
	 */
	@Override
	public void addToUserServicesAndRedirect(String orbitId) {
	}


}
