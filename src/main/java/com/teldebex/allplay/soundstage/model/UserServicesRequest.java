/*
 * ServicesRequest subtype for user services; each constructor forwards to the matching
 * ServicesRequest constructor, and the type-only form passes a null category.
 */
package com.teldebex.allplay.soundstage.model;

public class UserServicesRequest extends ServicesRequest {

    private static final long serialVersionUID = 4169294713049513696L;


    public UserServicesRequest(final String type) {
        super(null, type);
    }

    public UserServicesRequest(final OrbjetServicesCategory category, final String type) {
        super(category, type);
    }

    public UserServicesRequest(final ServicesRequest orbjetRequest) {
        super(orbjetRequest);
    }



}
