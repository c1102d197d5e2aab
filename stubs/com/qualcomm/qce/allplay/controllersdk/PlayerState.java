// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

/** What a zone is doing. BUFFERING while a speaker fetches the item it was asked to play. */
public enum PlayerState {
    PLAYING, PAUSED, STOPPED, BUFFERING, TRANSITIONING
}
