package com.teldebex.allplay.soundstage.model;

/**
 * A category whose content comes from running its request. The request is the category's own
 * object, so changes made to it (paging) stay with the category.
 */
public class AbsSearchCategory<T extends AbsSearchRequest> extends Category {

    private static final long serialVersionUID = 1918407356216232577L;

    private final T mRequest;

    public AbsSearchCategory(String id, Category parent, String title, String imageUrl, T request) {
        super(id, parent, title, imageUrl);
        mRequest = request;
    }

    public T getRequest() {
        return mRequest;
    }
}
