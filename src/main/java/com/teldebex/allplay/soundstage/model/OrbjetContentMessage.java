package com.teldebex.allplay.soundstage.model;

/**
 * A message an Orbjet service answers with: a title and a text.
 */
public class OrbjetContentMessage implements IOrbjetContent {

    private final String mTitle;
    private final String mText;

    public OrbjetContentMessage(String title, String text) {
        mTitle = title;
        mText = text;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }
}
