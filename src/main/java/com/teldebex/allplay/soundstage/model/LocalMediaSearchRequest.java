package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for the audio stored on the phone. q holds field=value filters joined by "&" (values
 * Uri-encoded, e.g. "artist=Miles%20Davis"); groupBy is the field to group by (e.g. "artist");
 * sortBy is the field the tracks are sorted by.
 */
public class LocalMediaSearchRequest extends AbsSearchRequest {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<LocalMediaSearchRequest> CREATOR = new Parcelable.Creator<LocalMediaSearchRequest>() {
        @Override
        public LocalMediaSearchRequest createFromParcel(final Parcel in) {
            return new LocalMediaSearchRequest(in);
        }

        @Override
        public LocalMediaSearchRequest[] newArray(final int size) {
            return new LocalMediaSearchRequest[size];
        }
    };

    public LocalMediaSearchRequest() {
        super();
    }

    private LocalMediaSearchRequest(final Parcel in) {
        super(in);
    }
}
