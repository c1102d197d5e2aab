package com.teldebex.allplay.soundstage.upnp;

import com.teldebex.allplay.soundstage.model.AbsSearchCategory;
import com.teldebex.allplay.soundstage.model.Category;

/**
 * The media servers (menu category, empty request) or one server (request naming it): opening it
 * lists the servers, or the server's root folder; searching it searches all servers, or that one.
 */
public class UPnPSearchCategory extends AbsSearchCategory<UPnPMediaSearchRequest> {

    private static final long serialVersionUID = 2969616356427305005L;

    public UPnPSearchCategory(String id, Category parent, String title, String imageUrl) {
        this(id, parent, title, imageUrl, new UPnPMediaSearchRequest());
    }

    public UPnPSearchCategory(String id, Category parent, String title, String imageUrl,
            UPnPMediaSearchRequest request) {
        super(id, parent, title, imageUrl, request);
    }
}
