package com.teldebex.allplay.soundstage.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The menu of an Orbjet item: which play entries it offers and its options.
 */
public class OrbjetMenu implements Serializable {

    private static final long serialVersionUID = -3384302331934347848L;

    private final IOrbjetContent.OrbjetMenuType mType;
    private final ArrayList<MenuOption> mOptions;

    public OrbjetMenu(IOrbjetContent.OrbjetMenuType type, ArrayList<MenuOption> options) {
        mType = type;
        mOptions = options;
    }

    public IOrbjetContent.OrbjetMenuType getType() {
        return mType;
    }

    /**
     * The options, or null when there are none.
     */
    public ArrayList<MenuOption> getOptions() {
        return mOptions;
    }
}
