// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Players that play the same thing: led by its first player, whose ID is the zone's ID and whose
 * interruptibility and party mode are the zone's. To play an item, the speakers fetch its content
 * source over HTTP; the position then advances with wall-clock time, and at the item's end the
 * playlist moves on as its repeat and shuffle modes say.
 */
public class Zone {
    private static final int FETCH_BYTES = 64 * 1024;

    private final Controller mNet;
    final List<Player> mPlayers = new ArrayList<Player>();
    private final Playlist mPlaylist;
    private String mID;
    private String mName;
    private PlayerState mState = PlayerState.STOPPED;
    private long mPosition;       // ms, at mStartedAt while playing
    private long mStartedAt;      // System.nanoTime() when the position was last taken while playing
    private boolean mFetched;     // the current item was fetched
    private int mGeneration;      // bumped to drop a running fetch or end timer
    MediaItem mInputItem;         // what the zone plays while its lead player is on another input

    Zone(Controller net, List<Player> players) {
        mNet = net;
        mPlaylist = new Playlist(net, this);
        for (Player player : players) {
            mPlayers.add(player);
            player.mZone = this;
        }
        mID = players.get(0).getID();
    }

    public String getID() {
        synchronized (mNet) {
            if (!mPlayers.isEmpty()) {
                mID = mPlayers.get(0).getID();
            }
            return mID;
        }
    }

    /** Its players' names, joined with " + " (a zone that went away keeps its last name). */
    public String getDisplayName() {
        synchronized (mNet) {
            if (!mPlayers.isEmpty()) {
                StringBuilder name = new StringBuilder();
                for (Player player : mPlayers) {
                    name.append(name.length() > 0 ? " + " : "").append(player.getDisplayName());
                }
                mName = name.toString();
            }
            return mName;
        }
    }

    public List<Player> getPlayers() {
        synchronized (mNet) {
            return new ArrayList<Player>(mPlayers);
        }
    }

    public Player getLeadPlayer() {
        synchronized (mNet) {
            return mPlayers.isEmpty() ? null : mPlayers.get(0);
        }
    }

    /** Moves these players into this zone (out of theirs). */
    public Error addPlayers(List<Player> players) {
        synchronized (mNet) {
            if (mPlayers.isEmpty()) {
                return Error.NETWORK;
            }
            for (Player player : players) {
                if (player.mZone != this) {
                    mNet.leaveZone(player);
                    mPlayers.add(player);
                    player.mZone = this;
                }
            }
            mNet.send(l -> l.onZonePlayersChanged(this));
            return null;
        }
    }

    /** These players leave this zone, each into a zone of its own. */
    public Error removePlayers(List<Player> players) {
        synchronized (mNet) {
            for (Player player : players) {
                if (player.mZone == this) {
                    mNet.leaveZone(player);
                    Zone own = new Zone(mNet, Arrays.asList(player));
                    mNet.mZones.add(own);
                    mNet.send(l -> l.onZoneAdded(own));
                }
            }
            return null;
        }
    }

    public boolean isPartyModeEnabled() {
        Player lead = getLeadPlayer();
        return lead != null && lead.isPartyModeEnabled();
    }

    public boolean isInterruptible() {
        Player lead = getLeadPlayer();
        return lead != null && lead.isInterruptible();
    }

    public boolean isAudioSupported() {
        return true;
    }

    public boolean isVideoSupported() {
        return false;
    }

    public boolean isInputSelectorModeSupported() {
        Player lead = getLeadPlayer();
        return lead != null && lead.isInputSelectorModeSupported();
    }

    /** The loudest of its players. */
    public int getVolume() {
        synchronized (mNet) {
            int volume = 0;
            for (Player player : mPlayers) {
                volume = Math.max(volume, player.getVolume());
            }
            return volume;
        }
    }

    public int getMaxVolume() {
        return Controller.MAX_VOLUME;
    }

    public boolean isVolumeEnabled() {
        return true;
    }

