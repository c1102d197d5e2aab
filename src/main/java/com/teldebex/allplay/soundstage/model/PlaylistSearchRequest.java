/*
 * Holds the query, grouping, sorting, title and paging values of a playlist search, and moves them
 * between Android components as a Parcelable. A request comes from the default constructor, from
 * newInstance copying another request, or from CREATOR reading a Parcel in the order writeToParcel
 * writes. equals and hashCode use the same six fields, so requests that compare equal also hash
 * equally.
 */
package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistSearchRequest extends AbsSearchRequest {
    /**
     * Android reads this public static field to rebuild requests from a Parcel; createFromParcel
     * hands off to the private Parcel constructor.
     */
    public static final Parcelable.Creator<PlaylistSearchRequest> CREATOR = new Parcelable.Creator<PlaylistSearchRequest>() {
        @Override
        public PlaylistSearchRequest createFromParcel(final Parcel in) {
            return new PlaylistSearchRequest(in);
        }

        @Override
        public PlaylistSearchRequest[] newArray(final int size) {
            return new PlaylistSearchRequest[size];
        }
    };

    public PlaylistSearchRequest() {
        super();
    }

    /**
     * A null argument yields a request in its default state. Otherwise each non-null string is
     * copied into a new String object and both ints are copied, so later reassignment of the
     * source's fields does not reach the copy.
     */
    public static PlaylistSearchRequest newInstance(final PlaylistSearchRequest requestToClone) {
        final PlaylistSearchRequest newRequest = new PlaylistSearchRequest();
        if (requestToClone != null) {
            if (requestToClone.mQ != null)
                newRequest.mQ = new String(requestToClone.mQ);

            if (requestToClone.mGroupBy != null)
                newRequest.mGroupBy = new String(requestToClone.mGroupBy);

            if (requestToClone.mSortBy != null)
                newRequest.mSortBy = new String(requestToClone.mSortBy);

            newRequest.mStart = requestToClone.mStart;
            newRequest.mCount = requestToClone.mCount;

            if (requestToClone.mTitle != null)
                newRequest.mTitle = new String(requestToClone.mTitle);
        }

        return newRequest;
    }

    /**
     * Anything that is not a PlaylistSearchRequest, null included, fails the instanceof test and
     * compares unequal; two strings match when both are null or equal by value.
     */
    @Override
    public boolean equals(final Object requestToCompare) {
        boolean isEqual = false;
        if(requestToCompare instanceof PlaylistSearchRequest) {
            if (this == requestToCompare) {
                isEqual = true;
            } else {
                final PlaylistSearchRequest request = (PlaylistSearchRequest) requestToCompare;
                isEqual = (
                        (mTitle == null && request.getTitle() == null) || (mTitle != null && mTitle.equals(request.getTitle()))
                ) && (
                        (mQ == null && request.getQ() == null) || (mQ != null && mQ.equals(request.getQ()))
                ) && (
                        (mGroupBy == null && request.getGroupBy() == null) || (mGroupBy != null && mGroupBy.equals(request.getGroupBy()))
                ) && (
                        (mSortBy == null && request.getSortBy() == null) || (mSortBy != null && mSortBy.equals(request.getSortBy()))
                ) && (mStart == request.getStart()) && (mCount == request.getCount());
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = 31 + (mQ == null ? 0 : mQ.hashCode()) + (mTitle == null ? 0 : mTitle.hashCode());
        result = result + (mGroupBy == null ? 0 : mGroupBy.hashCode()) + (mSortBy == null ? 0 : mSortBy.hashCode());

        // The strings are summed first, then the total is scaled by 31 and start plus twice count
        // is added; with every string null, start 0 and count 10 the result is 31*31 + 0 + 20 =
        // 981.
        result = result * 31 + mStart * 1 + mCount * 2;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order title, q, groupBy, sortBy, start, count must match the reads in the private
     * constructor, or the fields come back shifted.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        dest.writeString(mTitle);
        dest.writeString(mQ);
        dest.writeString(mGroupBy);
        dest.writeString(mSortBy);
        dest.writeInt(mStart);
        dest.writeInt(mCount);
    }

    private PlaylistSearchRequest(final Parcel in) {
        mTitle = in.readString();
        mQ = in.readString();
        mGroupBy = in.readString();
        mSortBy = in.readString();
        mStart = in.readInt();
        mCount = in.readInt();
    }
}
