package com.teldebex.allplay.soundstage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups (which open further lists) and items of one list, each in the order they were added.
 */
public class DataList {

    private final List<MediaGroup> mGroups = new ArrayList<MediaGroup>();
    private final List<ContentListItem> mItems = new ArrayList<ContentListItem>();

    public List<MediaGroup> getGroups() {
        return mGroups;
    }

    public List<ContentListItem> getItems() {
        return mItems;
    }

    public void addGroup(MediaGroup group) {
        mGroups.add(group);
    }

    public void addItem(ContentListItem item) {
        mItems.add(item);
    }
}
