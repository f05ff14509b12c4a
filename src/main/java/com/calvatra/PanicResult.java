/*
 * Immutable outcome of a panic request, built only through its three factory methods. Only success
 * sets confirmed, and only retryableFailure marks the failure as safe to retry.
 */
package com.calvatra;

final class PanicResult {
    final boolean confirmed;
    final String userMessage;
    final boolean retrySafe;

    private PanicResult(boolean confirmed, String userMessage, boolean retrySafe) {
        this.confirmed = confirmed;
        this.userMessage = userMessage;
        this.retrySafe = retrySafe;
    }

    static PanicResult success() {
        return new PanicResult(true, null, false);
    }

    static PanicResult failure(String userMessage) {
        return new PanicResult(false, userMessage, false);
    }

    static PanicResult retryableFailure(String userMessage) {
        return new PanicResult(false, userMessage, true);
    }
}
