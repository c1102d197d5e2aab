// Stands in for the speaker controller SDK (a device SDK that can't be had here). The speakers it
// simulates are read from a plain data file (stubs/speakers.txt, or the file named by the system
// property speakers.file); each keeps its own state and reports changes to the Listener.
package com.qualcomm.qce.allplay.controllersdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The speakers on the network, as a controller sees them. All state is guarded by this object's
 * monitor; the Listener is called on the controller's own event thread ("speakers"), in the order
 * the changes happened. Commands (on Zone, Player, Device and here) return at once, null on success
 * or the Error; what they change is reported through the Listener.
 *
 * Data file: one entry a line, "kind: key=value | key=value ...", '#' starts a comment line.
 * <pre>
 * speaker: id=... | name=... | party=yes|no | volume=0..100 | wifi=yes|no (no: awaits Wi-Fi setup)
 *          | firmware=none|ok|fail|lowbattery|reboot (the end of the offered update; none: up to date)
 *          | inputs=wifi,linein,... (the first is the network input) | interruptible=yes|no | password=...
 * network: ssid=... | auth=OPEN|WEP|WPA|WPA2|UNKNOWN | password=...   (networks in range of the speakers)
 * timing:  firmwareMillis=... (a firmware update's run) | rebootMillis=... (a speaker's absence on restart)
 * </pre>
 */
public class Controller {
    public static final String FILE_PROPERTY = "speakers.file";
    public static final int MAX_VOLUME = 100;

    public interface Listener {
        void onZoneAdded(Zone zone);
        void onZoneRemoved(Zone zone);
        void onZonePlayersChanged(Zone zone);
        void onZoneIDChanged(Zone zone, String previousID);
        void onZoneDisplayNameChanged(Zone zone);
        void onPlayerStateChanged(Zone zone);
        void onPlaylistChanged(Zone zone);
        void onPlaylistIndexChanged(Zone zone, int index, int nextIndex);
        void onPlaybackError(Zone zone, int index, Error error, String description);
        void onLoopModeChanged(Zone zone, LoopMode loopMode);
        void onShuffleModeChanged(Zone zone, ShuffleMode shuffleMode);
        void onVolumeChanged(Player player, int volume);
        void onInterruptibleChanged(Player player, boolean interruptible);
        void onPartyModeEnabledChanged(Player player, boolean enabled);
        void onDeviceAdded(Device device);
        void onDeviceRemoved(Device device);
        void onDeviceDisplayNameChanged(Device device);
        void onDeviceConnectionStateChanged(Device device, ConnectionState state);
        void onUpdateAvailable(Device device);
        void onUpdateStatusChanged(Device device, UpdateStatus status);
        void onUpdateProgressChanged(Device device, double progress);
        void onPhysicalRebootRequired(Device device);
    }

    /** Something to tell the listener. */
    interface Event {
        void send(Listener listener);
    }

    private final Listener mListener;
    private final ScheduledExecutorService mThread;
    private final List<Device> mSpeakers = new ArrayList<Device>();
    final List<Zone> mZones = new ArrayList<Zone>();
    private final List<String[]> mNetworks = new ArrayList<String[]>(); // ssid, auth, password
    long mFirmwareMillis = 5000;
    long mRebootMillis = 2000;
    private boolean mStopped;

