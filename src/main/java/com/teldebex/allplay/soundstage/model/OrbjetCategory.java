package com.teldebex.allplay.soundstage.model;

/**
 * An Orbjet service shown in the menu: it hangs under the menu node whose unique id is its parent
 * menu, after the sibling titled previousItemInList, and is searched through its search URL.
 */
public class OrbjetCategory extends Category {

    private static final long serialVersionUID = 5166436651573096262L;

    private String mParentMenu;
    private String mPreviousItemInList;
    private String mSearchUrl;

    public OrbjetCategory(String id, String title) {
        super(id, title, null);
    }

    public OrbjetCategory(OrbjetCategory category) {
        super(category.getId(), category.getTitle(), category.getImageUrl());
        mParentMenu = category.mParentMenu;
        mPreviousItemInList = category.mPreviousItemInList;
        mSearchUrl = category.mSearchUrl;
        getCategories().addAll(category.getCategories());
    }

    public String getParentMenu() {
        return mParentMenu;
    }

    public void setParentMenu(String parentMenu) {
        mParentMenu = parentMenu;
    }

    public String getPreviousItemInList() {
        return mPreviousItemInList;
    }

    public void setPreviousItemInList(String previousItemInList) {
        mPreviousItemInList = previousItemInList;
    }

    public String getSearchUrl() {
        return mSearchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        mSearchUrl = searchUrl;
    }
}
