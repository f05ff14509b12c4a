/*
 * Logs only in debug builds, passing every message through SecretRedactor.redact before Log.
 */
package com.calvatra;

import android.util.Log;

final class SafeLogger {

    private static final String TAG = "CalvaTra";

    private SafeLogger() {
    }

    static void debug(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, SecretRedactor.redact(message));
        }
    }

    static void warn(String message, Throwable error) {
        if (BuildConfig.DEBUG) {
            // Only the exception's class name is logged, not its message or stack.
            String type = error == null ? "unknown" : error.getClass().getSimpleName();
            Log.w(TAG, SecretRedactor.redact(message + " error=" + type));
        }
    }
}
