package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ButtonDetectionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
    }

    private void storeButton() {
        new AssociatedButtonRepository(new SecureStore(app)).save(
                SafeButtonBleDriver.pairingCandidate(ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "a1b2c3d40001")),
                false);
    }

    @Test
    public void aChangedInstanceOfTheStoredButtonIsOnePress() {
        ScanResult press = ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "a1b2c3d40002");
        assertFalse(SafeButtonBleDriver.isConfigured(app));
        assertNull(SafeButtonBleDriver.detectActive(app, press));

        storeButton();
        assertTrue(SafeButtonBleDriver.isConfigured(app));
        SafeButtonEvent event = SafeButtonBleDriver.detectActive(app, press);
        assertNotNull(event);
        assertEquals("a1b2c3d40002", event.rawEventIdentifier);
        assertEquals(new SecureStore(app).readConfig("buttonInternalId"), event.buttonId);
        assertEquals(64, event.payloadHash.length());
        assertNull(SafeButtonBleDriver.detectActive(app, press));
        assertNull(SafeButtonBleDriver.detectActive(app,
                ButtonAdvertisement.of("99887766554433221100", "a1b2c3d40003")));
        assertNull(SafeButtonBleDriver.detectActive(app,
                ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "ffffffff0003")));
    }

    @Test
    public void scanBroadcastsReachTheServiceAsResultsOrErrors() {
        ArrayList<ScanResult> results = new ArrayList<>(List.of(
                ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "a1b2c3d40002")));
        new SafeButtonScanReceiver().onReceive(app, new Intent(SafeButtonPendingIntentScanner.ACTION_SCAN_RESULT)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
        new SafeButtonScanReceiver().onReceive(app, new Intent(SafeButtonPendingIntentScanner.ACTION_SCAN_RESULT)
                .putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2));

        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(SafeButtonMonitorService.ACTION_HANDLE_SCAN_RESULT, delivered.getAction());
        assertEquals(SafeButtonMonitorService.class.getName(), delivered.getComponent().getClassName());
        assertEquals(results, delivered.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult.class));
        assertEquals(SafeButtonMonitorService.ACTION_HANDLE_SCAN_ERROR,
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void beforeAndroid12TheScanAndWakeNeedNoNearbyDevicesPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        storeButton();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertTrue(new SafeButtonPendingIntentScanner(app).start());
            new SafeButtonGattWakeMonitor(app, () -> { }).ensureArmed();
            assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(ButtonAdvertisement.ADDRESS)).getBluetoothGatts().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aGattConnectionWakesTheArmedMonitorUntilItStops() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        storeButton();
        AtomicInteger wakes = new AtomicInteger();
        SafeButtonGattWakeMonitor monitor = new SafeButtonGattWakeMonitor(app, wakes::incrementAndGet);
        monitor.ensureArmed();
        monitor.ensureArmed();
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(ButtonAdvertisement.ADDRESS)).getBluetoothGatts();
        assertEquals(1, gatts.size());

        shadowOf(gatts.get(0)).notifyConnection(ButtonAdvertisement.ADDRESS);
        assertEquals(1, wakes.get());
        monitor.stop();
        shadowOf(gatts.get(0)).notifyConnection(ButtonAdvertisement.ADDRESS);
        assertEquals(1, wakes.get());
    }
}
