// Stand-in for the lock maker's SDK (no registry serves it): the lock's info report. The stand-in
// lock sends none.
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockInfoPacket {
    private final Integer cmdType;

    public LockInfoPacket(int cmdType) {
        this.cmdType = cmdType;
    }

    public Integer getCmdType() {
        return cmdType;
    }
}
