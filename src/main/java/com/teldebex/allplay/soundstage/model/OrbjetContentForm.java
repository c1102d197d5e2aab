package com.teldebex.allplay.soundstage.model;

/**
 * A form an Orbjet service answers with: a title, a prompt and the URL its answer is sent to.
 */
public class OrbjetContentForm implements IOrbjetContent {

    private final String mTitle;
    private final String mPrompt;
    private final String mUrl;

    public OrbjetContentForm(String title, String prompt, String url) {
        mTitle = title;
        mPrompt = prompt;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrompt() {
        return mPrompt;
    }

    public String getUrl() {
        return mUrl;
    }
}
