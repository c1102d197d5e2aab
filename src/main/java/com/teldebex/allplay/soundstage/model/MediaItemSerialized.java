package com.teldebex.allplay.soundstage.model;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.io.Serializable;

/**
 * A snapshot of a speaker MediaItem that can be written to a file, for saved playlists. It holds
 * only Strings and primitives, so PlayerStateFragment's class filter accepts it.
 */
public class MediaItemSerialized implements Serializable {

	private static final long serialVersionUID = 4627719840360227281L;

	private final String mContentSource;
	private final String mTitle;
	private final String mArtist;
	private final int mDuration;

	public MediaItemSerialized(MediaItem item) {
		mContentSource = item.getContentSource();
		mTitle = item.getTitle();
		mArtist = item.getArtist();
		mDuration = item.getDuration();
	}

	public MediaItem toMediaItem() {
		return new MediaItem(mContentSource, mTitle, mArtist, mDuration);
	}
}
