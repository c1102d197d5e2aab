package com.teldebex.allplay.soundstage.model;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A request that a provider runs to obtain content. Requests travel in Intents and Bundles, and
 * the menu categories that carry them are Serializable.
 */
public interface IContentAction extends Parcelable, Serializable {
}
