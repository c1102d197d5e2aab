package com.teldebex.allplay.soundstage.model;

import java.util.HashMap;

/**
 * A playable entry, held as named text fields (the names below, or the names a server uses such
 * as "mediaType" or "tags").
 */
public class Item implements ContentListItem {

    private static final long serialVersionUID = 8563214807769937117L;

    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_ARTIST = "artist";
    public static final String FIELD_ALBUM = "album";
    /** Length in milliseconds. */
    public static final String FIELD_DURATION = "duration";
    /** Where a speaker can fetch the media. */
    public static final String FIELD_URL = "url";
    public static final String FIELD_MIME_TYPE = "mimeType";
    public static final String FIELD_THUMBNAIL_URL = "thumbnailUrl";

    private final HashMap<String, String> mFields = new HashMap<String, String>();

    public void setField(String name, String value) {
        mFields.put(name, value);
    }

    public String getField(String name) {
        return mFields.get(name);
    }

    @Override
    public String getTitle() {
        return mFields.get(FIELD_TITLE);
    }
}
