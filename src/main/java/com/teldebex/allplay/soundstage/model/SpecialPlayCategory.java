/*
 * Category for special play that keeps id, title and image URL; the parent argument is not passed
 * to Category.
 */
package com.teldebex.allplay.soundstage.model;

public class SpecialPlayCategory extends Category {

    private static final long serialVersionUID = -825139409906308018L;

    public SpecialPlayCategory(final String id, final Category parent, final String title, final String imageUrl) {
        super(id, title, imageUrl);
    }

}
