/*
 * Category for settings that keeps id, title and image URL; the parent argument is not passed to
 * Category.
 */
package com.teldebex.allplay.soundstage.model;

public class SettingsCategory extends Category {

    private static final long serialVersionUID = -7596180255731502775L;

    public SettingsCategory(final String id, final Category parent, final String title, final String imageUrl) {
        super(id, title, imageUrl);
    }

}
