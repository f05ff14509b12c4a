package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

import stubs.ajax.AjaxGateway;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void loginAndAChosenSpaceAreStoredAndShown() throws Exception {
        AjaxGateway gateway = AjaxGatewayTest.startGateway();
        try {
            MainActivity activity = start();
            Screen.type(activity, "Mot de passe", "motdepasse");
            Screen.click(activity, "Se connecter");
            assertTrue(Screen.text(activity).contains("E-mail et mot de passe requis."));

            Screen.type(activity, "E-mail", AjaxGatewayTest.MARIE);
            Screen.click(activity, "Se connecter");
            Screen.waitFor(activity, "Choisissez un espace :");
            Screen.click(activity, "Bureau");

            assertEquals("space-bureau", new AjaxSessionStore(new SecureStore(app)).read().spaceId);
            assertTrue(Screen.text(activity).contains("Connecté : marie@example.com, espace Bureau"));
        } finally {
            gateway.stop();
            System.clearProperty("calvatra.ajax.gateway");
        }
    }

    @Test
    public void theLicenceGateHoldsFromTheAppsOwnStart() throws Exception {
        MainActivity activity = start();
        Screen.type(activity, "Code d'activation", "SB1.device-1");
        Screen.click(activity, "Activer");
        Screen.waitFor(activity, "Code d'activation invalide.");

        Screen.type(activity, "Code d'activation", "SB1.device-1.sbd_abcdefghijklmnopqrstuvwxyz0123");
        Screen.click(activity, "Activer");
        Screen.waitFor(activity, "Validation de licence indisponible.");
        Screen.click(activity, "Envoyer un test");
        Screen.waitFor(activity, "Licence SafeButton à valider.");
    }

    @Test
    public void pairingStoresTheButtonAndTheHistoryListsItUntilCleared() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class)
                .getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "a1b2c3d40001"));
        MainActivity activity = start();

        Screen.click(activity, "Associer");
        assertTrue(PairingSecurityGate.isActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                ButtonAdvertisement.of(ButtonAdvertisement.NAMESPACE, "a1b2c3d40002"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertTrue(Screen.text(activity).contains("Bouton détecté : •••• c3d4. Confirmer ?"));
        Screen.click(activity, "Confirmer");

        assertTrue(new AssociatedButtonRepository(new SecureStore(app)).hasAssociation());
        assertFalse(PairingSecurityGate.isActive());
        assertTrue(Screen.text(activity).contains("Bouton associé : •••• c3d4"));
        assertTrue(Screen.text(activity).contains("Association du bouton : réussi"));
        Screen.click(activity, "Effacer");
        assertTrue(Screen.text(activity).contains("Aucun événement."));
        assertNull(new SecureStore(app).readHistory("entries"));
    }

    @Test
    public void theFeedbackButtonStepsThroughTheModes() {
        MainActivity activity = start();
        assertTrue(Screen.text(activity).contains("Son\n"));
        Screen.click(activity, "Changer le retour");
        assertTrue(Screen.text(activity).contains("Vibration\n"));
        Screen.click(activity, "Changer le retour");
        assertTrue(Screen.text(activity).contains("Silencieux\n"));
    }
}
