/*
 * Carries a type string and an optional services category as a content action that can cross
 * Android component boundaries through a Parcel. The constructors set either field, both or
 * neither. CREATOR rebuilds an instance by reading the type and then the category, in the order
 * writeToParcel writes them.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ServicesRequest implements IContentAction {

    private static final long serialVersionUID = 6778522217866605228L;
    public static final Parcelable.Creator<ServicesRequest> CREATOR = new Parcelable.Creator<ServicesRequest>() {
        @Override
        public ServicesRequest createFromParcel(final Parcel in) {
            return new ServicesRequest(in);
        }

        @Override
        public ServicesRequest[] newArray(final int size) {
            return new ServicesRequest[size];
        }
    };
    protected OrbjetServicesCategory  mCategory;
    protected String mType;

    public ServicesRequest() {
    }

    public ServicesRequest(final String type) {
        mType = type;
        mCategory = null;
    }

    public ServicesRequest(final OrbjetServicesCategory category, final String type) {
        mType = type;
        mCategory = category;
    }

    /**
     * Shares the source's category object rather than copying it; a null source throws
     * NullPointerException.
     */
    public ServicesRequest(final ServicesRequest orbjetRequest) {
        mType = orbjetRequest.mType;
        mCategory = orbjetRequest.mCategory;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        this.mType = type;
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        dest.writeString(mType);
        dest.writeParcelable(mCategory, 0);
    }

    private ServicesRequest(final Parcel in) {
        mType = in.readString();
        // The class loader of the runtime class is passed so the parcelled category's type can be
        // resolved; the read order matches writeToParcel.
        mCategory = in.readParcelable(getClass().getClassLoader());
    }
}
