// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.List;

/**
 * A speaker as a device: its name, password, firmware and restarts. Its audio side is its Player
 * (same ID).
 */
public class Device {
    private final Controller mNet;
    private final String mID;
    final Player mPlayer;
    private final String mFactoryName;
    private final String mFirmwareEnd; // how the offered update ends: none (no update), ok, fail, lowbattery, reboot
    private String mName;
    private String mPassword; // "" = off
    boolean mOnboarded;
    boolean mOnline;
    private boolean mNewFirmware;
    private UpdateStatus mUpdateStatus = UpdateStatus.NONE;
    private double mProgress;
    private boolean mPhysicalRebootRequired;

    Device(Controller net, String id, String name, boolean partyMode, int volume, String firmwareEnd,
            boolean onboarded, List<String> inputs, boolean interruptible, String password) {
        mNet = net;
        mID = id;
        mName = name;
        mFactoryName = name;
        mFirmwareEnd = firmwareEnd;
        mNewFirmware = !firmwareEnd.equals("none");
        mOnboarded = onboarded;
        mPassword = password;
        mPlayer = new Player(net, this, partyMode, volume, inputs, interruptible);
    }

    public String getID() {
        return mID;
    }

    public String getDisplayName() {
        synchronized (mNet) {
            return mName;
        }
    }

    /** Renames the speaker. */
    public Error setDisplayName(String name) {
        synchronized (mNet) {
            if (name == null || name.trim().isEmpty()) {
                return Error.REQUEST;
            }
            mName = name.trim();
            mNet.send(l -> l.onDeviceDisplayNameChanged(this));
            Zone zone = mPlayer.mZone;
            if (zone != null) {
                mNet.send(l -> l.onZoneDisplayNameChanged(zone));
            }
            return null;
        }
    }

    public boolean isPasswordEnabled() {
        synchronized (mNet) {
            return !mPassword.isEmpty();
        }
    }

    /**
     * Sets a new password ("" or null turns it off). While one is on, currentPassword must be it.
     */
    public Error setPassword(String currentPassword, String newPassword) {
        synchronized (mNet) {
            if (!mOnline) {
                return Error.NETWORK;
            }
            if (!mPassword.isEmpty() && !mPassword.equals(currentPassword)) {
                return Error.REQUEST;
            }
            mPassword = newPassword != null ? newPassword : "";
            return null;
        }
    }

    /** The speaker goes off the network and comes back after the reboot time. */
    public Error restart() {
        synchronized (mNet) {
            if (!mOnline) {
                return Error.NETWORK;
            }
            mNet.offline(this);
            mNet.later(mNet.mRebootMillis, () -> mNet.online(this));
            return null;
        }
    }

    /** Back to its factory name, volume, inputs and no password, then it restarts. */
    public Error factoryReset() {
        synchronized (mNet) {
            if (!mOnline) {
                return Error.NETWORK;
            }
            mName = mFactoryName;
            mPassword = "";
            mPlayer.reset();
            return restart();
        }
    }

    public boolean haveNewFirmware() {
        synchronized (mNet) {
            return mNewFirmware;
        }
    }

    /** Reports onUpdateAvailable when this device offers new firmware. */
    public void checkForFirmwareUpdate() {
        synchronized (mNet) {
            if (mOnline && mNewFirmware && mUpdateStatus == UpdateStatus.NONE) {
                mNet.send(l -> l.onUpdateAvailable(this));
            }
        }
    }

    public UpdateStatus getUpdateStatus() {
        synchronized (mNet) {
            return mUpdateStatus;
        }
    }

    /** 0 to 100. */
    public double getFirmwareUpdateProgress() {
        synchronized (mNet) {
            return mProgress;
        }
    }

    public boolean isFirmwareUpdateProgressSupported() {
        return true;
    }

    public boolean isPhysicalRebootRequired() {
        synchronized (mNet) {
            return mPhysicalRebootRequired;
        }
    }

    /**
     * Downloads the offered firmware in ten steps over the firmware time, restarts with it and
     * reports how it ended (a low battery refuses it at once; a failing one stops half-way).
     */
    public Error startFirmwareUpdate() {
        synchronized (mNet) {
            if (!mOnline || !mNewFirmware || mUpdateStatus == UpdateStatus.UPDATING) {
                return Error.REQUEST;
            }
            if (mFirmwareEnd.equals("lowbattery")) {
                status(UpdateStatus.LOW_BATTERY);
                return null;
            }
            mProgress = 0;
            status(UpdateStatus.UPDATING);
            step();
            return null;
        }
    }

    private void step() {
        double progress = mProgress;
        mNet.send(l -> l.onUpdateProgressChanged(this, progress));
        mNet.later(mNet.mFirmwareMillis / 10, () -> {
            mProgress += 10;
            if (mFirmwareEnd.equals("fail") && mProgress >= 50) {
                status(UpdateStatus.FAILED);
                mUpdateStatus = UpdateStatus.NONE;
            } else if (mProgress < 100) {
                step();
            } else {
                mNet.send(l -> l.onUpdateProgressChanged(this, 100));
                mNet.offline(this);
                mNet.later(mNet.mRebootMillis, () -> {
                    mNewFirmware = false;
                    mPhysicalRebootRequired = mFirmwareEnd.equals("reboot");
                    mNet.online(this);
                    status(UpdateStatus.SUCCESSFUL);
                    if (mPhysicalRebootRequired) {
                        mNet.send(l -> l.onPhysicalRebootRequired(this));
                    } else {
                        mUpdateStatus = UpdateStatus.NONE;
                    }
                });
            }
        });
    }

    private void status(UpdateStatus status) {
        mUpdateStatus = status;
        mNet.send(l -> l.onUpdateStatusChanged(this, status));
    }
}
