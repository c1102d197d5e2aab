package com.teldebex.allplay.soundstage.model;

/**
 * Menu category of the audio stored on the phone, starting with an empty request.
 */
public class LocalSearchCategory extends AbsSearchCategory<LocalMediaSearchRequest> {

    private static final long serialVersionUID = -4236181437513393526L;

    public LocalSearchCategory(String id, Category parent, String title, String imageUrl) {
        super(id, parent, title, imageUrl, new LocalMediaSearchRequest());
    }
}
