/*
 * Packs a fulfillment type and a string of orbjet ids into a Parcelable content action. The ids
 * are fixed at construction, while the type can be reassigned through setType. Both travel through
 * a Parcel as two strings, type first.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserServicesUpdateRequest implements IContentAction {

    private static final long serialVersionUID = 6778522217866605228L;
    public static final Parcelable.Creator<UserServicesUpdateRequest> CREATOR = new Parcelable.Creator<UserServicesUpdateRequest>() {
        @Override
        public UserServicesUpdateRequest createFromParcel(final Parcel in) {
            return new UserServicesUpdateRequest(in);
        }

        @Override
        public UserServicesUpdateRequest[] newArray(final int size) {
            return new UserServicesUpdateRequest[size];
        }
    };
    private String mType;
    private final String mOrbjetIds;

    public UserServicesUpdateRequest(final String fulfillmentType, final String orbjetIds) {
        mType = fulfillmentType;
        mOrbjetIds = orbjetIds;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        this.mType = type;
    }

    /**
     * Returns the stored String, typed as Object.
     */
    public Object getOrbjetIds() {
        return mOrbjetIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        dest.writeString(mType);
        dest.writeString(mOrbjetIds);
    }

    /**
     * Reads in the same order writeToParcel writes and assigns the final ids field exactly once.
     */
    private UserServicesUpdateRequest(final Parcel in) {
        this.mType = in.readString();
        this.mOrbjetIds = in.readString();
    }
}
