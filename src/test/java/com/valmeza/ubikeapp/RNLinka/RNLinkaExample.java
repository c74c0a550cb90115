package com.valmeza.ubikeapp.RNLinka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the React Native bridge, which can't run on the JVM: it starts the app under Robolectric,
 * gets the module from the app's package and calls it as the app's JS would, printing each answer.
 * The lock's MAC comes from -Dmac. Run: mvn -q test -Dtest=RNLinkaExample
 */
@RunWith(RobolectricTestRunner.class)
public class RNLinkaExample {

    @Test
    public void run() {
        String mac = System.getProperty("mac", "AA:BB:CC:DD:EE:01");
        RNLinkaModule module = startModule(true);
        System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getName() + ", module: " + module.getName() + ", lock: " + mac);

        module.isNearby(mac, print("isNearby(" + mac + ")"));
        advertise(mac);
        module.isNearby("AA:BB:CC:DD:EE:99", print("isNearby(AA:BB:CC:DD:EE:99)"));
        advertise(mac);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        module.initialize(2, mac, print("initialize(2, " + mac + ")"));
        advertise(mac);
        module.isBusy(print("isBusy"));
        module.initialize(1, mac, print("initialize(1, " + mac + ")"));
        advertise(mac);
        module.initialize(1, mac, print("initialize(1, " + mac + ") again"));
        advertise(mac);
    }

    /**
     * The app as React Native joins it, on a phone with or without Bluetooth LE: a context resumed
     * with an Activity, and the module from the app's package.
     */
    static RNLinkaModule startModule(boolean bluetoothLe) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        return (RNLinkaModule) new RNLinkaPackage().createNativeModules(context).get(0);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The lock's radio: each running LE scan hears one advertisement from mac, then the main thread runs what the module posted. */
    static void advertise(String mac) {
        BluetoothAdapter adapter = adapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(adapter.getRemoteDevice(mac), -60, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Callback print(String call) {
        return args -> System.out.println(call + " -> " + Arrays.toString(args));
    }
}
