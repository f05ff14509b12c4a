/*
 * Implements both Ajax account and panic interfaces with fixed answers: every login and panic
 * press fails with one message, space listing yields nothing and logout does nothing.
 */
package com.calvatra;

final class UnconfiguredAjaxClient implements AjaxAccountClient, AjaxPanicTransport {
  private static final String MESSAGE = "Client Ajax non configure. Branchez le connecteur du POC valide.";

  @Override public LoginResult login(String email, char[] password) {
    return LoginResult.failure(MESSAGE);
  }

  @Override public LoginResult loginTotp(String email, String requestId, String code) {
    return LoginResult.failure(MESSAGE);
  }

  /**
   * An empty array, not null, lets callers loop without a null check.
   */
  @Override public AjaxSpace[] listSpaces(AjaxSession session) {
    return new AjaxSpace[0];
  }

  @Override public PanicResult pressPanic(AjaxSession session, LocationFix location, boolean manualTest) {
    return PanicResult.failure(MESSAGE);
  }

  @Override public void logout(AjaxSession session) {
  }
}
