/*
 * Keeps a device identifier in encrypted shared preferences: key names are encrypted with
 * AES256-SIV and values with AES256-GCM, under an AES256-GCM master key.
 */
package com.calvatra

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class SosAjaxStorage(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "safebutton_ajax_store",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Creates the ID lazily: the first call saves a random UUID, and later calls return that same
     * value until clear() runs.
     */
    fun deviceId(): String {
        val current = prefs.getString("device_id", null)
        if (current != null) return current
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    /**
     * Removes every stored entry, including the device ID.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