    /** Reads the data file; nothing is reported before start(). */
    public Controller(Listener listener) throws IOException {
        mListener = listener;
        mThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "speakers");
            t.setDaemon(true);
            return t;
        });
        String path = System.getProperty(FILE_PROPERTY, "stubs/speakers.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (line.trim().startsWith("#") || colon < 0) {
                    continue;
                }
                Map<String, String> v = new HashMap<String, String>();
                for (String field : line.substring(colon + 1).split("\\|")) {
                    int eq = field.indexOf('=');
                    if (eq > 0) {
                        v.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
                    }
                }
                String kind = line.substring(0, colon).trim();
                if (kind.equals("speaker")) {
                    String inputs = get(v, "inputs", "");
                    mSpeakers.add(new Device(this, v.get("id"), get(v, "name", v.get("id")),
                            !get(v, "party", "yes").equals("no"), Integer.parseInt(get(v, "volume", "50")),
                            get(v, "firmware", "none"), !get(v, "wifi", "yes").equals("no"),
                            inputs.isEmpty() ? new ArrayList<String>() : Arrays.asList(inputs.split("\\s*,\\s*")),
                            !get(v, "interruptible", "yes").equals("no"), get(v, "password", "")));
                } else if (kind.equals("network")) {
                    mNetworks.add(new String[] {v.get("ssid"), get(v, "auth", "OPEN"), get(v, "password", "")});
                } else if (kind.equals("timing")) {
                    mFirmwareMillis = Long.parseLong(get(v, "firmwareMillis", "" + mFirmwareMillis));
                    mRebootMillis = Long.parseLong(get(v, "rebootMillis", "" + mRebootMillis));
                }
            }
        } finally {
            in.close();
        }
    }

    private static String get(Map<String, String> values, String key, String otherwise) {
        String value = values.get(key);
        return value != null ? value : otherwise;
    }

    /** The speakers on Wi-Fi come online, each in a zone of its own. */
    public synchronized void start() {
        for (Device device : mSpeakers) {
            if (device.mOnboarded) {
                online(device);
            }
        }
    }

    /** Stops reporting and the simulation's timers; the speakers' state stays as it is. */
    public synchronized void stop() {
        mStopped = true;
        mThread.shutdownNow();
    }

    public synchronized List<Zone> getZones() {
        return new ArrayList<Zone>(mZones);
    }

    /** The speakers on the network (not those awaiting Wi-Fi setup), in data file order. */
    public synchronized List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        for (Device device : mSpeakers) {
            if (device.mOnline) {
                devices.add(device);
            }
        }
        return devices;
    }

    public synchronized List<Player> getPlayers() {
        List<Player> players = new ArrayList<Player>();
        for (Device device : getDevices()) {
            players.add(device.mPlayer);
        }
        return players;
    }

    /** A new zone of these players (the first leads); each leaves the zone it was in. */
    public synchronized Zone createZone(List<Player> players) {
        if (players.isEmpty()) {
            return null;
        }
        for (Player player : players) {
            leaveZone(player);
        }
        Zone zone = new Zone(this, players);
        mZones.add(zone);
        send(l -> l.onZoneAdded(zone));
        return zone;
    }

    // ------------------------------------------------------------------ Wi-Fi setup (onboarding)

    /** The speakers awaiting Wi-Fi setup. */
    public synchronized List<Device> getOnboardees() {
        List<Device> devices = new ArrayList<Device>();
        for (Device device : mSpeakers) {
            if (!device.mOnboarded) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** The networks in range of a speaker awaiting Wi-Fi setup (none for another). */
    public synchronized List<ScanInfo> scan(Device onboardee) {
        List<ScanInfo> list = new ArrayList<ScanInfo>();
        if (onboardee != null && !onboardee.mOnboarded) {
            for (String[] network : mNetworks) {
                list.add(new ScanInfo(network[0], ScanInfo.AuthType.valueOf(network[1])));
            }
        }
        return list;
    }

    /**
     * Joins a speaker awaiting setup to a network in its range: open ones take any password,
     * secured ones only theirs, UNKNOWN ones none. The speaker then comes online.
     */
    public synchronized Error onboard(Device onboardee, String ssid, String password) {
        if (onboardee == null || onboardee.mOnboarded) {
            return Error.REQUEST;
        }
        for (String[] network : mNetworks) {
            if (network[0].equals(ssid)) {
                if (network[1].equals("UNKNOWN")
                        || (!network[1].equals("OPEN") && !network[2].equals(password))) {
                    return Error.REQUEST;
                }
                onboardee.mOnboarded = true;
                online(onboardee);
                return null;
            }
        }
        return Error.NETWORK;
    }

    // ------------------------------------------------------------------ inside the stand-in

    /** Queues a report to the listener, on the event thread. */
    synchronized void send(Event event) {
        if (!mStopped) {
            mThread.execute(() -> event.send(mListener));
        }
    }

    /** Runs the task later on the event thread, holding the monitor. */
    synchronized void later(long millis, Runnable task) {
        if (!mStopped) {
            mThread.schedule(() -> {
                synchronized (Controller.this) {
                    if (!mStopped) {
                        task.run();
                    }
                }
            }, millis, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void online(Device device) {
        device.mOnline = true;
        Zone zone = new Zone(this, Arrays.asList(device.mPlayer));
        mZones.add(zone);
        send(l -> l.onDeviceAdded(device));
        send(l -> l.onDeviceConnectionStateChanged(device, ConnectionState.CONNECTED));
        send(l -> l.onZoneAdded(zone));
    }

    synchronized void offline(Device device) {
        leaveZone(device.mPlayer);
        device.mOnline = false;
        send(l -> l.onDeviceConnectionStateChanged(device, ConnectionState.DISCONNECTED));
        send(l -> l.onDeviceRemoved(device));
    }

    /** The player leaves its zone; an emptied zone stops and goes away. */
    synchronized void leaveZone(Player player) {
        Zone zone = player.mZone;
        if (zone == null) {
            return;
        }
        String previousID = zone.getID();
        zone.mPlayers.remove(player);
        player.mZone = null;
        if (zone.mPlayers.isEmpty()) {
            zone.halt();
            mZones.remove(zone);
            send(l -> l.onZoneRemoved(zone));
        } else {
            send(l -> l.onZonePlayersChanged(zone));
            if (!previousID.equals(zone.getID())) {
                send(l -> l.onZoneIDChanged(zone, previousID));
            }
        }
    }
}
