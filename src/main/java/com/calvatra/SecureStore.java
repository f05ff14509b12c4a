/*
 * Opens three EncryptedSharedPreferences files under one AES-256-GCM master key, with preference
 * keys encrypted by AES-256-SIV and values by AES-256-GCM, and exposes string reads and writes per
 * file. If the key or any file cannot be opened, the constructor throws IllegalStateException, so
 * the caller's own construction fails with it. Every write uses commit, which writes synchronously
 * on the calling thread; only writeConfigBatch returns its result.
 */
package com.calvatra;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Three encrypted preference files: the Ajax session, the app's configuration (button, licence,
 * space name) and the history. Each side is cleared on its own. Writes are committed at once.
 */
final class SecureStore {
    private final SharedPreferences session;
    private final SharedPreferences config;
    private final SharedPreferences history;

    SecureStore(Context context) {
        Context app = context.getApplicationContext();
        try {
            MasterKey masterKey = new MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            session = open(app, masterKey, "safebutton_secure_session");
            config = open(app, masterKey, "safebutton_secure_config");
            history = open(app, masterKey, "safebutton_secure_history");
        } catch (GeneralSecurityException | IOException error) {
            throw new IllegalStateException("Secure store unavailable", error);
        }
    }

    String readSession(String key) {
        // Missing keys read as null, as in every read method here.
        return session.getString(key, null);
    }

    void writeSession(String key, String value) {
        // The boolean from commit is discarded, so callers cannot tell whether this write reached
        // disk.
        session.edit().putString(key, value).commit();
    }

    void clearSession() {
        session.edit().clear().commit();
    }

    String readConfig(String key) {
        return config.getString(key, null);
    }

    void writeConfig(String key, String value) {
        config.edit().putString(key, value).commit();
    }

    /**
     * All values go in one commit, so either every key is written or none is.
     */
    boolean writeConfigBatch(Map<String, String> values) {
        SharedPreferences.Editor editor = config.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // Returns commit's result, the only write in this class whose success the caller can see.
        return editor.commit();
    }

    void removeConfig(String... keys) {
        SharedPreferences.Editor editor = config.edit();
        // All removals share one editor and one commit; an empty key list still commits an
        // unchanged file.
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    String readHistory(String key) {
        return history.getString(key, null);
    }

    void writeHistory(String key, String value) {
        history.edit().putString(key, value).commit();
    }

    void clearHistory() {
        history.edit().clear().commit();
    }

    private static SharedPreferences open(Context context, MasterKey masterKey, String name)
            throws GeneralSecurityException, IOException {
        return EncryptedSharedPreferences.create(context, name, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
