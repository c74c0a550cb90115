/*
 * Bridges a React Native app to a Bluetooth lock through the linkaapikit library, offering a check
 * for whether a MAC address is nearby and a lock or unlock command. initialize stores the command,
 * MAC address and JS callback. It reuses the LockController cached on MainApplication when an
 * access token and controller exist. Otherwise it fetches a token, scans for the MAC, pairs
 * through the merchant API, registers listeners on the new controller and connects. Once the
 * connection settles the command is issued, and lock status packets decide the single JSON answer
 * passed to sendCallback. isNearby runs a separate scan with its own callback and timeout.
 */
package com.valmeza.ubikeapp.RNLinka;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valmeza.ubikeapp.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockSettingPacket;
import com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceResponse;
import com.linka.linkaapikit.module.api.ResponseCallback;
import com.linka.linkaapikit.module.helpers.BLEHelpers;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class RNLinkaModule extends ReactContextBaseJavaModule {

    /**
     * Main-looper handler: both scan callbacks post their work here, so the lists, MAC fields and
     * callbacks below are only touched on the main thread; it also runs the pairing-scan timeout.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when BLEHelpers reports no BLE support; every scanning path checks for that before
     * using it.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Filled by BLEHelpers.upsertBluetoothLEDeviceList during a pairing scan, and emptied when a
     * scan starts, when it stops and when the token is fetched again.
     */
    List<BluetoothLEDevice> devices = new ArrayList<>();
    List<Linka> linkaList = new ArrayList<>();

    boolean mScanning = false;
    /**
     * Milliseconds the isNearby scan runs before it reports false, and the pairing scan before it
     * stops.
     */
    private static final int SEARCH_TIME = 10000;

    /**
     * 1 means lock and 2 means unlock, as read by initialize, onSettled and the status-packet
     * handler; any other value issues no command and gets no answer from status packets.
     */
    private int command;
    private String macAddress;
    /**
     * Pending JS callback for the current command; sendCallback clears it, so only the first
     * answer reaches JS.
     */
    private Callback reactNativeCallback;
    int RSSI;

    /**
     * Static, so they hold the latest packets from whichever instance received them and can be
     * read without a module reference.
     */
    public static LockContextPacket lockContextPacket;
    public static LockInfoPacket lockInfoPacket;
    public static LockStatusPacket lockStatusPacket;

    Handler pairingHandler, connectingHandler;
    /**
     * Timeout for the pairing scan: stops scanning and empties the lists when the MAC was not
     * matched within SEARCH_TIME, without calling the JS callback.
     */
    Runnable runnableStopLeDevice = new Runnable() {
        @Override
        public void run() {
            scanDevices(false);
            onStopScan();
            return;
        }
    };

    Runnable runnableStopPairing = new Runnable() {
        @Override
        public void run() {
        }
    };

    Runnable runnableStopConnecting = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static final String TAG = "RNLinka";

    /**
     * Requests the adapter once; a null result leaves isNearby answering false and scanDevices
     * doing nothing.
     */
    public RNLinkaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        BLEHelpers.initialize(this.getReactApplicationContext());
        bluetoothAdapter = BLEHelpers.checkBLESupportForAdapter(getReactApplicationContext());
        if(bluetoothAdapter != null) {
            bluetoothAdapter.isEnabled();
        }
    }

    @ReactMethod
    public void isBusy(Callback callback) {
        // Reports the flag kept by the connection manager, true from onConnect until a lost
        // connection is seen.
        callback.invoke(isConnected);
    }

    @ReactMethod
    public void isNearby(String macAddress, final Callback callback) {
        // LOG_SEPARATOR pads the log with blank lines so each search stands apart in logcat.
        log(LOG_SEPARATOR);
        log("Is Nearby...");
        if(bluetoothAdapter == null) {
            callback.invoke(false);
            log("NO BLUETOOTH...");
            return;
        }

        // These two fields are the shared state between this call, isNearbyScan and
        // runnableStopSearch; a new call overwrites any earlier search's target and callback.
        searchMacAddress = macAddress;
        searchBLEDeviceCallback = callback;
        // The timeout is posted before the scan starts, so a search always ends with one answer:
        // true from isNearbyScan or false from runnableStopSearch. An earlier search's timeout is
        // dropped so the new search gets its full time.
        searchHandler.removeCallbacks(runnableStopSearch);
        searchHandler.postDelayed(runnableStopSearch, SEARCH_TIME);
        bluetoothAdapter.startLeScan(isNearbyScan);
    }

    @ReactMethod
    public void interruptScan() {
        // Shared by a match, a timeout and a JS call; it cancels the pending timeout and stops the
        // presence scan.
        log("Interrupting scan...");
        log(LOG_SEPARATOR);
        searchHandler.removeCallbacks(runnableStopSearch);
        bluetoothAdapter.stopLeScan(isNearbyScan);
    }

    @Override
    public String getName() {
        return "RNLinka";
    }

    private Callback searchBLEDeviceCallback;

    private String searchMacAddress = "";

    private String prevLockState = null;
    private boolean searchTimedOut = false;

    BluetoothAdapter.LeScanCallback isNearbyScan = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // The scan callback hands the work to the main-looper handler so the match check and
            // the callback fields are not raced by another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // MAC addresses are compared without regard to case, so "AA:BB" matches
                    // "aa:bb".
                    if(device.getAddress().equalsIgnoreCase(searchMacAddress)) {
                        log("FOUND DEVICE!!!!!");

                        // A result still queued after a match or timeout finds the callback
                        // cleared and invokes nothing.
                        if(searchBLEDeviceCallback != null) {
                            searchBLEDeviceCallback.invoke(true);
                        }
                        searchMacAddress = "";
                        searchBLEDeviceCallback = null;
                        interruptScan();
                    } else {
                        return;
                    }
                }
            });
        }
    };

    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Linka upsertedLinka;

                    // Logging only happens once a lock device has already been chosen earlier in
                    // the app's run.
                    if(MainApplication.currentBluetoothDevice != null) {
                        log("Device found: " + device.getAddress());
                    }

                    // Any device other than the target MAC is dropped before it touches the lists.
                    if(linkaList == null || !device.getAddress().equalsIgnoreCase(macAddress)) {
                        return;
                    }

                    // Adds or updates this device in devices and linkaList, returning the Linka
                    // built for it, or null when none was.
                    upsertedLinka = BLEHelpers.upsertBluetoothLEDeviceList(devices, linkaList, device, rssi, scanRecord);

                    if(upsertedLinka == null || !upsertedLinka.getMACAddress().equalsIgnoreCase(macAddress)) {
                        return;
                    }

                    // Scanning stops and its timeout is removed before pairing starts.
                    scanDevices(false);

                    MainApplication.currentBluetoothDevice = device;

                    BluetoothLEDevice matchedDevice = null;

                    // Finds the matching BluetoothLEDevice among the upserted entries; when none
                    // is found, no pairing is attempted and the scan stays stopped.
                    for (final BluetoothLEDevice ble : devices) {
                        if (ble.getDevice().getAddress().equalsIgnoreCase(macAddress)) {
                            log("Matched BLE Device");
                            matchedDevice = ble;
                            break;
                        }
                    }

                    if(matchedDevice != null) {
                        // A fresh BluetoothLEDevice is built from the chosen device with the
                        // latest rssi and scan record for the pairing call.
                        BluetoothLEDevice bled = new BluetoothLEDevice(MainApplication.currentBluetoothDevice, rssi, scanRecord, true);
                        tryPreparePairingUp(bled);
                        onStopScan();
                    } else {
                        log("Didn't match BLE Device");
                    }
                }
            });
        }
    };

    public void log(String text) {
        Log.d(TAG, text);
    }

    @ReactMethod
    public void initialize(int command, String macAddress, Callback callback) {
        this.command = command;
        this.macAddress = macAddress;
        this.reactNativeCallback = callback;

        // Cleared so the first status packet of this command sets the baseline state compared
        // against later packets.
        prevLockState = null;

        log(LOG_SEPARATOR);
        // The fast path needs a token plus a cached controller with its Linka; without all three
        // the full token, scan and pairing path runs.
        if(LinkaMerchantAPIServiceImpl.hasAccessToken() && MainApplication.currentLockController != null && MainApplication.currentLockController.getLinka() != null) {
            // Uses the cached isUnlocked flag to answer 400 without connecting, e.g. command 2 on
            // a lock already marked unlocked.
            if(command == 2 && MainApplication.currentLockController.getLinka().isUnlocked) {
              sendCallback(400, "Already unlocked", "COMMAND", "");
              return;
            }

            if(command == 1 && !MainApplication.currentLockController.getLinka().isUnlocked) {
                sendCallback(400, "Already locked", "COMMAND", "");
                return;
            }

            // The cached controller is reinitialized and reconnected, skipping scanning and
            // pairing; its listeners were set when it was paired.
            MainApplication.currentLockController.initialize();
            connect();
        } else {
            fetchAccessToken();
        }
    }

    boolean isConnected;


    public void fetchAccessToken() {
        // Drops all cached lock state first so a failed fetch cannot leave a stale controller for
        // the fast path in initialize.
        devices.clear();
        linkaList.clear();

        MainApplication.currentLockController = null;
        MainApplication.currentBluetoothDevice = null;
        MainApplication.currentLinka = null;

        LinkaMerchantAPIServiceImpl.clearAccessToken();
        LinkaMerchantAPIServiceImpl.fetch_access_token(new ResponseCallback<LinkaMerchantAPIServiceResponse>() {

            @Override
            public void onResponse(Response<LinkaMerchantAPIServiceResponse> response) {
                // On a successful check the scan starts; the pairing scan then drives everything
                // up to the final callback.
                if (LinkaMerchantAPIServiceImpl.check(response, false, getReactApplicationContext())) {
                    log("Access token received");
                    scanDevices(true);
                } else {
                    // An HTTP error status leaves no parsed body, so it is answered like no response.
                    if(response == null || response.body() == null) {
                        sendCallback(500, "Server Error", "TOKEN", "");
                        return;
                    }
                    sendCallback(response.body().statusCode, response.body().message, "TOKEN", "");
                }
            }

            @Override
            public void onError(int code, String message) {
                // The code from the library is sent as the status with a fixed message.
                sendCallback(code, "Network Error", "TOKEN", "");
            }
        });
    }


    /**
     * Both branches remove the pending timeout first, so at most one stop timeout is queued at a
     * time.
     */
    public void scanDevices(final boolean enable) {
        if(bluetoothAdapter == null) return;
        if (enable) {
            if(handler != null)
                handler.removeCallbacks(runnableStopLeDevice);

            mScanning = true;
            // The lists are emptied so a new scan only matches devices seen during it.
            linkaList.clear();
            devices.clear();
            bluetoothAdapter.startLeScan(mLeScanCallback);
            handler.postDelayed(runnableStopLeDevice, SEARCH_TIME);

        } else {
            if(handler != null)
                handler.removeCallbacks(runnableStopLeDevice);

            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void onStopScan() {
        devices.clear();
        linkaList.clear();
    }

    public void tryPreparePairingUp(BluetoothLEDevice bledevice) {
        final Linka linka = Linka.makeLinka(bledevice);
        // start api access attempt
        log("Trying to pair up with MacAddress: " + linka.getMACAddress());
        // Pass 0 and pass 1 of progressCallback are the two logged stages; success ends in
        // successCallback, which wires up and connects the controller.
        LinkaMerchantAPIServiceImpl.tryPreparePairingUp(bledevice, new LinkaMerchantAPIServiceImpl.LinkaMerchantAPICallbacks() {
            @Override
            public void progressCallback(boolean success, int pass) {
                if (pass == 0) log("Pairing registering access keys...");
                else if (pass == 1) log("Pairing up lock...");
            }

            @Override
            public void callback(Linka pairedLinka, boolean success, boolean fail, int failCode) {
                // Only the combination of not success and fail is reported to JS; every other
                // combination just logs the paired MAC.
                if (!success && fail) {
                    log("Pairing error");
                    sendCallback(failCode, "Pairing error", "PAIRING", "");
                } else {
                    log("Paired with " + pairedLinka.getMACAddress());
                }
            }

            @Override
            public void successCallback(LockController lockController) {
                // keep the paired controller and lock
                log("Pairing success");
                // Stored on MainApplication so a later initialize call can take the fast path with
                // this controller.
                MainApplication.currentLockController = lockController;
                MainApplication.currentLinka = linka;
                // set up listeners and connect
                initializeLockController();
            }
        });
    }

    public void initializeLockController() {
        log("Initializing lock controller");

        // All listeners are set before initialize() and connect() at the end of this method.
        MainApplication.currentLockController.setOnRefreshListener(new LockController.OnRefreshListener() {
            @Override
            public void onRefresh(LockController lockController) {
            }

            @Override
            public void onRefreshSettings(LockController lockController) {

            }
        });

        MainApplication.currentLockController.setConnectionManager(new LockController.LinkaBLEConnectionManager() {
            @Override
            public void onConnect(LockController lockController) {
                // Copies the library's connection flag, which isBusy then reports to JS.
                isConnected = lockController.getLinka().isConnected;
                log("Connected");
            }

            @Override
            public void onLostConnection(LockController lockController) {
                // The flag guard makes repeated lost-connection events call disconnect only once
                // per connection.
                if(isConnected) {
                    isConnected = false;
                    log("Lost connection");
                    disconnect();
                }
            }

            @Override
            public void onSettled(LockController lockController) {
                log("Settled!");

                // The command is only issued after the connection settles; the result is judged
                // later in onFetchLockStatusPacket.
                switch(command) {
                    case 1:
                        lock();
                        break;
                    case 2:
                        unlock();

                        break;
                }

            }

            @Override
            public void onReadRSSI(LockController lockController, int rssi) {
            }
        });

        MainApplication.currentLockController.setCommunicationManager(new LockController.LinkaBLECommunicationManager() {

            @Override
            public void onFetchLockStatusPacket(final LockController lockController, LockStatusPacket lockStatusPacket) {
                RNLinkaModule.lockStatusPacket = lockStatusPacket;
                final String currentState = lockStatusPacket.GetLockState().toString().toLowerCase();
                log("Lock state: " + lockStatusPacket.GetLockState().toString());
                log("Lock battery: " + lockStatusPacket.GetBatteryPercent());
                final String battery = Integer.toString(lockStatusPacket.GetBatteryPercent());


                // The first packet after initialize becomes the baseline and is not updated
                // afterwards. Example for command 1: first packet "unlocked" sets the baseline, a
                // later "locked" packet sends 200 "Locked"; a first packet already "locked" sends
                // 400 "Already locked" and disconnects.
                if(prevLockState == null) {
                    prevLockState = currentState;
                }
                try {
                    // Each branch resets prevLockState once it answers, so the next packet starts
                    // a new baseline; the unlock answers carry an empty battery value while the
                    // lock answers carry it.
                    switch(command) {
                        case 1:
                            if(currentState.equalsIgnoreCase("locked") && (prevLockState != null && prevLockState.equalsIgnoreCase("locked"))) {
                                prevLockState = null;
                                sendCallback(400, "Already locked", "COMMAND", battery);
                                disconnect();
                                return;
                            }
                            if(currentState.equalsIgnoreCase("locked")) {
                                prevLockState = null;
                                sendCallback(200, "Locked", "COMMAND", battery);
                                return;
                            }
                            break;
                        case 2:
                            if(currentState.equalsIgnoreCase("unlocked") && (prevLockState != null && prevLockState.equalsIgnoreCase("unlocked"))) {
                                prevLockState = null;
                                sendCallback(400, "Already unlocked", "COMMAND", "");
                                disconnect();
                                return;
                            }
                            if(currentState.equalsIgnoreCase("unlocked")) {
                                prevLockState = null;
                                sendCallback(200, "Unlocked", "COMMAND", "");
                            }
                            break;
                    }
                } catch (Exception exc) {
                    // Any exception in the checks above is only logged, so it never reaches the
                    // lock controller that delivered the packet.
                    Log.d("teste",exc.toString());
                }

            }



            @Override
            public void onFetchLockSettingsPacket(LockController lockController, LockSettingPacket lockSettingPacket) {
                lockSettingPacket.settingIndex();
                lockSettingPacket.settingIndex();
                lockSettingPacket.settingIndex();
            }

            @Override
            public void onFetchLockContextPacket(LockController lockController, LockContextPacket lockContextPacket) {
                // Kept in the static field for reading elsewhere; the calls after these
                // assignments do not change module state.
                RNLinkaModule.lockContextPacket = lockContextPacket;
                lockContextPacket.isBondingRequired();
            }

            @Override
            public void onFetchLockInfoPacket(LockController lockController, LockInfoPacket lockInfoPacket) {
                RNLinkaModule.lockInfoPacket = lockInfoPacket;
                lockInfoPacket.getCmdType().toString();
            }

            @Override
            public void onFetchLockBatteryLowWarning(LockController lockController, LockStatusPacket lockStatusPacket) {
            }

            @Override
            public void onFetchLockBatteryCriticallyLowWarning(LockController lockController, LockStatusPacket lockStatusPacket) {

            }

            @Override
            public void onFetchLockTamperWarning(LockController lockController, LockStatusPacket lockStatusPacket) {

            }
        });

        MainApplication.currentLockController.initialize();

        connect();
    }

    @ReactMethod
    public void connect() {
        log("Connecting to " + MainApplication.currentLockController.getLinka().lock_mac_address);
        MainApplication.currentLockController.doConnectDevice(true);
    }

    @ReactMethod
    public void disconnect() {
        log("Disconnecting...");
        // Also called from the lost-connection listener and after an "Already" answer.
        MainApplication.currentLockController.doDisconnectDevice();
    }

    @ReactMethod
    public void lock() {
        log("Locking...");
        // The 200 "Locked" answer comes later from the status packet handler, not from this call.
        MainApplication.currentLockController.doLock();
    }

    @ReactMethod
    public void unlock() {
        log("Unlocking...");
        // 200 "Unlocked" is reported when the lock's status packet reads unlocked.
        MainApplication.currentLockController.doUnlock();
    }


    /**
     * Invokes nothing when no callback is set. Example output:
     * {"status":200,"message":"Locked","type":"COMMAND","value":"85"}. The battery value is a
     * string, empty when not sent. JS allows one invocation, so the callback is then cleared.
     */
    public void sendCallback(int code, String message, String type, String batteryPercent) {
        String str = "";
        if(reactNativeCallback != null) {
            str += "{";
            str += "\"status\":" + code + ",";
            str += "\"message\":\"" + message + "\",";
            str += "\"type\":\"" + type + "\",";
            str += "\"value\":\"" + batteryPercent + "\"";
            str += "}";

            reactNativeCallback.invoke(str);
            reactNativeCallback = null;
        }
    }

    //Timeout ao verificar se está perto
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeout posted by isNearby: answers false if the search is still pending, clears the target
     * and stops the presence scan.
     */
    private Runnable runnableStopSearch = new Runnable() {
        @Override
        public void run() {
            if(bluetoothAdapter == null) return;

            if(searchBLEDeviceCallback != null) {
                searchBLEDeviceCallback.invoke(false);
            }
            searchMacAddress = "";
            searchBLEDeviceCallback = null;
            log("SEARCH TIMED OUT...");
            interruptScan();
        }
    };

    /**
     * Fourteen line breaks, printed around log runs so they stand apart in logcat.
     */
    private static final String LOG_SEPARATOR="\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "\n" +
            "";

}
