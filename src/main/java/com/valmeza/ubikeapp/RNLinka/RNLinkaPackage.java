/*
 * Registers one native module, RNLinkaModule, and no view managers; MainApplication's host lists
 * this package, so React Native calls both methods when it builds the bridge.
 */
package com.valmeza.ubikeapp.RNLinka;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands the RNLinka module to React Native.
 */
public class RNLinkaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module on each call, so each React context gets its own instance; the paired lock
        // lives in MainApplication's static fields instead.
        return Collections.<NativeModule>singletonList(new RNLinkaModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
