/*
 * Immutable account credentials plus the selected space id and name; AjaxSessionStore persists it,
 * and AlarmCoordinator reads it before every send and uses spaceName for history.
 */
package com.calvatra;

final class AjaxSession {
    final String email;
    final String sessionToken;
    final String userHexId;
    final String deviceId;
    final String spaceId;
    final String spaceName;

    AjaxSession(String email, String sessionToken, String userHexId, String deviceId,
                String spaceId, String spaceName) {
        this.email = email;
        this.sessionToken = sessionToken;
        this.userHexId = userHexId;
        this.deviceId = deviceId;
        this.spaceId = spaceId;
        this.spaceName = spaceName;
    }

    /**
     * Drops both space fields, so the credentials can be paired with a different AjaxSpace through
     * toSession.
     */
    AjaxAccount account() {
        return new AjaxAccount(email, sessionToken, userHexId, deviceId);
    }
}
