/*
 * Drives RNLinkaModule through the app's package under Robolectric, with the SDK stubs answering
 * on the calling thread and Bluetooth advertisements replayed by RNLinkaExample.advertise. The
 * stubs keep their state in static fields, so setUp resets the token, the token's HTTP status, the
 * battery and the jam before each test. Time passes only when a test idles the main looper, so a
 * search ends by timeout only in passSearchTime or an explicit idleFor. Every callback argument
 * lands in one list, which tests clear before the call they check.
 */
package com.valmeza.ubikeapp.RNLinka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.linka.linkaapikit.module.widget.LockController;
import com.valmeza.ubikeapp.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNLinkaModuleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Never advertised, so a search for it ends only by timeout.
     */
    private static final String OTHER_MAC = "AA:BB:CC:DD:EE:99";

    private final List<Object> answers = new ArrayList<>();
    /**
     * Appends each callback's arguments in call order, so a second answer to one call shows up as
     * a second element.
     */
    private final Callback answer = args -> answers.addAll(Arrays.asList(args));
    private RNLinkaModule module;

    @Before
    public void setUp() {
        LinkaMerchantAPIServiceImpl.clearAccessToken();
        LinkaMerchantAPIServiceImpl.tokenHttpStatus = 200;
        LockController.batteryPercent = 57;
        LockController.jammed = false;
        module = RNLinkaExample.startModule(true);
    }

    /**
     * Command 2 unlocks and 1 locks, as the expected answers show; the one advertisement of MAC
     * lets the module find the lock, pair and run the command at once, and a copy is returned so
     * that later clears leave it intact.
     */
    private List<Object> initialize(int command) {
        answers.clear();
        module.initialize(command, MAC, answer);
        RNLinkaExample.advertise(MAC);
        return new ArrayList<>(answers);
    }

    private boolean isBusy() {
        answers.clear();
        module.isBusy(answer);
        // Throws when the module gave no answer, and fails the cast if it answered with something
        // other than a Boolean.
        return (Boolean) answers.get(0);
    }

    private void passSearchTime() {
        // Ten seconds is enough for the search timeout: the restart case below shows that a search
        // gets no answer 5 seconds after it starts and does get one within 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void isNearbyAnswersTrueForTheAdvertisingMacAndFalseAfterTheTimeout() {
        // The advertised MAC is upper case, so a true answer here means the module compares
        // addresses without regard to case.
        module.isNearby(MAC.toLowerCase(), answer);
        RNLinkaExample.advertise(MAC);
        assertEquals(List.of(true), answers);

        answers.clear();
        module.isNearby(OTHER_MAC, answer);
        RNLinkaExample.advertise(MAC);
        assertEquals(List.of(), answers);
        passSearchTime();
        assertEquals(List.of(false), answers);
        // The timeout also removes the module's scan callback from the adapter.
        assertTrue(shadowOf(RNLinkaExample.adapter()).getLeScanCallbacks().isEmpty());

        // A search started again while it runs gets its full time.
        answers.clear();
        module.isNearby(OTHER_MAC, answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        module.isNearby(OTHER_MAC, answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(), answers);
        passSearchTime();
        assertEquals(List.of(false), answers);
    }

    @Test
    public void scanResultsAreHandledWithNoCurrentActivity() {
        // This context is never resumed with an Activity, unlike the one from startModule.
        module = (RNLinkaModule) new RNLinkaPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        module.isNearby(MAC, answer);
        RNLinkaExample.advertise(MAC);
        assertEquals(List.of(true), answers);
        assertEquals(List.of("{\"status\":200,\"message\":\"Unlocked\",\"type\":\"COMMAND\",\"value\":\"\"}"), initialize(2));
    }

    @Test
    public void isNearbyAnswersFalseAtOnceWithoutBluetoothLe() {
        // The package manager reports no Bluetooth LE, so the expected answer is false, given at
        // once, with no scan started.
        module = RNLinkaExample.startModule(false);
        module.isNearby(MAC, answer);
        assertEquals(List.of(false), answers);
        assertTrue(shadowOf(RNLinkaExample.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void interruptScanStopsTheSearchAndItsTimeout() {
        module.isNearby(OTHER_MAC, answer);
        module.interruptScan();
        assertTrue(shadowOf(RNLinkaExample.adapter()).getLeScanCallbacks().isEmpty());
        passSearchTime();
        // No answer even after the search time, so the timeout was cancelled along with the scan.
        assertEquals(List.of(), answers);
    }

    @Test
    public void unlockPairsOnlyTheGivenMacAndStaysConnected() {
        module.initialize(2, MAC, answer);
        // An advertisement from another lock must not pair it or answer.
        RNLinkaExample.advertise(OTHER_MAC);
        assertEquals(List.of(), answers);
        RNLinkaExample.advertise(MAC);
        assertEquals(List.of("{\"status\":200,\"message\":\"Unlocked\",\"type\":\"COMMAND\",\"value\":\"\"}"), answers);
        assertTrue(isBusy());
    }

    @Test
    public void lockAnswersAlreadyLockedOnTheLockedLockAndLockedAfterAnUnlock() {
        // A fresh lock starts locked, so a lock command answers 400 with the battery of 57 from
        // setUp, and the module then lets the connection go.
        assertEquals(List.of("{\"status\":400,\"message\":\"Already locked\",\"type\":\"COMMAND\",\"value\":\"57\"}"), initialize(1));
        assertFalse(isBusy());

        initialize(2);
        List<Object> locked = initialize(1);
        assertEquals(List.of("{\"status\":200,\"message\":\"Locked\",\"type\":\"COMMAND\",\"value\":\"57\"}"), locked);

        // A later packet that still reads locked answers JS no second time, and disconnects.
        module.lock();
        assertEquals(locked, answers);
        assertFalse(isBusy());
    }

    @Test
    public void initializeAnswersTokenAndPairingFailuresAndNoUnlockThatDidNotHappen() {
        // The token endpoint's 503 is expected to reach JS as status 500 of type TOKEN.
        LinkaMerchantAPIServiceImpl.tokenHttpStatus = 503;
        assertEquals(List.of("{\"status\":500,\"message\":\"Server Error\",\"type\":\"TOKEN\",\"value\":\"\"}"), initialize(1));
        LinkaMerchantAPIServiceImpl.tokenHttpStatus = 200;

        answers.clear();
        module.initialize(1, MAC, answer);
        LinkaMerchantAPIServiceImpl.clearAccessToken(); // the merchant API no longer takes the token
        RNLinkaExample.advertise(MAC);
        // The 401 is the fail code the stub gives when pairing is tried without a token.
        assertEquals(List.of("{\"status\":401,\"message\":\"Pairing error\",\"type\":\"PAIRING\",\"value\":\"\"}"), answers);

        LockController.jammed = true;
        // A jammed lock stays locked after the unlock, and the module is expected not to report it
        // unlocked.
        assertEquals(List.of(), initialize(2));
    }

    @Test
    public void theScanForALockThatIsNeverFoundStopsAfterTheSearchTime() {
        module.initialize(1, OTHER_MAC, answer);
        assertFalse(shadowOf(RNLinkaExample.adapter()).getLeScanCallbacks().isEmpty());
        passSearchTime();
        assertTrue(shadowOf(RNLinkaExample.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void repeatedCommandOnTheKeptPairingAnswers400AndLeavesTheConnectionAlone() {
        initialize(2);
        assertEquals(List.of("{\"status\":400,\"message\":\"Already unlocked\",\"type\":\"COMMAND\",\"value\":\"\"}"), initialize(2));
        assertTrue(isBusy());

        initialize(1);
        // On a repeated command the value is empty, unlike the 400 answer that reports 57 when the
        // lock is already locked after pairing.
        assertEquals(List.of("{\"status\":400,\"message\":\"Already locked\",\"type\":\"COMMAND\",\"value\":\"\"}"), initialize(1));
        assertTrue(isBusy());
    }

    @Test
    public void directControlDrivesThePairedLock() {
        initialize(2);
        module.lock();
        // MainApplication.currentLockController is the controller the module keeps after pairing.
        assertFalse(MainApplication.currentLockController.getLinka().isUnlocked);
        module.disconnect();
        assertFalse(isBusy());
        // A connect runs the last command again once settled: here, unlock.
        module.connect();
        assertTrue(isBusy());
        assertTrue(MainApplication.currentLockController.getLinka().isUnlocked);
    }
}
