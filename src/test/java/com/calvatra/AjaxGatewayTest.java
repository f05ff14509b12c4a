/*
 * Robolectric tests of SosAjaxClient and AlarmCoordinator against a stub gateway started for each
 * test from an accounts file, with its URL handed to the client through the calvatra.ajax.gateway
 * system property. They cover password login with its spaces, TOTP completion, refusal of an
 * unknown token or an unoffered space, and a manual test alarm that is first sent with a location
 * and then fails once the gateway is stopped.
 */
package com.calvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.ajax.AjaxGateway;

@RunWith(RobolectricTestRunner.class)
public class AjaxGatewayTest {
    static final String MARIE = "marie@example.com";
    private Application app;
    private AjaxGateway gateway;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
        gateway = startGateway();
    }

    static AjaxGateway startGateway() throws Exception {
        // The stub is started with 0 as its second argument and reports the address to use through
        // url().
        AjaxGateway gateway = AjaxGateway.start(Path.of("stubs/ajax-gateway/accounts.txt"), 0);
        // The client reads its gateway address from this property; tearDown clears it so no later
        // test points at a stopped stub.
        System.setProperty("calvatra.ajax.gateway", gateway.url());
        return gateway;
    }

    @After
    public void tearDown() {
        gateway.stop();
        System.clearProperty("calvatra.ajax.gateway");
    }

    @Test
    public void passwordLoginReturnsTheAccountAndItsSpaces() {
        LoginResult result = new SosAjaxClient(app).login(MARIE, "motdepasse".toCharArray());

        assertEquals(MARIE, result.account.email);
        // Besides the account, the test fixes the session token length at 32 characters and the
        // space order given by the stub.
        assertEquals(32, result.account.sessionToken.length());
        assertEquals("space-maison", result.spaces[0].id);
        assertEquals("Bureau", result.spaces[1].name);
        // A wrong password yields only the generic user message, with no account.
        assertEquals("Connexion Ajax impossible.",
                new SosAjaxClient(app).login(MARIE, "faux".toCharArray()).userMessage);
    }

    @Test
    public void totpLoginCompletesWithTheRequestIdAndCode() {
        SosAjaxClient client = new SosAjaxClient(app);
        // For this second account the password step stops short of an account and returns only a
        // TOTP request id.
        String requestId = client.login("paul@example.com", "secret-paul".toCharArray()).totpRequestId;
        assertNotNull(requestId);

        // A wrong code fails first, then the same request id still completes with the right code,
        // so a failed attempt does not consume it.
        assertEquals("Code invalide ou expire.",
                client.loginTotp("paul@example.com", requestId, "000000").userMessage);
        LoginResult result = client.loginTotp("paul@example.com", requestId, "482913");
        assertNull(result.userMessage);
        assertEquals("Atelier", result.spaces[0].name);
    }

    @Test
    public void aNonZeroGrpcStatusIsAFailureThatIsNotRetried() {
        SosAjaxClient client = new SosAjaxClient(app);
        // A session whose token the gateway does not know: listing spaces yields an empty array,
        // and pressPanic is refused and flagged as not safe to retry.
        AjaxSession unknownToken = new AjaxSession(MARIE, "00", "user", "device", "space-maison", "Maison");
        assertEquals(0, client.listSpaces(unknownToken).length);
        PanicResult refused = client.pressPanic(unknownToken, null, false);
        assertEquals("Alerte non confirmee.", refused.userMessage);
        assertEquals(false, refused.retrySafe);

        LoginResult login = client.login(MARIE, "motdepasse".toCharArray());
        // A valid token paired with a space id this account was not offered must not be confirmed
        // either.
        AjaxSession otherSpace = new AjaxSpace("space-atelier", "Atelier").toSession(login.account);
        assertEquals(false, client.pressPanic(otherSpace, null, false).confirmed);
        // Neither refused press reached the gateway's press log.
        assertTrue(gateway.presses().isEmpty());
    }

    @Test
    public void manualTestIsSentBehindTheGateAndFailsAfterThreeSendsWhenTheGatewayIsDown() throws Exception {
        // Location permission and a last-known GPS fix give LocationProvider a position to attach
        // to the press.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SecureStore store = new SecureStore(app);
        SosAjaxClient client = new SosAjaxClient(app);
        LoginResult login = client.login(MARIE, "motdepasse".toCharArray());
        // The session points at the account's second space, so the press must carry space-bureau.
        new AjaxSessionStore(store).write(login.spaces[1].toSession(login.account));
        RoomAlarmEventRepository repository = new RoomAlarmEventRepository(SafeBridgeDatabase.getInstance(app));
        // The coordinator is built by hand from a real Room repository, a sender over the client,
        // the session, location and history suppliers, a check that always returns true and its
        // own executor.
        AlarmCoordinator coordinator = new AlarmCoordinator(repository, new AjaxAlarmSender(client),
                new AjaxSessionStore(store)::read, new LocationProvider(app)::bestEffortFix,
                new HistoryStore(store)::add, () -> true, Executors.newSingleThreadExecutor());
        // The listener runs off the test thread; the queue hands each finished alarm's stored
        // event and final state to the test, and poll bounds every wait at 20 seconds.
        BlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();
        coordinator.addListener(new AlarmCoordinator.Listener() {
            @Override
            public void onAlarmFinished(AlarmRequest request, AlarmDispatchState state, PanicResult result) {
                finished.add(new Object[]{repository.findById(request.eventId), state});
            }
        });

        coordinator.requestManualTest("manual");
        assertEquals(AlarmDispatchState.SENT, finished.poll(20, TimeUnit.SECONDS)[1]);
        List<AjaxGateway.Press> presses = gateway.presses();
        assertEquals(1, presses.size());
        assertEquals("space-bureau", presses.get(0).spaceId);
        assertArrayEquals(new double[]{48.8566, 2.3522},
                new double[]{presses.get(0).latitude, presses.get(0).longitude}, 1e-9);
        // The first history entry is the successful manual test.
        JSONObject entry = new HistoryStore(store).read().getJSONObject(0);
        assertEquals("Test manuel", entry.getString("kind"));
        assertTrue(entry.getBoolean("success"));

        // With the gateway stopped, the next manual test must end FAILED, and its stored event
        // must show a retryCount of 2.
        gateway.stop();
        coordinator.requestManualTest("manual");
        Object[] failed = finished.poll(20, TimeUnit.SECONDS);
        assertEquals(AlarmDispatchState.FAILED, failed[1]);
        assertEquals(2, ((AlarmEventEntity) failed[0]).retryCount);
    }
}
