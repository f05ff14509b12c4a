/*
 * Each test pins exact inputs and outputs, so a change to any of these rules fails a single
 * assertion here.
 */
package com.calvatra;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Redaction of logs, the history's bounds and the feedback timing and mode. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theRedactorMasksEmailsSecretsIdsAndCoordinates() {
        // An email keeps the first letter of its local part and its domain. A value after key= or
        // key: becomes [REDACTED], written with =. Authorization loses only the next word, and
        // code=7 is left as it is.
        assertEquals("login m***@example.com session_token=[REDACTED] requestId=[REDACTED] "
                        + "Authorization=[REDACTED] spaceId=[REDACTED],button-id=[REDACTED] "
                        + "lat=[REDACTED] lon=[REDACTED] code=7",
                SecretRedactor.redact("login marie.dupont@example.com session_token=0aff requestId: r-1 "
                        + "Authorization=Bearer spaceId=sp-9,button-id=b-1 lat=48.85 lon=-2.35 code=7"));
        assertEquals("", SecretRedactor.redact(null));
    }

    @Test
    public void historyKeepsTheFiftyNewestAndReadsCorruptDataAsEmpty() throws Exception {
        SecureStore store = new SecureStore(app);
        HistoryStore history = new HistoryStore(store);
        for (int i = 1; i <= 51; i++) {
            history.add("Alerte " + i, "Maison", false, true);
        }
        JSONArray entries = history.read();
        // 51 adds leave 50 entries, newest first: index 0 is Alerte 51 and index 49 is Alerte 2,
        // so Alerte 1 was dropped.
        assertEquals(50, entries.length());
        assertEquals("Alerte 51", entries.getJSONObject(0).getString("kind"));
        assertEquals("Alerte 2", entries.getJSONObject(49).getString("kind"));

        // Broken JSON under the entries key reads as an empty array, and the next add starts a new
        // list of one.
        store.writeHistory("entries", "{corrompu");
        assertEquals(0, history.read().length());
        history.addAssociationEvent("Association du bouton", true);
        assertEquals(1, history.read().length());
    }

    @Test
    public void feedbackWaitsOutTheProcessingCueAndFallsBackToSound() {
        assertEquals(0L, AlarmFeedbackController.resultDelayMs(0L, 5_000L));
        // The results fit a 750 ms cue. Started at 10 000 and asked at 10 300, 450 ms remain; at
        // 11 000 the cue is over and gives 0. A start of 0 also gives 0.
        assertEquals(450L, AlarmFeedbackController.resultDelayMs(10_000L, 10_300L));
        assertEquals(0L, AlarmFeedbackController.resultDelayMs(10_000L, 11_000L));

        app.getSharedPreferences("alarm_feedback", Context.MODE_PRIVATE).edit().putString("mode", "FORT").commit();
        // An unknown stored mode, FORT, falls back to SOUND.
        assertEquals(AlarmFeedbackController.Mode.SOUND, AlarmFeedbackController.getMode(app));
    }
}