    /**
     * Sets the zone's volume, scaling each player: down in proportion to its volume, up in
     * proportion to its room below the maximum, so the loudest player lands on the new volume.
     */
    public Error setVolume(int volume) {
        synchronized (mNet) {
            int old = getVolume();
            int max = getMaxVolume();
            volume = Math.max(0, Math.min(max, volume));
            for (Player player : mPlayers) {
                double fraction = (double) player.getVolume() / max;
                double result;
                if (volume < old) {
                    result = fraction * volume / old;
                } else if (volume > old) {
                    result = 1 - (1 - fraction) * (max - volume) / (max - old);
                } else {
                    continue;
                }
                player.setVolume((int) Math.floor(0.5 + result * max));
            }
            return null;
        }
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public PlayerState getPlayerState() {
        synchronized (mNet) {
            return mState;
        }
    }

    /** Position in the current item, in ms. */
    public long getPosition() {
        synchronized (mNet) {
            long position = mPosition;
            if (mState == PlayerState.PLAYING) {
                position += (System.nanoTime() - mStartedAt) / 1000000;
            }
            MediaItem item = mPlaylist.getCurrentItem();
            if (item != null && item.getDuration() > 0) {
                position = Math.min(position, item.getDuration());
            }
            return position;
        }
    }

    /** Why a command is refused: the zone is gone, or it may not be interrupted; null when it isn't. */
    private Error refused() {
        return mPlayers.isEmpty() ? Error.NETWORK : !isInterruptible() ? Error.UNINTERRUPTIBLE : null;
    }

    private boolean controllable() {
        return isInterruptible() && mInputItem == null;
    }

    public boolean isNextEnabled() {
        synchronized (mNet) {
            return controllable() && mPlaylist.step(1, true) >= 0;
        }
    }

    public boolean isPreviousEnabled() {
        synchronized (mNet) {
            return controllable() && mPlaylist.step(-1, true) >= 0;
        }
    }

    public boolean isSeekEnabled() {
        synchronized (mNet) {
            MediaItem item = mPlaylist.getCurrentItem();
            return controllable() && item != null && item.getDuration() > 0;
        }
    }

    public boolean isLoopModeEnabled() {
        synchronized (mNet) {
            return controllable();
        }
    }

    public boolean isShuffleModeEnabled() {
        synchronized (mNet) {
            return controllable();
        }
    }

    // ------------------------------------------------------------------ commands

    public Error play() {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            if (mInputItem != null) {
                state(PlayerState.PLAYING);
            } else if (mPlaylist.mIndex < 0) {
                return Error.REQUEST;
            } else if (mState == PlayerState.PAUSED && mFetched) {
                mStartedAt = System.nanoTime();
                state(PlayerState.PLAYING);
                endLater();
            } else if (mState == PlayerState.PAUSED || mState == PlayerState.STOPPED) {
                long position = mPosition;
                start(mPlaylist.mIndex);
                mPosition = position;
            }
            return null;
        }
    }

