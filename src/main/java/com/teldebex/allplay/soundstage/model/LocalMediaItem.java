package com.teldebex.allplay.soundstage.model;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

/**
 * An item of the phone: a track of the phone's audio (its id field is the media store id and the
 * path field its file), or an entry of a saved playlist, which holds the speaker MediaItem.
 */
public class LocalMediaItem extends Item {

    private static final long serialVersionUID = -5380633751776669120L;

    /** File of the track on the phone. */
    public static final String FIELD_PATH = "path";

    private MediaItem mMediaItem;
    private boolean mSupportedFormat;

    /**
     * Keeps the media item and takes its title, artist and duration as this item's fields.
     */
    public void setMediaItem(MediaItem mediaItem) {
        mMediaItem = mediaItem;
        if (mediaItem != null) {
            setField(FIELD_TITLE, mediaItem.getTitle());
            setField(FIELD_ARTIST, mediaItem.getArtist());
            setField(FIELD_DURATION, String.valueOf(mediaItem.getDuration()));
        }
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    /**
     * Whether the speakers can play this track's format.
     */
    public void setSupportedFormat(boolean supported) {
        mSupportedFormat = supported;
    }
}
