package com.teldebex.allplay.soundstage.provider;

import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.AvailableServicesRequest;
import com.teldebex.allplay.soundstage.model.IContentModel;
import com.teldebex.allplay.soundstage.model.ServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesRequest;
import com.teldebex.allplay.soundstage.model.UserServicesUpdateRequest;

/**
 * Provider for the user's Orbjet services: listing user and available services, updating the
 * user's list and searching the Orbjet catalogue.
 */
public interface IOrbjetProvider extends IProvider {
    /**
     * Get the user's services together with the available services.
     * 
     * @param contentAction
     *            services request
     * @return combined list of user and available services
     * @throws {@link ContentProviderException}
     */
    IContentModel getUserAndAvailableServices(ServicesRequest contentAction)
            throws ContentProviderException;

    /**
     * @param contentAction
     *            available user services request
     * @return list of user services
     * @throws {@link ContentProviderException}
     */
    IContentModel getUserServices(UserServicesRequest contentAction)
            throws ContentProviderException;

    /**
     * Returns the comma separated Ids of services from user services list.
     * 
     * @param type
     * @return comma separated user services ids
     * @throws Exception
     */
    String getUserServicesIds(String type) throws Exception;

    /**
     * @param contentAction
     *            available services request
     * @return list of services that can be added to user
     * @throws {@link ContentProviderException}
     */
    IContentModel getAvailableServices(AvailableServicesRequest contentAction)
            throws ContentProviderException;

    /**
     * @param contentAction
     *            user services update request
     * @throws {@link ContentProviderException}
     */
    void updateUserServices(UserServicesUpdateRequest contentAction)
            throws ContentProviderException;

    /**
     * @param contentAction
     *            special services request
     * @return list of user special services
     * @throws {@link ContentProviderException}
     */
    IContentModel getSpecialServices(ServicesRequest contentAction)
            throws ContentProviderException;

    /**
     * Add a service to the user's services and redirect to it.
     * 
     * @param orbitId
     */
    void addToUserServicesAndRedirect(String orbitId);
}