    public Error pause() {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            if (mState != PlayerState.STOPPED && mState != PlayerState.PAUSED) {
                mPosition = getPosition();
                mGeneration++;
                state(PlayerState.PAUSED);
            }
            return null;
        }
    }

    public Error stop() {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            halt();
            mPosition = 0;
            state(PlayerState.STOPPED);
            return null;
        }
    }

    public Error next() {
        return skip(1);
    }

    public Error previous() {
        return skip(-1);
    }

    private Error skip(int dir) {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            int index = mInputItem == null ? mPlaylist.step(dir, true) : -1;
            if (index < 0) {
                return Error.REQUEST;
            }
            start(index);
            return null;
        }
    }

    /** @param position in ms, within the current item */
    public Error seek(long position) {
        synchronized (mNet) {
            if (!isSeekEnabled()) {
                return refused() != null ? refused() : Error.REQUEST;
            }
            mPosition = Math.max(0, Math.min(position, mPlaylist.getCurrentItem().getDuration()));
            if (mState == PlayerState.PLAYING) {
                mStartedAt = System.nanoTime();
                mGeneration++;
                endLater();
            }
            return null;
        }
    }

    public Error setLoopMode(LoopMode loopMode) {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            mPlaylist.mLoopMode = loopMode;
            mNet.send(l -> l.onLoopModeChanged(this, loopMode));
            index();
            return null;
        }
    }

    public Error setShuffleMode(ShuffleMode shuffleMode) {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            mPlaylist.mShuffleMode = shuffleMode;
            mPlaylist.reorder();
            mNet.send(l -> l.onShuffleModeChanged(this, shuffleMode));
            index();
            return null;
        }
    }

    /** Replaces the playlist with these items and plays the one at index. */
    public Error play(List<MediaItem> items, int index) {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            if (index < 0 || index >= items.size()) {
                return Error.REQUEST;
            }
            mPlaylist.mItems.clear();
            mPlaylist.mItems.addAll(items);
            mPlaylist.mErrors.clear();
            mPlaylist.mIndex = index;
            mPlaylist.reorder();
            mNet.send(l -> l.onPlaylistChanged(this));
            start(index);
            return null;
        }
    }

    /** Inserts these items at position (0 to the playlist's size) without changing what plays. */
    public Error insert(List<MediaItem> items, int position) {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            List<MediaItem> list = mPlaylist.mItems;
            position = Math.max(0, Math.min(list.size(), position));
            list.addAll(position, items);
            List<Integer> errors = new ArrayList<Integer>(mPlaylist.mErrors);
            mPlaylist.mErrors.clear();
            for (int error : errors) {
                mPlaylist.mErrors.add(error >= position ? error + items.size() : error);
            }
            if (mPlaylist.mIndex < 0 && !list.isEmpty()) {
                mPlaylist.mIndex = 0;
            } else if (mPlaylist.mIndex >= position && list.size() > items.size()) {
                mPlaylist.mIndex += items.size();
            }
            mPlaylist.reorder();
            mNet.send(l -> l.onPlaylistChanged(this));
            index();
            return null;
        }
    }

    public Error clearPlaylist() {
        synchronized (mNet) {
            Error refused = refused();
            if (refused != null) {
                return refused;
            }
            mPlaylist.mItems.clear();
            mPlaylist.mErrors.clear();
            mPlaylist.mIndex = -1;
            mPlaylist.reorder();
            mNet.send(l -> l.onPlaylistChanged(this));
            index();
            if (mInputItem == null) {
                halt();
                mPosition = 0;
                state(PlayerState.STOPPED);
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ inside the stand-in

    /** Drops a running fetch or end timer. */
    void halt() {
        mGeneration++;
    }

    /** Plays one of the lead player's inputs, an item without a title (null: back to the playlist, stopped). */
    void playInput(String input) {
        halt();
        mInputItem = input != null ? new MediaItem(input, "", null, 0) : null;
        mPosition = 0;
        mNet.send(l -> l.onPlaylistChanged(this));
        state(input != null ? PlayerState.PLAYING : PlayerState.STOPPED);
    }

    private void state(PlayerState state) {
        if (state != mState) {
            mState = state;
            mNet.send(l -> l.onPlayerStateChanged(this));
        }
    }

    private void index() {
        int index = mPlaylist.mIndex;
        int next = mPlaylist.step(1, false);
        mNet.send(l -> l.onPlaylistIndexChanged(this, index, next));
    }

    /** Fetches the item at index and plays it, or reports that it can't be played and moves on. */
    private void start(int index) {
        halt();
        int generation = mGeneration;
        if (mInputItem != null) {
            mInputItem = null;
            mNet.send(l -> l.onPlaylistChanged(this));
        }
        getLeadPlayer().useNetworkInput();
        mPlaylist.mIndex = index;
        mPosition = 0;
        mFetched = false;
        index();
        state(PlayerState.BUFFERING);
        String url = mPlaylist.mItems.get(index).getContentSource();
        Thread fetch = new Thread(() -> {
            String failure = fetch(url);
            synchronized (mNet) {
                if (generation != mGeneration) {
                    return;
                }
                if (failure == null) {
                    mFetched = true;
                    mStartedAt = System.nanoTime();
                    state(PlayerState.PLAYING);
                    endLater();
                } else {
                    mPlaylist.mErrors.add(index);
                    mNet.send(l -> l.onPlaybackError(this, index, Error.PLAYBACK, failure));
                    int next = mPlaylist.step(1, true);
                    if (next >= 0 && mPlaylist.mErrors.size() < mPlaylist.mItems.size()) {
                        start(next);
                    } else {
                        mPosition = 0;
                        state(PlayerState.STOPPED);
                    }
                }
            }
        }, "speaker fetch");
        fetch.setDaemon(true);
        fetch.start();
    }

    /** Null when the speaker got the start of it, else what went wrong. */
    private static String fetch(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return "Not a URL the speaker can reach: " + url;
        }
        try {
            // A speaker is a device of its own: the phone's proxy settings are not its own.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    return "HTTP " + code + " for " + url;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; total < FETCH_BYTES && (read = in.read(buffer)) > 0; ) {
                    total += read;
                }
                in.close();
                return null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** At the end of the current item: ONE plays it again, otherwise the next one, else stop. */
    private void endLater() {
        MediaItem item = mPlaylist.getCurrentItem();
        if (item == null || item.getDuration() <= 0) {
            return;
        }
        int generation = mGeneration;
        mNet.later(Math.max(0, item.getDuration() - getPosition()), () -> {
            if (generation == mGeneration && mState == PlayerState.PLAYING) {
                int next = mPlaylist.step(1, false);
                if (next >= 0) {
                    start(next);
                } else {
                    mPosition = 0;
                    state(PlayerState.STOPPED);
                }
            }
        });
    }
}
