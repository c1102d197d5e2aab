package com.teldebex.allplay.soundstage.model;

/**
 * Content answered by an Orbjet service (a message, a form).
 */
public interface IOrbjetContent extends IContentModel {

    /**
     * Which play entries an item's menu offers: all three, play now only, or none.
     */
    enum OrbjetMenuType {
        kOrbjetMenuTypeDefault,
        kOrbjetMenuTypePlayNow,
        kOrbjetMenuTypeEmpty
    }
}
