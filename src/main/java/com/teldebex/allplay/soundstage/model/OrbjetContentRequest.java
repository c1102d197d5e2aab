/*
 * Parcelable request naming an Orbjet entry by id and the URL to fetch. writeToParcel writes the
 * id, then the URL, and CREATOR reads them back in that order. The id is fixed, while the URL can
 * be replaced with setUrl. newInstance builds a separate object, so changing its URL leaves the
 * source request as it was.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for the content at an Orbjet service URL.
 */
public class OrbjetContentRequest implements IContentAction {

    private static final long serialVersionUID = -7470271734960405427L;

    public static final Parcelable.Creator<OrbjetContentRequest> CREATOR = new Parcelable.Creator<OrbjetContentRequest>() {
        @Override
        public OrbjetContentRequest createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the id and
            // the second the URL, matching the order writeToParcel writes them.
            return new OrbjetContentRequest(in.readString(), in.readString());
        }

        @Override
        public OrbjetContentRequest[] newArray(final int size) {
            return new OrbjetContentRequest[size];
        }
    };

    private final String mId;
    private String mUrl;

    public OrbjetContentRequest(String id, String url) {
        mId = id;
        mUrl = url;
    }

    /**
     * A copy of the request.
     */
    public static OrbjetContentRequest newInstance(OrbjetContentRequest request) {
        return new OrbjetContentRequest(request.mId, request.mUrl);
    }

    public String getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mUrl);
    }
}
