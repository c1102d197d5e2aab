// Stands in for the speaker controller SDK (a device SDK that can't be had here): see Controller.
package com.qualcomm.qce.allplay.controllersdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A speaker as an audio player: volume, party mode (whether it may join other zones), whether
 * what it plays may be interrupted, its inputs. It belongs to one zone at a time.
 */
public class Player {
    private final Controller mNet;
    private final Device mDevice;
    private final int mFactoryVolume;
    private final List<String> mInputs;
    private int mVolume;
    private boolean mPartyMode;
    private boolean mInterruptible;
    private String mActiveInput;
    Zone mZone;

    Player(Controller net, Device device, boolean partyMode, int volume, List<String> inputs, boolean interruptible) {
        mNet = net;
        mDevice = device;
        mPartyMode = partyMode;
        mFactoryVolume = volume;
        mVolume = volume;
        mInputs = inputs;
        mActiveInput = inputs.isEmpty() ? null : inputs.get(0);
        mInterruptible = interruptible;
    }

    /** Factory volume and the network input. */
    void reset() {
        mVolume = mFactoryVolume;
        mActiveInput = mInputs.isEmpty() ? null : mInputs.get(0);
    }

    /** The zone plays its playlist again: this player is back on its network input. */
    void useNetworkInput() {
        if (!mInputs.isEmpty()) {
            mActiveInput = mInputs.get(0);
        }
    }

    public String getID() {
        return mDevice.getID();
    }

    public String getDisplayName() {
        return mDevice.getDisplayName();
    }

    public int getVolume() {
        synchronized (mNet) {
            return mVolume;
        }
    }

    public int getMaxVolume() {
        return Controller.MAX_VOLUME;
    }

    public boolean isVolumeEnabled() {
        return true;
    }

    /** Clamped to 0..max. */
    public Error setVolume(int volume) {
        synchronized (mNet) {
            if (!mDevice.mOnline) {
                return Error.NETWORK;
            }
            int value = Math.max(0, Math.min(Controller.MAX_VOLUME, volume));
            if (value != mVolume) {
                mVolume = value;
                mNet.send(l -> l.onVolumeChanged(this, value));
            }
            return null;
        }
    }

    public boolean isPartyModeEnabled() {
        synchronized (mNet) {
            return mPartyMode;
        }
    }

    public void setPartyModeEnabled(boolean enabled) {
        synchronized (mNet) {
            if (enabled != mPartyMode) {
                mPartyMode = enabled;
                mNet.send(l -> l.onPartyModeEnabledChanged(this, enabled));
            }
        }
    }

    public boolean isInterruptible() {
        synchronized (mNet) {
            return mInterruptible;
        }
    }

    /** Whether what this player plays may be interrupted by a controller. */
    public void setInterruptible(boolean interruptible) {
        synchronized (mNet) {
            if (interruptible != mInterruptible) {
                mInterruptible = interruptible;
                mNet.send(l -> l.onInterruptibleChanged(this, interruptible));
            }
        }
    }

    public boolean isInputSelectorModeSupported() {
        return !mInputs.isEmpty();
    }

    public List<String> getInputSelectorList() {
        return new ArrayList<String>(mInputs);
    }

    public String getActiveInputSelector() {
        synchronized (mNet) {
            return mActiveInput;
        }
    }

    /**
     * Switches to one of its inputs. When this player leads its zone, the zone plays that input
     * (the first input is the network one: the zone's playlist).
     */
    public Error setActiveInputSelector(String input) {
        synchronized (mNet) {
            if (!mInputs.contains(input)) {
                return Error.REQUEST;
            }
            if (!mInterruptible) {
                return Error.UNINTERRUPTIBLE;
            }
            mActiveInput = input;
            if (mZone != null && mZone.getLeadPlayer() == this) {
                mZone.playInput(input.equals(mInputs.get(0)) ? null : input);
            }
            return null;
        }
    }
}
