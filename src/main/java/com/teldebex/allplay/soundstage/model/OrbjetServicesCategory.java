/*
 * Services category that can travel as a Parcel. writeToParcel writes only the id, title and image
 * URL, and CREATOR reads those three back in the same order into a new category.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of Orbjet services (e.g. audio) that a services request is scoped to.
 */
public class OrbjetServicesCategory extends Category implements Parcelable {

    private static final long serialVersionUID = -1342786301460437461L;

    public static final Parcelable.Creator<OrbjetServicesCategory> CREATOR = new Parcelable.Creator<OrbjetServicesCategory>() {
        @Override
        public OrbjetServicesCategory createFromParcel(final Parcel in) {
            // The category is rebuilt without a parent, so its unique id equals its id. Child
            // categories are not written, so the copy starts with an empty child list.
            return new OrbjetServicesCategory(in.readString(), in.readString(), in.readString());
        }

        @Override
        public OrbjetServicesCategory[] newArray(final int size) {
            return new OrbjetServicesCategory[size];
        }
    };

    public OrbjetServicesCategory(String id, String title, String imageUrl) {
        super(id, title, imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getTitle());
        dest.writeString(getImageUrl());
    }
}
