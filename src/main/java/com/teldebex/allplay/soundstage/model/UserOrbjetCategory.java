/*
 * OrbjetCategory subtype for user categories, built either from an id and title or from an
 * existing OrbjetCategory through the parent's constructors.
 */
package com.teldebex.allplay.soundstage.model;

public class UserOrbjetCategory extends OrbjetCategory {

    private static final long serialVersionUID = 3998007084291697173L;

    public UserOrbjetCategory(final String id, final String title) {
        super(id, title);
    }

    public UserOrbjetCategory(OrbjetCategory category) {
        super(category);
    }


}
