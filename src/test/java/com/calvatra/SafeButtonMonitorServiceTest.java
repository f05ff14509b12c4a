/*
 * Starts the button-monitoring service with a saved button but no licence. It checks that the
 * foreground notification asks for the licence to be validated, and that no Bluetooth LE scan was
 * registered.
 */
package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class SafeButtonMonitorServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
        // Both scan permissions are granted, so an empty scanner below comes from the missing
        // licence rather than from a refused permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void withoutLicenceTheServiceShowsLicenceRequiredAndRegistersNoScan() {
        new AssociatedButtonRepository(new SecureStore(app)).save(
                new PairingCandidate(ButtonAdvertisement.ADDRESS, ButtonAdvertisement.NAMESPACE, "a1b2c3d40001", "a1b2c3d4"),
                false);

        // Flags 0 and start id 1 run one plain start command after create, as a first startService
        // would.
        SafeButtonMonitorService service = Robolectric.buildService(SafeButtonMonitorService.class)
                .create().startCommand(0, 1).get();
        // Runs the work the service posted to the main looper before the notification and the
        // scanner are inspected.
        shadowOf(app.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Licence à valider dans l'application.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class)
                .getAdapter().getBluetoothLeScanner());
        // Registered callbacks and active scans are read through two separate shadow methods, and
        // both must be empty.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
