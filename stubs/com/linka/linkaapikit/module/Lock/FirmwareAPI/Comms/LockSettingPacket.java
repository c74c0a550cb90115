// Stand-in for the lock maker's SDK (no registry serves it): one of the lock's settings. The
// stand-in lock sends none.
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockSettingPacket {
    private final int settingIndex;

    public LockSettingPacket(int settingIndex) {
        this.settingIndex = settingIndex;
    }

    public int settingIndex() {
        return settingIndex;
    }
}
