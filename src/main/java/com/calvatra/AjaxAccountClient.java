/*
 * Declares the account operations: password login, a code-based login tied to a request id,
 * listing the spaces of a session, and logout.
 */
package com.calvatra;

interface AjaxAccountClient {
    LoginResult login(String email, char[] password);

    LoginResult loginTotp(String email, String requestId, String code);

    AjaxSpace[] listSpaces(AjaxSession session);

    void logout(AjaxSession session);
}
