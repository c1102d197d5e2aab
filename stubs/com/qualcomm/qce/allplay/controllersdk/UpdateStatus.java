// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

/**
 * Firmware update state of a device: NONE (no update running), UPDATING, and the ends of an update:
 * SUCCESSFUL, FAILED, LOW_BATTERY (refused: the speaker's battery is too low).
 */
public enum UpdateStatus {
    NONE, UPDATING, SUCCESSFUL, FAILED, LOW_BATTERY
}
