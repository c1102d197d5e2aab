package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Request for the services a user can add, for the type and category of a services request.
 */
public class AvailableServicesRequest extends ServicesRequest {

    private static final long serialVersionUID = -2107949296536683283L;

    public static final Parcelable.Creator<AvailableServicesRequest> CREATOR = new Parcelable.Creator<AvailableServicesRequest>() {
        @Override
        public AvailableServicesRequest createFromParcel(final Parcel in) {
            return new AvailableServicesRequest(ServicesRequest.CREATOR.createFromParcel(in));
        }

        @Override
        public AvailableServicesRequest[] newArray(final int size) {
            return new AvailableServicesRequest[size];
        }
    };

    public AvailableServicesRequest(final ServicesRequest request) {
        super(request);
    }
}
