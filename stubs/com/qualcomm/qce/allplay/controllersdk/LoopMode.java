// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

/** Repeat mode of a zone's playlist: none, the current item, or the whole list. */
public enum LoopMode {
    NONE, ONE, ALL
}
