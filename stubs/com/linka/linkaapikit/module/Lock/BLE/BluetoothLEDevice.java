// Stand-in for the lock maker's SDK (no registry serves it): a device seen in a Bluetooth LE scan.
package com.linka.linkaapikit.module.Lock.BLE;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEDevice {
    private final BluetoothDevice device;

    public BluetoothLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean fromScan) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
