package com.teldebex.allplay.soundstage.provider;

import android.content.Context;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.IContentAction;
import com.teldebex.allplay.soundstage.model.IContentModel;

/**
 * Interface for each provider.
 * 
 */
public interface IProvider {
    /**
     * Get a list of content based on the request and append the results to the
     * object to append to. Note that the object to append to can be null.
     * 
     * @param context
     *            - the application context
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
     * Search a list of content based on the request.
     * 
     * @param context
     *            - the application context
     * @param contentRequest
     *            the IContentAction
     * @param searchQuery
     *            - the search text
     * @return {@link IContentModel}
     * @throws {@link ContentProviderException}
     */
    IContentModel searchContent(Context context,
            IContentAction contentRequest, String searchQuery)
            throws ContentProviderException;
}
