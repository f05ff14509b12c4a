/*
 * Outcome of a login attempt, built only through three factories: success carries the account and
 * spaces, totp a second-step request id, failure a message for the user. Fields an outcome does
 * not use are null, so the non-null field identifies the outcome.
 */
package com.calvatra;

final class LoginResult {
    final AjaxAccount account;
    final AjaxSpace[] spaces;
    final String totpRequestId;
    final String userMessage;

    private LoginResult(AjaxAccount account, AjaxSpace[] spaces, String totpRequestId, String userMessage) {
        this.account = account;
        this.spaces = spaces;
        this.totpRequestId = totpRequestId;
        this.userMessage = userMessage;
    }

    static LoginResult success(AjaxAccount account, AjaxSpace[] spaces) {
        return new LoginResult(account, spaces, null, null);
    }

    static LoginResult totp(String totpRequestId) {
        return new LoginResult(null, null, totpRequestId, null);
    }

    static LoginResult failure(String userMessage) {
        return new LoginResult(null, null, null, userMessage);
    }
}
