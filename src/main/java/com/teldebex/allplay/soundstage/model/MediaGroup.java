package com.teldebex.allplay.soundstage.model;

import android.net.Uri;

import java.util.List;

/**
 * A group of content sharing one value of a field (an artist, an album, a playlist, a folder). It
 * is a search category: opening it runs its request, or lists its sub-groups when it has some.
 */
public class MediaGroup extends AbsSearchCategory<AbsSearchRequest> {

    private static final long serialVersionUID = -6400011599567787766L;

    private final String mField;
    private final String mValue;
    private final int mCount;

    public MediaGroup(String field, String value, String title, int count, AbsSearchRequest request) {
        super(value, null, title, null, request);
        mField = field;
        mValue = value;
        mCount = count;
    }

    public String getField() {
        return mField;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Number of entries in the group, 0 when unknown.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Sets this group's request: its q is the given q (the parent's) narrowed by field=value,
     * e.g. "artist=Nina%20Simone" then "artist=Nina%20Simone&album=Pastel%20Blues", and its sort
     * field is sortBy.
     */
    public void buildCategory(MediaGroup parent, String sortBy, String q) {
        String filter = Uri.encode(mField) + "=" + Uri.encode(mValue == null ? "" : mValue);
        getRequest().setQ((q == null || q.length() == 0) ? filter : q + "&" + filter);
        getRequest().setSortBy(sortBy);
    }

    public void setSubGroups(List<ContentListItem> subGroups) {
        setCategories(subGroups);
    }
}
