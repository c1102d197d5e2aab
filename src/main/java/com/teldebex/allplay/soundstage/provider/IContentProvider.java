package com.teldebex.allplay.soundstage.provider;

import android.content.Context;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesUpdateRequest;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.List;

/**
 * You would implements differents type of provider (i.e.: Content Source)
 * 
 * For each provider, you can get a ListContent object to fills (AVP, FAVP,
 * Search Results, etc).
 * 
 */
public interface IContentProvider {
    /**
     * Get a list of content based on the request and append the results to the
     * object to append to. Note that the object to append to can be null.
     * 
     * @param context
     *            - the activity context
     * @param searchRequest
     *            the IContentAction
     * @param modelToAppendTo
     *            the object to append the results to.
     * @return The IContentModel object
     * @throws {@link ContentProviderException}
     */
    IContentModel getContent(Context context,
            IContentAction searchRequest, IContentModel modelToAppendTo)
            throws ContentProviderException;

    /**
     * Search category
     * 
     * @param context
     *            - the application context
     * @param contentRequest
     *            the IContentModel
     * @param searchText
     *            - the search text
     * @return {@link IContentModel}
     * @throws {@link ContentProviderException}
     */
    IContentModel searchCategory(Context context,
            IContentModel contentRequest, String searchText)
            throws ContentProviderException;

    /**
     * Register a stream
     * 
     * @param allplayIds
     *            - an array of allplay Ids
     * @param parameters
     *            - an array of parameters for each allplay Id
     * @param position
     * @return list of {@link MediaItem}
     * @throws {@link ContentProviderException}
     */
    List<MediaItem> registerStream(Object[] allplayIds, Object[] parameters,
            int position) throws ContentProviderException;

    /**
     * Replaces the user's service list with the one described by the request; errors surface as
     * ContentProviderException.
     */
    void updateUserServices(UserServicesUpdateRequest servicesRequest)
            throws ContentProviderException;

    /**
     * Returns the user's special services for the request, or throws ContentProviderException.
     */
    IContentModel getSpecialServices(ServicesRequest contentAction)
            throws ContentProviderException;

    /**
     * The three isBrowsing flags report which kind of content is being browsed: Orbjet, local or
     * remote.
     */
    boolean isBrowsingOrbjetContent();

    boolean isBrowsingLocalContent();

    boolean isBrowsingRemoteContent();

    /**
     * Each reset method clears the matching isBrowsing flag; callers reset a flag once that
     * browsing ends.
     */
    void resetIsBrowsingOrbjetContent();

    void resetIsBrowsingLocalContent();

    void resetIsBrowsingRemoteContent();
}
