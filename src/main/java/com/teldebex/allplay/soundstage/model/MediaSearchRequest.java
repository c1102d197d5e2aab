/*
 * Media-library request with no fields of its own. Its state and parcel order come from
 * AbsSearchRequest, and CREATOR rebuilds an instance by passing the parcel to the base
 * constructor, which reads back what writeToParcel wrote.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request of the media library: grouped and sorted media matching q.
 */
public class MediaSearchRequest extends AbsSearchRequest {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<MediaSearchRequest> CREATOR = new Parcelable.Creator<MediaSearchRequest>() {
        @Override
        public MediaSearchRequest createFromParcel(final Parcel in) {
            return new MediaSearchRequest(in);
        }

        @Override
        public MediaSearchRequest[] newArray(final int size) {
            return new MediaSearchRequest[size];
        }
    };

    public MediaSearchRequest() {
        super();
    }

    private MediaSearchRequest(final Parcel in) {
        super(in);
    }
}
