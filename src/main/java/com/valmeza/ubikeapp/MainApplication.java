package com.valmeza.ubikeapp;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;
import com.valmeza.ubikeapp.RNLinka.RNLinkaPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app. It hands React Native the app's packages, and keeps the paired lock for RNLinkaModule
 * in static fields so that they outlive a module instance.
 */
public class MainApplication extends Application implements ReactApplication {

    public static BluetoothDevice currentBluetoothDevice;
    public static LockController currentLockController;
    public static Linka currentLinka;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new RNLinkaPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
