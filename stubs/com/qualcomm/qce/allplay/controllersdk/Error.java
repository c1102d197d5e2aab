// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

/**
 * Why a speaker refused or failed something. REQUEST: the request does not fit the speaker's state
 * (nothing to play, wrong password, unknown input...); NETWORK: the speaker is not reachable;
 * UNINTERRUPTIBLE: the zone plays something that may not be interrupted; PLAYBACK: an item could
 * not be fetched or played.
 */
public enum Error {
    REQUEST(1), NETWORK(2), UNINTERRUPTIBLE(3), PLAYBACK(4);

    public final int errorValue;

    Error(int errorValue) {
        this.errorValue = errorValue;
    }
}
