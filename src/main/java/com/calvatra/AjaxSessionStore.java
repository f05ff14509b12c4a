/*
 * Persists an AjaxSession field by field in SecureStore, with five values in the session area and
 * the space name in the config area, and rebuilds the session on read.
 */
package com.calvatra;

final class AjaxSessionStore {
    private final SecureStore store;

    AjaxSessionStore(SecureStore store) {
        this.store = store;
    }

    /**
     * Returns null unless all six values are present, so a partly written or cleared session
     * counts as no session, and AlarmCoordinator then cancels the alarm.
     */
    AjaxSession read() {
        String email = store.readSession("email");
        String token = store.readSession("sessionToken");
        String user = store.readSession("userHexId");
        String device = store.readSession("deviceId");
        String space = store.readSession("spaceId");
        // The space name is kept with the config calls, so read and write must both use readConfig
        // and writeConfig for it.
        String spaceName = store.readConfig("spaceName");
        if (email == null || token == null || user == null || device == null || space == null
                || spaceName == null) return null;
        return new AjaxSession(email, token, user, device, space, spaceName);
    }

    void write(AjaxSession session) {
        store.writeSession("email", session.email);
        store.writeSession("sessionToken", session.sessionToken);
        store.writeSession("userHexId", session.userHexId);
        store.writeSession("deviceId", session.deviceId);
        store.writeSession("spaceId", session.spaceId);
        store.writeConfig("spaceName", session.spaceName);
    }

    /**
     * Goes through clearSession only; read() returns null as soon as any session value is missing.
     */
    void clear() {
        store.clearSession();
    }
}
