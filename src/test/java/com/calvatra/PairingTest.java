package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calvatra.PairingCoordinator.ObservationResult;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
    }

    private static PairingCandidate button(String name, String instance) {
        return new PairingCandidate("AA:BB:CC:DD:EE:0" + name.length(), name, "a1b2c3d4" + instance, "a1b2c3d4");
    }

    @Test
    public void aChangedInstanceAfterTheBaselineIsConfirmedOnceSettled() {
        PairingCoordinator pairing = new PairingCoordinator();
        pairing.start(1_000);
        assertEquals(ObservationResult.BASELINE, pairing.observe(button("a", "0001"), 2_999));
        assertEquals(ObservationResult.IGNORED, pairing.observe(button("a", "0001"), 3_000));
        PairingCandidate pressed = button("a", "0002");
        assertEquals(ObservationResult.CANDIDATE, pairing.observe(pressed, 4_000));
        assertEquals(ObservationResult.CANDIDATE, pairing.observe(pressed, 5_000));

        assertNull(pairing.candidateForConfirmation(5_999));
        assertSame(pressed, pairing.candidateForConfirmation(6_000));
        assertEquals(ObservationResult.IGNORED, pairing.observe(button("bb", "0002"), 6_100));
        pairing.markPaired();
        assertFalse(pairing.expire(100_000));
        assertEquals(PairingState.PAIRED, pairing.state());
    }

    @Test
    public void aSecondButtonFailsThePairingAndTheWindowEndsIt() {
        PairingCoordinator pairing = new PairingCoordinator();
        pairing.start(0);
        assertEquals(ObservationResult.CANDIDATE, pairing.observe(button("a", "0002"), 2_000));
        assertEquals(ObservationResult.MULTIPLE, pairing.observe(button("bb", "0002"), 2_100));
        assertEquals(PairingState.FAILED, pairing.state());
        assertThrows(IllegalStateException.class, pairing::markPaired);
        assertFalse(pairing.expire(29_999));
        assertTrue(pairing.expire(30_000));
        assertEquals(PairingState.EXPIRED, pairing.state());

        pairing.start(0);
        assertEquals(ObservationResult.EXPIRED, pairing.observe(button("a", "0002"), 30_000));
    }

    @Test
    public void replacingOrForgettingTheButtonNeedsAuthentication() {
        AssociatedButtonRepository buttons =
                new AssociatedButtonRepository(new SecureStore(RuntimeEnvironment.getApplication()));
        assertTrue(buttons.save(button("a", "0001"), false));
        assertFalse(buttons.save(button("bb", "0001"), false));
        assertFalse(buttons.clear(false));
        assertTrue(buttons.hasAssociation());

        assertTrue(buttons.save(button("bb", "0001"), true));
        assertTrue(buttons.clear(true));
        assertFalse(buttons.hasAssociation());
    }
}
