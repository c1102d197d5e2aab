// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The queue of a zone, with its current index, repeat and shuffle modes and the items that failed. */
public class Playlist {
    private final Object mNet;
    private final Zone mZone;
    final List<MediaItem> mItems = new ArrayList<MediaItem>();
    final Set<Integer> mErrors = new HashSet<Integer>();
    private final List<Integer> mOrder = new ArrayList<Integer>();
    int mIndex = -1;
    LoopMode mLoopMode = LoopMode.NONE;
    ShuffleMode mShuffleMode = ShuffleMode.LINEAR;

    Playlist(Object net, Zone zone) {
        mNet = net;
        mZone = zone;
    }

    /** What the zone plays: the current item, or the input it plays; null when none. */
    public MediaItem getCurrentItem() {
        synchronized (mNet) {
            if (mZone.mInputItem != null) {
                return mZone.mInputItem;
            }
            return mIndex >= 0 && mIndex < mItems.size() ? mItems.get(mIndex) : null;
        }
    }

    public List<MediaItem> getItems() {
        synchronized (mNet) {
            return new ArrayList<MediaItem>(mItems);
        }
    }

    /** Zero-based; -1 when the playlist is empty. */
    public int getIndex() {
        synchronized (mNet) {
            return mIndex;
        }
    }

    public LoopMode getLoopMode() {
        synchronized (mNet) {
            return mLoopMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        synchronized (mNet) {
            return mShuffleMode;
        }
    }

    /** Whether some item of it could not be played. */
    public boolean hasErrors() {
        synchronized (mNet) {
            return !mErrors.isEmpty();
        }
    }

    /** New play order after the items or the shuffle mode changed: shuffled ones start at the current item. */
    void reorder() {
        mOrder.clear();
        for (int i = 0; i < mItems.size(); i++) {
            mOrder.add(i);
        }
        if (mShuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(mOrder);
            if (mIndex >= 0) {
                mOrder.remove(Integer.valueOf(mIndex));
                mOrder.add(0, mIndex);
            }
        }
    }

    /**
     * The index dir (+1 or -1) steps away in play order, -1 when there is none. At the end of the
     * order only LoopMode.ALL goes round; when the item ends by itself (byUser false) ONE repeats it.
     */
    int step(int dir, boolean byUser) {
        int size = mItems.size();
        if (size == 0 || mIndex < 0) {
            return -1;
        }
        if (!byUser && mLoopMode == LoopMode.ONE) {
            return mIndex;
        }
        int position = mOrder.indexOf(mIndex) + dir;
        if (position < 0 || position >= size) {
            if (mLoopMode != LoopMode.ALL) {
                return -1;
            }
            position = (position + size) % size;
        }
        return mOrder.get(position);
    }
}
