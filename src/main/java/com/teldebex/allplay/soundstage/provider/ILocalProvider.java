package com.teldebex.allplay.soundstage.provider;

/**
 * Interface to browse and obtain local content info on the Android device.
 * 
 */
public interface ILocalProvider extends IProvider {
}
