package com.teldebex.allplay.soundstage.model;

import java.io.Serializable;

/**
 * The outcome of editing the user's Orbjet services, handed to the browse host.
 */
public class EditServicesRequest implements Serializable {

    private static final long serialVersionUID = 2735263712337916426L;
}
