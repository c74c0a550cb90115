// Stand-in for the lock maker's SDK (no registry serves it): a lock as the SDK models it.
package com.linka.linkaapikit.module.model;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;

public class Linka {
    public String lock_mac_address;
    public boolean isUnlocked;
    public boolean isConnected;

    public String getMACAddress() {
        return lock_mac_address;
    }

    public static Linka makeLinka(BluetoothLEDevice device) {
        Linka linka = new Linka();
        linka.lock_mac_address = device.getDevice().getAddress();
        return linka;
    }
}
