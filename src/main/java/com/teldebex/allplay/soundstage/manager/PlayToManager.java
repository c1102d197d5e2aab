package com.teldebex.allplay.soundstage.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Controller;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ScanInfo;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.teldebex.allplay.soundstage.app.AllPlayApplication;
import com.teldebex.allplay.soundstage.exception.ContentProviderException;
import com.teldebex.allplay.soundstage.model.Item;
import com.teldebex.allplay.soundstage.model.LocalMediaItem;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's one door to the speakers, on top of the speaker controller SDK: which zones, players
 * and devices there are, the zone the app controls (the current zone) and its playback, grouping,
 * firmware updates, device settings and the Wi-Fi setup of new speakers.
 *
 * Threads: methods may be called on any thread; commands act on the speakers at once and return
 * null on success or the SDK Error. Every listener callback arrives on the main (UI) thread, posted
 * to the main looper (under Robolectric: when the test idles the main looper), to each listener
 * that is still registered at that moment. A listener added twice hears each event once. In
 * standby (the app in the background) no callbacks are made; the screens read the state again when
 * they resume.
 */
public class PlayToManager {
    private static final String TAG = "PlayToManager";
    private static PlayToManager sInstance;

    public interface OnPlayersListChangedListener {
        void onZoneAdded(Zone zone);
        void onZoneRemoved(Zone zone);
        void onPlayersListChanged(Zone zone);
        void onZoneSelected(Zone zone);
        void onZoneDisplayNameChanged(Zone zone);
    }

    public interface OnCurrentZoneSelectedListener {
        /** @param isFromFragments true when a screen selected the zone, false when the manager did */
        void onCurrentZoneSelected(boolean isFromFragments);
    }

    public interface OnPlayerStateChangedListener {
        void onPlayerStateChanged(Zone zone);
    }

    public interface OnPlaylistChangedListener {
        void onPlaylistChanged(Zone zone);
        void onPlaylistCurrentIndexChanged(Zone zone, int index);
        void onPlaylistNextIndexChanged(Zone zone, int index);
    }

    public interface OnCurrentZonePlaybackErrorListener {
        void onPlaybackError(int index, Error error, String description);
        void onPlaybackErrorListChanged(int index);
    }

    public interface OnCurrentZoneControlsChangedListener {
        void onShuffleModeChanged(ShuffleMode shuffleMode);
        void onLoopModeChanged(LoopMode loopMode);
        void onControlsEnabledChanged();
    }

    public interface OnPlayerVolumeChangedListener {
        void onVolumeChanged(Player player, int volume);
    }

    public interface OnPlayerVolumeEnabledChangedListener {
        void onPlayerVolumeEnabledChangedListener(Player player, boolean enabled);
    }

    public interface OnPlayerInterruptibleChangedListener {
        void onInterruptibleChanged(Player player, boolean isInterruptible);
    }

    public interface OnCurrentPlayerInterruptibleChangedListener {
        void onCurrentPlayerInterruptibleChanged(Player player);
    }

    public interface OnPlayerPartyModeEnabledChangedListener {
        void onPlayerPartyModeEnabledChangedListener(Player player, boolean partyModeEnabled);
    }

    public interface OnZoneIDChangedListener {
        void onZoneIDChanged(Zone zone, String previousZoneID);
    }

