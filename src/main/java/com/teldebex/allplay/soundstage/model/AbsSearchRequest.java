package com.teldebex.allplay.soundstage.model;

import android.os.Parcel;

/**
 * Common fields of the search requests: the query q, the field(s) to group by, the field to sort
 * by, a display title and the paging window (start, count; count 0 means no limit).
 * Subclasses parcel these fields in the order title, q, groupBy, sortBy, start, count.
 */
public abstract class AbsSearchRequest implements IContentAction {

    private static final long serialVersionUID = -3020846387462359129L;

    protected String mQ;
    protected String mGroupBy;
    protected String mSortBy;
    protected String mTitle;
    protected int mStart;
    protected int mCount;

    protected AbsSearchRequest() {
    }

    protected AbsSearchRequest(Parcel in) {
        mTitle = in.readString();
        mQ = in.readString();
        mGroupBy = in.readString();
        mSortBy = in.readString();
        mStart = in.readInt();
        mCount = in.readInt();
    }

    public String getQ() {
        return mQ;
    }

    public void setQ(String q) {
        mQ = q;
    }

    public String getGroupBy() {
        return mGroupBy;
    }

    public void setGroupBy(String groupBy) {
        mGroupBy = groupBy;
    }

    public String getSortBy() {
        return mSortBy;
    }

    public void setSortBy(String sortBy) {
        mSortBy = sortBy;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mQ);
        dest.writeString(mGroupBy);
        dest.writeString(mSortBy);
        dest.writeInt(mStart);
        dest.writeInt(mCount);
    }
}
