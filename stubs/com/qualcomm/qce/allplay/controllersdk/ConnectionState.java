// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

public enum ConnectionState {
    CONNECTED, DISCONNECTED
}
