/*
 * Search category that starts with its own new MediaSearchRequest; the fixed serialVersionUID lets
 * Java serialization match stored instances to this class.
 */
package com.teldebex.allplay.soundstage.model;

public class SearchCategory extends AbsSearchCategory<MediaSearchRequest> {
    private static final long serialVersionUID = 4174968183643555840L;
    public SearchCategory(String id, Category parent, String title, String imageUrl) {
        super(id, parent, title, imageUrl, new MediaSearchRequest());
    }
}
