package com.teldebex.allplay.soundstage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the browse menu. Its unique id is its parent's unique id, a slash and its own id
 * (e.g. "/music/artists" under "/music"); without a parent it is the id itself.
 */
public class Category implements ContentListItem {

    private static final long serialVersionUID = -2459317946227427361L;

    private final String mId;
    private final String mUniqueId;
    private final String mTitle;
    private final String mImageUrl;
    private List<ContentListItem> mCategories = new ArrayList<ContentListItem>();

    public Category(String id, String title, String imageUrl) {
        this(id, null, title, imageUrl);
    }

    public Category(String id, Category parent, String title, String imageUrl) {
        mId = id;
        mUniqueId = (parent == null) ? id : parent.getUniqueId() + "/" + id;
        mTitle = title;
        mImageUrl = imageUrl;
    }

    public String getId() {
        return mId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * The live child list: changes to it change this category.
     */
    public List<ContentListItem> getCategories() {
        return mCategories;
    }

    public void setCategories(List<ContentListItem> categories) {
        mCategories = (categories == null) ? new ArrayList<ContentListItem>() : categories;
    }

    public boolean hasCategories() {
        return !mCategories.isEmpty();
    }
}
