/*
 * Shows Android's device-credential confirmation screen and reports the outcome through a
 * Callback. authenticate stores the callback and starts the screen for result. The host activity
 * must pass its results to onActivityResult, which hands each one to that callback once and then
 * clears it. Only one request can be pending at a time.
 */
package com.calvatra;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

/** Utilise la même barrière PIN/schéma/empreinte que le système Android. */
final class LocalAuthenticationManager {
    interface Callback {
        void onAuthenticated();

        void onFailure(String message);
    }

    static final int REQUEST_CODE = 7104;

    private final Activity activity;
    private Callback pendingCallback;

    LocalAuthenticationManager(Activity activity) {
        this.activity = activity;
    }

    void authenticate(String title, String description, Callback callback) {
        if (pendingCallback != null) {
            // Failures before launch call back synchronously, inside authenticate.
            callback.onFailure("Authentification deja en cours.");
            return;
        }
        KeyguardManager manager = activity.getSystemService(KeyguardManager.class);
        if (manager == null || !manager.isDeviceSecure()) {
            callback.onFailure("Verrouillage securise Android requis.");
            return;
        }
        Intent intent = manager.createConfirmDeviceCredentialIntent(title, description);
        if (intent == null) {
            callback.onFailure("Authentification Android indisponible.");
            return;
        }
        pendingCallback = callback;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        Callback callback = pendingCallback;
        pendingCallback = null;
        // Still returns true after cancel, so the host treats the result as handled, but no
        // callback is told.
        if (callback == null) {
            return true;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onAuthenticated();
        } else {
            callback.onFailure("Authentification annulee.");
        }
        return true;
    }

    void cancel() {
        pendingCallback = null;
    }
}
