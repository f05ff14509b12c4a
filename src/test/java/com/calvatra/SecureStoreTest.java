/*
 * Writes a session and a history entry, then reads both back and clears the session. Each step
 * uses a separate SecureStore instance, so what is read must come through storage.
 */
package com.calvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sessionAndHistoryReadBackThroughANewStore() throws Exception {
        new AjaxSessionStore(new SecureStore(app)).write(
                new AjaxSession("marie@example.com", "0aff", "user-1", "device-1", "space-1", "Maison"));
        new HistoryStore(new SecureStore(app)).add("Test manuel", "Maison", true, false);

        AjaxSession read = new AjaxSessionStore(new SecureStore(app)).read();
        assertEquals("marie@example.com", read.email);
        assertEquals("0aff", read.sessionToken);
        assertEquals("user-1", read.userHexId);
        assertEquals("device-1", read.deviceId);
        assertEquals("space-1", read.spaceId);
        assertEquals("Maison", read.spaceName);
        // Entry 0 is the one just added; its kind and spaceName keys echo the first two arguments
        // passed to add.
        JSONObject entry = new HistoryStore(new SecureStore(app)).read().getJSONObject(0);
        assertEquals("Test manuel", entry.getString("kind"));
        assertEquals("Maison", entry.getString("spaceName"));

        new AjaxSessionStore(new SecureStore(app)).clear();
        // After clear, a new store finds no session and read gives null.
        assertNull(new AjaxSessionStore(new SecureStore(app)).read());
    }
}
