package com.teldebex.allplay.soundstage.upnp;

import com.teldebex.allplay.soundstage.provider.IProvider;

/**
 * Provider of the content of the UPnP media servers on the network.
 */
public interface IUPnPProvider extends IProvider {
}
