// Stand-in for the lock maker's SDK (no registry serves it): Bluetooth LE helpers.
package com.linka.linkaapikit.module.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.model.Linka;

import java.util.List;

public final class BLEHelpers {
    private static Context context;

    private BLEHelpers() {
    }

    public static void initialize(Context appContext) {
        context = appContext;
    }

    /** The device's Bluetooth adapter, or null when it has no Bluetooth LE. */
    public static BluetoothAdapter checkBLESupportForAdapter(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return null;
        }
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Puts this advertisement's device into devices, replacing the entry of the same MAC address,
     * and returns the lock of that MAC in linkas, added if it is new.
     */
    public static Linka upsertBluetoothLEDeviceList(List<BluetoothLEDevice> devices, List<Linka> linkas,
                                                    BluetoothDevice device, int rssi, byte[] scanRecord) {
        String mac = device.getAddress();
        BluetoothLEDevice entry = new BluetoothLEDevice(device, rssi, scanRecord, true);
        devices.removeIf(d -> d.getDevice().getAddress().equalsIgnoreCase(mac));
        devices.add(entry);
        for (Linka linka : linkas) {
            if (linka.getMACAddress().equalsIgnoreCase(mac)) {
                return linka;
            }
        }
        Linka linka = Linka.makeLinka(entry);
        linkas.add(linka);
        return linka;
    }
}
