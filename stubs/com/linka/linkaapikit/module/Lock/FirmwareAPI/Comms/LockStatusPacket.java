// Stand-in for the lock maker's SDK (no registry serves it): the lock's status report.
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockStatusPacket {
    public enum LockState { LOCKED, UNLOCKED }

    private final LockState lockState;
    private final int batteryPercent;

    public LockStatusPacket(LockState lockState, int batteryPercent) {
        this.lockState = lockState;
        this.batteryPercent = batteryPercent;
    }

    public LockState GetLockState() {
        return lockState;
    }

    public int GetBatteryPercent() {
        return batteryPercent;
    }
}
