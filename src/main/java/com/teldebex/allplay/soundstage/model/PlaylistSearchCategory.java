/*
 * Search category whose request is a fresh, empty PlaylistSearchRequest created for each instance.
 */
package com.teldebex.allplay.soundstage.model;

public class PlaylistSearchCategory extends AbsSearchCategory<PlaylistSearchRequest> {
    public PlaylistSearchCategory(String id, Category parent, String title, String imageUrl) {
        super(id, parent, title, imageUrl, new PlaylistSearchRequest());
    }
}