    public interface OnDeviceListChangedListener {
        void onDeviceAdded(Device device);
        void onDeviceRemoved(Device device);
        void onDeviceDisplayNameChanged(Device device);
        void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState);
    }

    public interface OnDeviceUpdateAvailableListener {
        void onDeviceUpdateAvailable(Device device);
    }

    public interface OnDeviceUpdateStatusChangedListener {
        void onDeviceUpdateStatusChanged(String deviceName, UpdateStatus updateStatus);
        void onDeviceUpdateProgressChanged(String deviceName, double progress);
        void onDeviceUpdatePhysicalRebootRequired(String deviceName);
    }

    public interface OnDeviceUpdatingRemovedListener {
        void onDeviceUpdatingRemoved(Device device);
    }

    /** The playback actions a screen's host carries out through this manager. */
    public interface OnPlayerActionListener {
        void play();
        void pause();
        void previous();
        void next();
        void setShuffleMode(ShuffleMode mode);
        void setLoopMode(LoopMode mode);
        void pauseAll();
        void stopAll();
    }

    private interface Call<T> {
        void on(T listener);
    }

    private final Map<Class<?>, Set<Object>> mListeners = new HashMap<Class<?>, Set<Object>>();
    private AllPlayApplication mApp;
    private Controller mController;
    private int mRun;                 // bumped at each start and stop: reports of an old run are dropped
    private boolean mStandby;
    private Zone mCurrentZone;
    private String mLastZoneDisplayName = "";
    private String mLastLeadID;       // lead player of the last current zone, to take it again when it returns
    private final List<Device> mUpdatingDevices = new ArrayList<Device>();
    private final List<String> mUpdatingDeviceNames = new ArrayList<String>();
    private Device mConnectedDevice;

    public static synchronized PlayToManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayToManager();
        }
        return sInstance;
    }

    public void setApp(AllPlayApplication app) {
        mApp = app;
    }

    // ------------------------------------------------------------------ start, stop, standby

    /** Finds the speakers and listens to them; does nothing when started. */
    public synchronized void startManager() {
        if (mController != null) {
            return;
        }
        try {
            mController = new Controller(new Speakers(++mRun));
        } catch (IOException e) {
            throw new RuntimeException("The speakers can't be found", e);
        }
        mController.start();
    }

    /** Stops listening to the speakers and forgets the current zone. */
    public synchronized void stopManager() {
        if (mController != null) {
            mController.stop();
            mController = null;
        }
        mRun++;
        mCurrentZone = null;
        mLastLeadID = null;
        mUpdatingDevices.clear();
        mUpdatingDeviceNames.clear();
        mConnectedDevice = null;
        mStandby = false;
    }

    public synchronized boolean isStarted() {
        return mController != null;
    }

    public synchronized void setStandby(boolean standby) {
        mStandby = standby;
    }

    public synchronized boolean isStandby() {
        return mStandby;
    }

    /** Starts the phone's web server, through which the speakers fetch the phone's tracks. */
    public void startWebServer() throws BindException {
        WebServerManager.getInstance().start();
    }

    // ------------------------------------------------------------------ zones, players, devices

    /** Never null. */
    public synchronized List<Zone> getAvailableZones() {
        return mController != null ? mController.getZones() : new ArrayList<Zone>();
    }

    public synchronized List<Player> getAllPlayers() {
        return mController != null ? mController.getPlayers() : new ArrayList<Player>();
    }

    public synchronized List<Device> getAllDevices() {
        return mController != null ? mController.getDevices() : new ArrayList<Device>();
    }

    public Device getDevice(String id) {
        for (Device device : getAllDevices()) {
            if (device.getID().equals(id)) {
                return device;
            }
        }
        return null;
    }

    public List<Player> getPartyModeEnabledPlayers() {
        List<Player> players = new ArrayList<Player>();
        for (Player player : getAllPlayers()) {
            if (player.isPartyModeEnabled()) {
                players.add(player);
            }
        }
        return players;
    }

    public Zone getZoneFromPlayerID(String playerID) {
        for (Zone zone : getAvailableZones()) {
            for (Player player : zone.getPlayers()) {
                if (player.getID().equals(playerID)) {
                    return zone;
                }
            }
        }
        return null;
    }

    /** A speaker's player and device share its ID, so a device ID is its player's ID. */
    public String getParsedPlayerID(String deviceID) {
        return deviceID;
    }

    public synchronized Zone getCurrentZone() {
        return mCurrentZone;
    }

    /**
     * Makes the zone the one the app controls, then tells OnPlayersListChangedListener.onZoneSelected
     * and OnCurrentZoneSelectedListener.onCurrentZoneSelected(isFromFragments).
     *
     * @throws ContentProviderException when the zone is no longer there
     */
    public void setCurrentZone(Zone zone, boolean isFromFragments) throws ContentProviderException {
        if (zone == null || !getAvailableZones().contains(zone)) {
            throw new ContentProviderException("Zone not available: " + getZoneDisplayName(zone));
        }
        select(zone, isFromFragments);
    }

    private void select(final Zone zone, final boolean isFromFragments) {
        int run;
        synchronized (this) {
            mCurrentZone = zone;
            mLastZoneDisplayName = zone.getDisplayName();
            mLastLeadID = zone.getLeadPlayer() != null ? zone.getLeadPlayer().getID() : mLastLeadID;
            run = mRun;
        }
        post(run, new Runnable() {
            @Override
            public void run() {
                fire(OnPlayersListChangedListener.class, l -> l.onZoneSelected(zone));
                fire(OnCurrentZoneSelectedListener.class, l -> l.onCurrentZoneSelected(isFromFragments));
            }
        });
    }

    public String getZoneDisplayName(Zone zone) {
        return zone != null ? zone.getDisplayName() : "";
    }

    /** The name of the current zone, kept after it went away. */
    public synchronized String getLastZoneDisplayName() {
        return mLastZoneDisplayName;
    }

    /**
     * Makes the players the members of the zone: a new zone of them when editZone is null (or gone);
     * players of the zone that are not in the set leave it, each into a zone of its own.
     */
    public void manipulateZone(Zone editZone, Set<Player> players) {
        List<Player> chosen = new ArrayList<Player>();
        for (Player player : getAllPlayers()) {
            if (players.contains(player)) {
                chosen.add(player);
            }
        }
        Controller controller;
        synchronized (this) {
            controller = mController;
        }
        if (controller == null) {
            return;
        }
        if (editZone == null || !getAvailableZones().contains(editZone)) {
            controller.createZone(chosen);
            return;
        }
        List<Player> leaving = editZone.getPlayers();
        leaving.removeAll(chosen);
        chosen.removeAll(editZone.getPlayers());
        if (!chosen.isEmpty()) {
            editZone.addPlayers(chosen);
        }
        if (!leaving.isEmpty()) {
            editZone.removePlayers(leaving);
        }
    }

    // ------------------------------------------------------------------ the current zone's playback

    private Playlist playlist() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.getPlaylist() : null;
    }

    public Error play() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.play() : Error.REQUEST;
    }

    public Error pause() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.pause() : Error.REQUEST;
    }

    public Error next() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.next() : Error.REQUEST;
    }

    public Error previous() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.previous() : Error.REQUEST;
    }

    /** @param position in ms */
    public Error seek(int position) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.seek(position) : Error.REQUEST;
    }

    /** The current zone's volume; its players follow (see Zone.setVolume). */
    public Error setVolume(int volume) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.setVolume(volume) : Error.REQUEST;
    }

    public Error setShuffleMode(ShuffleMode mode) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.setShuffleMode(mode) : Error.REQUEST;
    }

    public Error setLoopMode(LoopMode mode) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.setLoopMode(mode) : Error.REQUEST;
    }

    public boolean isRepeatOneOn() {
        Playlist playlist = playlist();
        return playlist != null && playlist.getLoopMode() == LoopMode.ONE;
    }

    public Error turnOffRepeatOne() {
        return isRepeatOneOn() ? setLoopMode(LoopMode.NONE) : null;
    }

    /** Pauses every interruptible zone that plays; the first Error, if any. */
    public Error pauseAll() {
        Error first = null;
        for (Zone zone : getAvailableZones()) {
            PlayerState state = zone.getPlayerState();
            if (zone.isInterruptible() && state != PlayerState.PAUSED && state != PlayerState.STOPPED) {
                Error error = zone.pause();
                first = first != null ? first : error;
            }
        }
        return first;
    }

    /** Stops every interruptible zone that is not stopped; the first Error, if any. */
    public Error stopAll() {
        Error first = null;
        for (Zone zone : getAvailableZones()) {
            if (zone.isInterruptible() && zone.getPlayerState() != PlayerState.STOPPED) {
                Error error = zone.stop();
                first = first != null ? first : error;
            }
        }
        return first;
    }

    /** Replaces the current zone's playlist with the items and plays the first. */
    public Error playNow(List<Item> items) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.play(toMediaItems(items), 0) : Error.REQUEST;
    }

    /** Queues the items after the current one. */
    public Error playNext(List<Item> items) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.insert(toMediaItems(items), zone.getPlaylist().getIndex() + 1) : Error.REQUEST;
    }

    /** Queues the items at the end. */
    public Error playLast(List<Item> items) {
        Zone zone = getCurrentZone();
        return zone != null ? zone.insert(toMediaItems(items), getPlaylistSize()) : Error.REQUEST;
    }

    public Error clearPlaylist() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.clearPlaylist() : Error.REQUEST;
    }

    /** A saved playlist's MediaItem as it is; another item by its URL (a phone track's is on the web server). */
    private static List<MediaItem> toMediaItems(List<Item> items) {
        List<MediaItem> list = new ArrayList<MediaItem>();
        for (Item item : items) {
            if (item instanceof LocalMediaItem && ((LocalMediaItem) item).getMediaItem() != null) {
                list.add(((LocalMediaItem) item).getMediaItem());
                continue;
            }
            int duration = 0;
            try {
                duration = Integer.parseInt(item.getField(Item.FIELD_DURATION));
            } catch (NumberFormatException e) {
                Log.v(TAG, "no duration for " + item.getTitle());
            }
            list.add(new MediaItem(item.getField(Item.FIELD_URL), item.getTitle(), item.getField(Item.FIELD_ARTIST), duration));
        }
        return list;
    }

    /** The current zone's playlist in order; empty when none. */
    public List<MediaItem> getPlaylistItems() {
        Playlist playlist = playlist();
        return playlist != null ? playlist.getItems() : new ArrayList<MediaItem>();
    }

    /**
     * The player of the current zone with that display name (else its lead) switches to the input.
     */
    public Error selectInput(String playerDisplayName, String input) {
        Zone zone = getCurrentZone();
        if (zone == null) {
            return Error.REQUEST;
        }
        Player target = zone.getLeadPlayer();
        for (Player player : zone.getPlayers()) {
            if (player.getDisplayName().equals(playerDisplayName)) {
                target = player;
            }
        }
        return target.setActiveInputSelector(input);
    }

    public MediaItem getCurrentItem() {
        Playlist playlist = playlist();
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** In ms. */
    public long getCurrentPosition() {
        Zone zone = getCurrentZone();
        return zone != null ? zone.getPosition() : 0;
    }

    /** Zero-based, -1 when none. */
    public int getCurrentIndex() {
        Playlist playlist = playlist();
        return playlist != null ? playlist.getIndex() : -1;
    }

    public int getPlaylistSize() {
        Playlist playlist = playlist();
        return playlist != null ? playlist.getItems().size() : 0;
    }

    /** Whether the current zone is getting its item ready. */
    public boolean isPreparing() {
        Zone zone = getCurrentZone();
        PlayerState state = zone != null ? zone.getPlayerState() : null;
        return state == PlayerState.BUFFERING || state == PlayerState.TRANSITIONING;
    }

    public boolean isPlaylistContainsError() {
        Playlist playlist = playlist();
        return playlist != null && playlist.hasErrors();
    }

    // ------------------------------------------------------------------ firmware

    /** Each device that offers new firmware is reported to OnDeviceUpdateAvailableListener. */
    public void checkForFirmwareUpdate() {
        checkForFirmwareUpdate(getAllDevices());
    }

    public void checkForFirmwareUpdate(List<Device> devices) {
        for (Device device : devices) {
            device.checkForFirmwareUpdate();
        }
    }

    public boolean getDevicesHaveFirmwareUpdate() {
        for (Device device : getAllDevices()) {
            if (device.haveNewFirmware()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the update; the device is among the updating devices until the update ends. */
    public Error performFirmwareUpdate(Device device) {
        synchronized (this) {
            if (!mUpdatingDevices.contains(device)) {
                mUpdatingDevices.add(device);
                mUpdatingDeviceNames.add(device.getDisplayName());
            }
        }
        Error error = device.startFirmwareUpdate();
        if (error != null) {
            removeUpdating(device);
        }
        return error;
    }

    /** The devices whose update runs (also while they restart and are off the network). */
    public synchronized List<Device> getUpdatingDevices() {
        return new ArrayList<Device>(mUpdatingDevices);
    }

    /** Their names when the update started, in the same order. */
    public synchronized List<String> getUpdatingDeviceNames() {
        return new ArrayList<String>(mUpdatingDeviceNames);
    }

    public synchronized boolean getDevicesInUpdatingState() {
        for (Device device : mUpdatingDevices) {
            if (device.getUpdateStatus() == UpdateStatus.UPDATING) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean removeUpdating(Device device) {
        int index = mUpdatingDevices.indexOf(device);
        if (index < 0) {
            return false;
        }
        mUpdatingDevices.remove(index);
        mUpdatingDeviceNames.remove(index);
        return true;
    }

    // ------------------------------------------------------------------ device settings

    public boolean isPasswordEnabled(String playerID) {
        Device device = getDevice(playerID);
        return device != null && device.isPasswordEnabled();
    }

    /** Turns the password on; false when one is on already. */
    public boolean setPassword(String playerID, String password) {
        Device device = getDevice(playerID);
        return device != null && !device.isPasswordEnabled() && password != null && !password.isEmpty()
                && device.setPassword("", password) == null;
    }

    public boolean changePassword(String playerID, String oldPassword, String newPassword) {
        Device device = getDevice(playerID);
        return device != null && device.isPasswordEnabled() && newPassword != null && !newPassword.isEmpty()
                && device.setPassword(oldPassword, newPassword) == null;
    }

    public boolean removePassword(String playerID, String password) {
        Device device = getDevice(playerID);
        return device != null && device.isPasswordEnabled() && device.setPassword(password, "") == null;
    }

    /** Factory name, volume, inputs and no password; the speaker then restarts. */
    public boolean factoryReset(String playerID) {
        Device device = getDevice(playerID);
        return device != null && device.factoryReset() == null;
    }

    /** The speaker leaves the network and comes back a moment later. */
    public boolean restart(String playerID) {
        Device device = getDevice(playerID);
        return device != null && device.restart() == null;
    }

    // ------------------------------------------------------------------ Wi-Fi setup of new speakers

    /** The speakers awaiting Wi-Fi setup. */
    public synchronized List<Device> getOnboardees() {
        return mController != null ? mController.getOnboardees() : new ArrayList<Device>();
    }

    /** Connects to a speaker awaiting setup; it is then the connected device. */
    public synchronized boolean connectToOnboardee(Device device) {
        if (!getOnboardees().contains(device)) {
            return false;
        }
        mConnectedDevice = device;
        return true;
    }

    /** The speaker last connected to (also after it joined the network). */
    public synchronized Device getConnectedDevice() {
        return mConnectedDevice;
    }

    /** The networks in range of the connected speaker while it awaits setup. */
    public synchronized List<ScanInfo> getOnboardeeScanInfos() {
        return mController != null ? mController.scan(mConnectedDevice) : new ArrayList<ScanInfo>();
    }

    /** Joins the connected speaker to the network; false when it refuses (e.g. a wrong password). */
    public synchronized boolean connectOnboardeeToNetwork(String ssid, String password) {
        return mController != null && mController.onboard(mConnectedDevice, ssid, password) == null;
    }

    public boolean renameDevice(Device device, String name) {
        return device != null && device.setDisplayName(name) == null;
    }

    // ------------------------------------------------------------------ listeners

    private synchronized Set<Object> listeners(Class<?> type) {
        Set<Object> set = mListeners.get(type);
        if (set == null) {
            set = new CopyOnWriteArraySet<Object>();
            mListeners.put(type, set);
        }
        return set;
    }

    private void add(Class<?> type, Object listener) {
        if (listener != null) {
            listeners(type).add(listener);
        }
    }

    private void remove(Class<?> type, Object listener) {
        listeners(type).remove(listener);
    }

    /** Calls each listener of the type that is still registered (on the main thread; none in standby). */
    private <T> void fire(Class<T> type, Call<T> call) {
        if (isStandby()) {
            return;
        }
        Set<Object> set = listeners(type);
        for (Object listener : set) {
            if (set.contains(listener)) {
                call.on(type.cast(listener));
            }
        }
    }

    /** Runs the task on the main thread unless the manager was stopped or restarted since run. */
    private void post(final int run, final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayToManager.this) {
                    if (run != mRun) {
                        return;
                    }
                }
                task.run();
            }
        });
    }

    public void addOnPlayersListChangedListener(OnPlayersListChangedListener l) { add(OnPlayersListChangedListener.class, l); }
    public void removeOnPlayersListChangedListener(OnPlayersListChangedListener l) { remove(OnPlayersListChangedListener.class, l); }
    public void addOnCurrentZoneSelectedListener(OnCurrentZoneSelectedListener l) { add(OnCurrentZoneSelectedListener.class, l); }
    public void removeOnCurrentZoneSelectedListener(OnCurrentZoneSelectedListener l) { remove(OnCurrentZoneSelectedListener.class, l); }
    public void addOnPlayerStateChangedListener(OnPlayerStateChangedListener l) { add(OnPlayerStateChangedListener.class, l); }
    public void removeOnPlayerStateChangedListener(OnPlayerStateChangedListener l) { remove(OnPlayerStateChangedListener.class, l); }
    public void addOnPlaylistChangedListener(OnPlaylistChangedListener l) { add(OnPlaylistChangedListener.class, l); }
    public void removeOnPlaylistChangedListener(OnPlaylistChangedListener l) { remove(OnPlaylistChangedListener.class, l); }
    public void addOnCurrentZonePlaybackErrorListener(OnCurrentZonePlaybackErrorListener l) { add(OnCurrentZonePlaybackErrorListener.class, l); }
    public void removeOnCurrentZonePlaybackErrorListener(OnCurrentZonePlaybackErrorListener l) { remove(OnCurrentZonePlaybackErrorListener.class, l); }
    public void addOnCurrentZoneControlsChangedListener(OnCurrentZoneControlsChangedListener l) { add(OnCurrentZoneControlsChangedListener.class, l); }
    public void removeOnCurrentZoneControlsChangedListener(OnCurrentZoneControlsChangedListener l) { remove(OnCurrentZoneControlsChangedListener.class, l); }
    public void addOnPlayerVolumeChangedListener(OnPlayerVolumeChangedListener l) { add(OnPlayerVolumeChangedListener.class, l); }
    public void removeOnPlayerVolumeChangedListener(OnPlayerVolumeChangedListener l) { remove(OnPlayerVolumeChangedListener.class, l); }
    public void addOnPlayerVolumeEnabledChangedListener(OnPlayerVolumeEnabledChangedListener l) { add(OnPlayerVolumeEnabledChangedListener.class, l); }
    public void removeOnPlayerVolumeEnabledChangedListener(OnPlayerVolumeEnabledChangedListener l) { remove(OnPlayerVolumeEnabledChangedListener.class, l); }
    public void addOnPlayerInterruptibleChangedListener(OnPlayerInterruptibleChangedListener l) { add(OnPlayerInterruptibleChangedListener.class, l); }
    public void removeOnPlayerInterruptibleChangedListener(OnPlayerInterruptibleChangedListener l) { remove(OnPlayerInterruptibleChangedListener.class, l); }
    public void addOnCurrentPlayerInterruptibleChangedListener(OnCurrentPlayerInterruptibleChangedListener l) { add(OnCurrentPlayerInterruptibleChangedListener.class, l); }
    public void removeOnCurrentPlayerInterruptibleChangedListener(OnCurrentPlayerInterruptibleChangedListener l) { remove(OnCurrentPlayerInterruptibleChangedListener.class, l); }
    public void addOnPlayerPartyModeEnabledChangedListener(OnPlayerPartyModeEnabledChangedListener l) { add(OnPlayerPartyModeEnabledChangedListener.class, l); }
    public void removeOnPlayerPartyModeEnabledChangedListener(OnPlayerPartyModeEnabledChangedListener l) { remove(OnPlayerPartyModeEnabledChangedListener.class, l); }
    public void addOnZoneIDChangedListener(OnZoneIDChangedListener l) { add(OnZoneIDChangedListener.class, l); }
    public void removeOnZoneIDChangedListener(OnZoneIDChangedListener l) { remove(OnZoneIDChangedListener.class, l); }
    public void addOnDeviceListChangedListener(OnDeviceListChangedListener l) { add(OnDeviceListChangedListener.class, l); }
    public void removeOnDeviceListChangedListener(OnDeviceListChangedListener l) { remove(OnDeviceListChangedListener.class, l); }
    public void addOnDeviceUpdateAvailable(OnDeviceUpdateAvailableListener l) { add(OnDeviceUpdateAvailableListener.class, l); }
    public void removeOnDeviceUpdateAvailable(OnDeviceUpdateAvailableListener l) { remove(OnDeviceUpdateAvailableListener.class, l); }
    public void addOnDeviceUpdateStatusChangedListener(OnDeviceUpdateStatusChangedListener l) { add(OnDeviceUpdateStatusChangedListener.class, l); }
    public void removeOnDeviceUpdateStatusChangedListener(OnDeviceUpdateStatusChangedListener l) { remove(OnDeviceUpdateStatusChangedListener.class, l); }
    public void addOnDeviceUpdatingRemovedListener(OnDeviceUpdatingRemovedListener l) { add(OnDeviceUpdatingRemovedListener.class, l); }
    public void removeOnDeviceUpdatingRemovedListener(OnDeviceUpdatingRemovedListener l) { remove(OnDeviceUpdatingRemovedListener.class, l); }

    // ------------------------------------------------------------------ what the speakers report

    /** Hears the speakers (on the SDK's thread) and passes it on, on the main thread. */
    private class Speakers implements Controller.Listener {
        private final int mMyRun;

        Speakers(int run) {
            mMyRun = run;
        }

        private void post(Runnable task) {
            PlayToManager.this.post(mMyRun, task);
        }

        private boolean isCurrent(Zone zone) {
            return zone != null && zone == getCurrentZone();
        }

        /** Control states of the current zone depend on its state, playlist, players. */
        private void controlsMayChange(Zone zone) {
            if (isCurrent(zone)) {
                fire(OnCurrentZoneControlsChangedListener.class, l -> l.onControlsEnabledChanged());
            }
        }

        /** With no current zone, the last one's lead coming back makes its zone current again. */
        private void takeBack() {
            String lead;
            synchronized (PlayToManager.this) {
                lead = mCurrentZone == null ? mLastLeadID : null;
            }
            Zone zone = lead != null ? getZoneFromPlayerID(lead) : null;
            if (zone != null) {
                select(zone, false);
            }
        }

        @Override
        public void onZoneAdded(final Zone zone) {
            post(() -> {
                fire(OnPlayersListChangedListener.class, l -> l.onZoneAdded(zone));
                takeBack();
            });
        }

        @Override
        public void onZoneRemoved(final Zone zone) {
            post(() -> {
                boolean lost;
                synchronized (PlayToManager.this) {
                    lost = zone == mCurrentZone;
                    if (lost) {
                        mCurrentZone = null;
                    }
                }
                fire(OnPlayersListChangedListener.class, l -> l.onZoneRemoved(zone));
                if (lost) {
                    // The zone's lead may have moved into another zone; else there is none now.
                    takeBack();
                    if (getCurrentZone() == null) {
                        fire(OnCurrentZoneSelectedListener.class, l -> l.onCurrentZoneSelected(false));
                    }
                }
            });
        }

        @Override
        public void onZonePlayersChanged(final Zone zone) {
            post(() -> {
                if (isCurrent(zone)) {
                    synchronized (PlayToManager.this) {
                        mLastZoneDisplayName = zone.getDisplayName();
                        // The zone may have emptied since (its removal follows): keep the last lead.
                        mLastLeadID = zone.getLeadPlayer() != null ? zone.getLeadPlayer().getID() : mLastLeadID;
                    }
                }
                fire(OnPlayersListChangedListener.class, l -> l.onPlayersListChanged(zone));
                controlsMayChange(zone);
            });
        }

        @Override
        public void onZoneIDChanged(final Zone zone, final String previousID) {
            post(() -> fire(OnZoneIDChangedListener.class, l -> l.onZoneIDChanged(zone, previousID)));
        }

        @Override
        public void onZoneDisplayNameChanged(final Zone zone) {
            post(() -> {
                if (isCurrent(zone)) {
                    synchronized (PlayToManager.this) {
                        mLastZoneDisplayName = zone.getDisplayName();
                    }
                }
                fire(OnPlayersListChangedListener.class, l -> l.onZoneDisplayNameChanged(zone));
            });
        }

        @Override
        public void onPlayerStateChanged(final Zone zone) {
            post(() -> {
                fire(OnPlayerStateChangedListener.class, l -> l.onPlayerStateChanged(zone));
                controlsMayChange(zone);
            });
        }

        @Override
        public void onPlaylistChanged(final Zone zone) {
            post(() -> {
                fire(OnPlaylistChangedListener.class, l -> l.onPlaylistChanged(zone));
                controlsMayChange(zone);
            });
        }

        @Override
        public void onPlaylistIndexChanged(final Zone zone, final int index, final int nextIndex) {
            post(() -> {
                fire(OnPlaylistChangedListener.class, l -> l.onPlaylistCurrentIndexChanged(zone, index));
                fire(OnPlaylistChangedListener.class, l -> l.onPlaylistNextIndexChanged(zone, nextIndex));
                controlsMayChange(zone);
            });
        }

        /** The current zone's errors go to its listeners and show as the playback error toast. */
        @Override
        public void onPlaybackError(final Zone zone, final int index, final Error error, final String description) {
            post(() -> {
                if (!isCurrent(zone)) {
                    return;
                }
                fire(OnCurrentZonePlaybackErrorListener.class, l -> l.onPlaybackError(index, error, description));
                fire(OnCurrentZonePlaybackErrorListener.class, l -> l.onPlaybackErrorListChanged(index));
                List<MediaItem> items = zone.getPlaylist().getItems();
                if (mApp != null && !isStandby()) {
                    mApp.showPlayBackErrorToast(index < items.size() ? items.get(index).getTitle() : null, error, description);
                }
            });
        }

        @Override
        public void onLoopModeChanged(final Zone zone, final LoopMode loopMode) {
            post(() -> {
                if (isCurrent(zone)) {
                    fire(OnCurrentZoneControlsChangedListener.class, l -> l.onLoopModeChanged(loopMode));
                }
            });
        }

        @Override
        public void onShuffleModeChanged(final Zone zone, final ShuffleMode shuffleMode) {
            post(() -> {
                if (isCurrent(zone)) {
                    fire(OnCurrentZoneControlsChangedListener.class, l -> l.onShuffleModeChanged(shuffleMode));
                }
            });
        }

        @Override
        public void onVolumeChanged(final Player player, final int volume) {
            post(() -> fire(OnPlayerVolumeChangedListener.class, l -> l.onVolumeChanged(player, volume)));
        }

        @Override
        public void onInterruptibleChanged(final Player player, final boolean interruptible) {
            post(() -> {
                fire(OnPlayerInterruptibleChangedListener.class, l -> l.onInterruptibleChanged(player, interruptible));
                Zone zone = getCurrentZone();
                if (zone != null && zone.getPlayers().contains(player)) {
                    fire(OnCurrentPlayerInterruptibleChangedListener.class, l -> l.onCurrentPlayerInterruptibleChanged(player));
                    controlsMayChange(zone);
                }
            });
        }

        @Override
        public void onPartyModeEnabledChanged(final Player player, final boolean enabled) {
            post(() -> fire(OnPlayerPartyModeEnabledChangedListener.class,
                    l -> l.onPlayerPartyModeEnabledChangedListener(player, enabled)));
        }

        @Override
        public void onDeviceAdded(final Device device) {
            post(() -> fire(OnDeviceListChangedListener.class, l -> l.onDeviceAdded(device)));
        }

        @Override
        public void onDeviceRemoved(final Device device) {
            post(() -> fire(OnDeviceListChangedListener.class, l -> l.onDeviceRemoved(device)));
        }

        @Override
        public void onDeviceDisplayNameChanged(final Device device) {
            post(() -> fire(OnDeviceListChangedListener.class, l -> l.onDeviceDisplayNameChanged(device)));
        }

        @Override
        public void onDeviceConnectionStateChanged(final Device device, final ConnectionState state) {
            post(() -> fire(OnDeviceListChangedListener.class, l -> l.onDeviceConnectionStateChanged(device, state)));
        }

        @Override
        public void onUpdateAvailable(final Device device) {
            post(() -> fire(OnDeviceUpdateAvailableListener.class, l -> l.onDeviceUpdateAvailable(device)));
        }

        /** An update that ended (any status but UPDATING) leaves the updating devices. */
        @Override
        public void onUpdateStatusChanged(final Device device, final UpdateStatus status) {
            post(() -> {
                fire(OnDeviceUpdateStatusChangedListener.class,
                        l -> l.onDeviceUpdateStatusChanged(device.getDisplayName(), status));
                if (status != UpdateStatus.UPDATING && removeUpdating(device)) {
                    fire(OnDeviceUpdatingRemovedListener.class, l -> l.onDeviceUpdatingRemoved(device));
                }
            });
        }

        @Override
        public void onUpdateProgressChanged(final Device device, final double progress) {
            post(() -> fire(OnDeviceUpdateStatusChangedListener.class,
                    l -> l.onDeviceUpdateProgressChanged(device.getDisplayName(), progress)));
        }

        @Override
        public void onPhysicalRebootRequired(final Device device) {
            post(() -> fire(OnDeviceUpdateStatusChangedListener.class,
                    l -> l.onDeviceUpdatePhysicalRebootRequired(device.getDisplayName())));
        }
    }
}
