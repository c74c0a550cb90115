// Stand-in for the lock maker's SDK (no registry serves it): the lock's context report. The
// stand-in lock sends none.
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockContextPacket {
    private final boolean bondingRequired;

    public LockContextPacket(boolean bondingRequired) {
        this.bondingRequired = bondingRequired;
    }

    public boolean isBondingRequired() {
        return bondingRequired;
    }
}
