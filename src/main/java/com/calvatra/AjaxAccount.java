/*
 * Immutable login credentials without a chosen space; AjaxSpace.toSession adds a space to make a
 * session, and AjaxSession.account() removes it again.
 */
package com.calvatra;

final class AjaxAccount {
    final String email;
    final String sessionToken;
    final String userHexId;
    final String deviceId;

    AjaxAccount(String email, String sessionToken, String userHexId, String deviceId) {
        this.email = email;
        this.sessionToken = sessionToken;
        this.userHexId = userHexId;
        this.deviceId = deviceId;
    }
}
