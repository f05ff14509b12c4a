package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private static final String CREDENTIAL = "sbd_abcdefghijklmnopqrstuvwxyz0123";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void activationCodesHaveTheSb1DeviceCredentialForm() {
        LicenseActivationCode.Parsed parsed = LicenseActivationCode.parse("  SB1.device_1-A." + CREDENTIAL + " ");
        assertEquals("device_1-A", parsed.deviceExternalId);
        assertEquals(CREDENTIAL, parsed.credential);
        for (String bad : new String[]{null, "SB1.device", "sb1.device." + CREDENTIAL, "SB1..", "SB1.." + CREDENTIAL,
                "SB1.dev.ice." + CREDENTIAL, "SB1.device." + CREDENTIAL + ".", "SB1.device.sbd_short",
                "SB1.device.key_abcdefghijklmnopqrstuvwxyz0123", "SB1.dev ice." + CREDENTIAL}) {
            assertNull(bad, LicenseActivationCode.parse(bad));
        }
    }

    @Test
    public void policyWantsAnActiveUnexpiredRecentCheckAndAClockThatHasNotGoneBack() {
        long now = 100 * DAY;
        assertTrue(LicensePolicy.isUsable("ACTIVE", now + DAY, now - DAY, now));
        assertTrue(LicensePolicy.isUsable("TRIAL", now + DAY, now - 7 * DAY, now));
        assertFalse(LicensePolicy.isUsable("INVALID", now + DAY, now, now));
        assertFalse(LicensePolicy.isUsable(null, now + DAY, now, now));
        assertFalse(LicensePolicy.isUsable("ACTIVE", now, now, now));
        assertFalse(LicensePolicy.isUsable("ACTIVE", now + DAY, 0L, now));
        assertFalse(LicensePolicy.isUsable("ACTIVE", now + DAY, now - 7 * DAY - 1, now));
        assertTrue(LicensePolicy.isUsable("ACTIVE", now + DAY, now + 5 * 60_000L, now));
        assertFalse(LicensePolicy.isUsable("ACTIVE", now + DAY, now + 5 * 60_000L + 1, now));
    }

    @Test
    public void clearingTheActivationBlocksAlarmsEvenIfTheOldStateComesBack() {
        // The state that a validation which succeeded earlier leaves in the store.
        long now = System.currentTimeMillis();
        Map<String, String> validated = Map.of("licenseDeviceExternalId", "device-1",
                "licenseCredential", CREDENTIAL, "licenseStatus", "ACTIVE",
                "licenseExpiresAt", Long.toString(now + DAY), "licenseValidatedAt", Long.toString(now));
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        store.writeConfigBatch(validated);
        SafeButtonLicenseManager manager = SafeButtonLicenseManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.snapshot().usable);

        manager.clearActivation();
        assertFalse(manager.snapshot().activated);
        assertFalse(manager.allowsAlarm());
        store.writeConfigBatch(validated);
        assertFalse(manager.allowsAlarm());
    }
}
