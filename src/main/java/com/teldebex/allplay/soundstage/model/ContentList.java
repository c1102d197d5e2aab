package com.teldebex.allplay.soundstage.model;

/**
 * A provider's answer: one data list of groups and items.
 */
public class ContentList implements IContentModel {

    private final DataList mDataList = new DataList();

    public DataList getDataList() {
        return mDataList;
    }
}
