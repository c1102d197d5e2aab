package com.teldebex.allplay.soundstage.upnp.skifta;

/**
 * A failure to reach the network or a media server.
 */
public class SkiftaNetworkServiceException extends Exception {

    private static final long serialVersionUID = -4611306004431209453L;

    public SkiftaNetworkServiceException(String message) {
        super(message);
    }

    public SkiftaNetworkServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
