// Stand-in for the lock maker's SDK and for the Bluetooth lock behind its controller. The lock
// starts locked; events reach the listeners at once, on the calling thread.
package com.linka.linkaapikit.module.widget;

import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.model.Linka;

public class LockController {

    public interface OnRefreshListener {
        void onRefresh(LockController lockController);

        void onRefreshSettings(LockController lockController);
    }

    public interface LinkaBLEConnectionManager {
        void onConnect(LockController lockController);

        void onLostConnection(LockController lockController);

        void onSettled(LockController lockController);

        void onReadRSSI(LockController lockController, int rssi);
    }

    public interface LinkaBLECommunicationManager {
        void onFetchLockStatusPacket(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockSettingsPacket(LockController lockController, LockSettingPacket lockSettingPacket);

        void onFetchLockContextPacket(LockController lockController, LockContextPacket lockContextPacket);

        void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lockInfoPacket);

        void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lockStatusPacket);

        void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lockStatusPacket);
    }

    /** The battery percentage that the lock reports. */
    public static int batteryPercent = 100;

    /** While true the shackle is stuck: an unlock leaves the lock locked. */
    public static boolean jammed;

    private final Linka linka;
    private OnRefreshListener onRefreshListener;
    private LinkaBLEConnectionManager connectionManager;
    private LinkaBLECommunicationManager communicationManager;

    public LockController(Linka linka) {
        this.linka = linka;
    }

    public Linka getLinka() {
        return linka;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setConnectionManager(LinkaBLEConnectionManager manager) {
        connectionManager = manager;
    }

    public void setCommunicationManager(LinkaBLECommunicationManager manager) {
        communicationManager = manager;
    }

    /** The stand-in's lock needs no set-up before a connect. */
    public void initialize() {
    }

    /**
     * autoReconnect is ignored here: the connect succeeds at once, without any Bluetooth LE link,
     * and onConnect, the status report and onSettled all run on the calling thread, while the
     * SDK's controller connects to the lock over Bluetooth LE.
     */
    public void doConnectDevice(boolean autoReconnect) {
        linka.isConnected = true;
        connectionManager.onConnect(this);
        reportStatus();
        if (linka.isConnected) {
            connectionManager.onSettled(this);
        }
    }

    public void doDisconnectDevice() {
        if (!linka.isConnected) {
            return;
        }
        linka.isConnected = false;
        connectionManager.onLostConnection(this);
    }

    public void doLock() {
        setUnlocked(false);
    }

    public void doUnlock() {
        setUnlocked(!jammed);
    }

    private void setUnlocked(boolean unlocked) {
        if (!linka.isConnected) {
            return;
        }
        linka.isUnlocked = unlocked;
        reportStatus();
    }

    private void reportStatus() {
        LockStatusPacket.LockState state = linka.isUnlocked ? LockStatusPacket.LockState.UNLOCKED : LockStatusPacket.LockState.LOCKED;
        communicationManager.onFetchLockStatusPacket(this, new LockStatusPacket(state, batteryPercent));
    }
}
