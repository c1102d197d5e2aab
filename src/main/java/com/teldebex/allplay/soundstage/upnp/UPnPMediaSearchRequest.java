package com.teldebex.allplay.soundstage.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldebex.allplay.soundstage.model.AbsSearchRequest;

/**
 * Request on the media servers: without a server it lists (or searches) all of them; with one,
 * it lists (or searches) the container of that server with the given object id ("0" is a
 * server's root).
 */
public class UPnPMediaSearchRequest extends AbsSearchRequest {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<UPnPMediaSearchRequest> CREATOR = new Parcelable.Creator<UPnPMediaSearchRequest>() {
        @Override
        public UPnPMediaSearchRequest createFromParcel(final Parcel in) {
            return new UPnPMediaSearchRequest(in);
        }

        @Override
        public UPnPMediaSearchRequest[] newArray(final int size) {
            return new UPnPMediaSearchRequest[size];
        }
    };

    private String mServerUdn;
    private String mObjectId;

    public UPnPMediaSearchRequest() {
        super();
    }

    public UPnPMediaSearchRequest(String serverUdn, String objectId) {
        super();
        mServerUdn = serverUdn;
        mObjectId = objectId;
    }

    private UPnPMediaSearchRequest(final Parcel in) {
        super(in);
        mServerUdn = in.readString();
        mObjectId = in.readString();
    }

    /**
     * The server's unique device name, or null for all servers.
     */
    public String getServerUdn() {
        return mServerUdn;
    }

    public String getObjectId() {
        return mObjectId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mServerUdn);
        dest.writeString(mObjectId);
    }
}
