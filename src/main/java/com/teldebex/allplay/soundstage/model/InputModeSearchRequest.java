/*
 * Asks for the inputs of the current zone's speakers; it carries only the common search fields and
 * parcels them through AbsSearchRequest.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for the inputs (AUX, HDMI...) of the current zone's speakers; it has no parameters.
 */
public class InputModeSearchRequest extends AbsSearchRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Rebuilds a request from a Parcel by way of the private constructor.
     */
    public static final Parcelable.Creator<InputModeSearchRequest> CREATOR = new Parcelable.Creator<InputModeSearchRequest>() {
        @Override
        public InputModeSearchRequest createFromParcel(final Parcel in) {
            return new InputModeSearchRequest(in);
        }

        @Override
        public InputModeSearchRequest[] newArray(final int size) {
            return new InputModeSearchRequest[size];
        }
    };

    public InputModeSearchRequest() {
        super();
    }

    /**
     * Reads the six common fields in the order AbsSearchRequest.writeToParcel wrote them.
     */
    private InputModeSearchRequest(final Parcel in) {
        super(in);
    }
}
