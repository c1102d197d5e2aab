// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

/** A Wi-Fi network that a speaker awaiting Wi-Fi setup sees. */
public class ScanInfo {
    /** UNKNOWN: a security a speaker cannot join with a password. */
    public enum AuthType {
        OPEN, WEP, WPA, WPA2, UNKNOWN
    }

    public final String SSID;
    public final AuthType authType;

    public ScanInfo(String ssid, AuthType authType) {
        SSID = ssid;
        this.authType = authType;
    }
}
