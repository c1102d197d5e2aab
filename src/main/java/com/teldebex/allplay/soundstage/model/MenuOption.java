package com.teldebex.allplay.soundstage.model;

import java.io.Serializable;

/**
 * An option of an Orbjet item menu: a title and the URL of the request it runs.
 */
public class MenuOption implements Serializable {

    private static final long serialVersionUID = 6188520463213618532L;

    private final String mId;
    private final String mTitle;
    private final String mUrl;

    public MenuOption(String id, String title, String url) {
        mId = id;
        mTitle = title;
        mUrl = url;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
