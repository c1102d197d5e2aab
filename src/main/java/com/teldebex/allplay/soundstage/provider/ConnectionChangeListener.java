package com.teldebex.allplay.soundstage.provider;

/**
 * Callback for network status changes and for a new or changed WiFi address.
 */
public interface ConnectionChangeListener {

    /**
     * @param status the new network status
     */
    void onNetworkChanged(String status);

    /**
     * Called when there is a MAC/IP address available, or when it has changed for the current WiFi
     *
     * @param macAddress the MAC address of the associated WiFi
     * @param ipAddress the IP address of the associated WiFi
     */
    void onNewMacOrIpAddress(final String macAddress, final String ipAddress);
}
