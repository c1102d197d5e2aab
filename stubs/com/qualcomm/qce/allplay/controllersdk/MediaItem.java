// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

import java.io.Serializable;

/**
 * An item of a zone's playlist. The content source is the URL the speaker fetches, or, while a
 * speaker plays one of its inputs, the id of that input (then also its title).
 */
public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mContentSource;
    private final String mTitle;
    private final String mArtist;
    private final int mDuration;

    /** @param duration in ms; 0 or less when unknown (a stream) */
    public MediaItem(String contentSource, String title, String artist, int duration) {
        mContentSource = contentSource;
        mTitle = title;
        mArtist = artist;
        mDuration = duration;
    }

    public String getContentSource() {
        return mContentSource;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    /** In ms; 0 or less when unknown. */
    public int getDuration() {
        return mDuration;
    }
}
