/*
 * Gates alarms on a license that is activated from a parsed code, checked over HTTPS against a
 * license service and cached in SecureStore. snapshot() recomputes usability on every call from
 * the stored values plus the in-memory serverDenied flag. activate and refresh run the network
 * check on one background daemon thread and post results to the main looper through Callback.
 * refresh skips the network while the last validation is under twelve hours old, unless forced.
 * clearActivation wipes every stored key, so the gate stays closed until activate succeeds again.
 */
package com.calvatra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class SafeButtonLicenseManager implements LicenseGate {
    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1_000L;
    private static final String KEY_DEVICE_ID = "licenseDeviceExternalId";
    private static final String KEY_CREDENTIAL = "licenseCredential";
    private static final String KEY_STATUS = "licenseStatus";
    private static final String KEY_EXPIRES_AT = "licenseExpiresAt";
    private static final String KEY_VALIDATED_AT = "licenseValidatedAt";
    /**
     * volatile so the unlocked first read in getInstance sees a fully constructed object.
     */
    private static volatile SafeButtonLicenseManager instance;

    private final SecureStore store;
    private final HttpUrl validationUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs activate and refresh tasks one at a time in submission order, so their
     * store writes and serverDenied updates never overlap; as a daemon it does not keep the JVM
     * alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "safebutton-license");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Connect, read and write are each limited to 4 s, while callTimeout caps the whole call at 6
     * s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build();
    /**
     * Kept only in memory, so it starts false in each new process; when true it makes snapshot
     * report unusable whatever the cached status says.
     */
    private volatile boolean serverDenied;

    private SafeButtonLicenseManager(Context context) {
        store = new SecureStore(context);
        HttpUrl baseUrl = HttpUrl.parse(BuildConfig.SAFE_BUTTON_LICENSE_BASE_URL);
        // A missing, unparsable or non-HTTPS base URL makes construction throw, and getInstance
        // passes that exception to its caller.
        if (baseUrl == null || !"https".equals(baseUrl.scheme())) {
            throw new IllegalStateException("SafeButton license URL must use HTTPS");
        }
        validationUrl = baseUrl.newBuilder()
            .addPathSegments("api/safebutton/v1/license/validate")
            .build();
    }

    /**
     * Double-checked locking builds one shared instance, holding the application context rather
     * than the caller's context.
     */
    static SafeButtonLicenseManager getInstance(Context context) {
        SafeButtonLicenseManager local = instance;
        if (local != null) {
            return local;
        }
        synchronized (SafeButtonLicenseManager.class) {
            if (instance == null) {
                instance = new SafeButtonLicenseManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    boolean hasActivation() {
        return nonBlank(store.readConfig(KEY_DEVICE_ID))
            && nonBlank(store.readConfig(KEY_CREDENTIAL));
    }

    @Override
    public boolean allowsAlarm() {
        return snapshot().usable;
    }

    /**
     * Missing or malformed timestamps read as 0, and a missing status reads as UNCONFIGURED;
     * LicensePolicy then judges status, expiry and validation age against the current time.
     */
    Snapshot snapshot() {
        boolean activated = hasActivation();
        String status = valueOr(store.readConfig(KEY_STATUS), "UNCONFIGURED");
        long expiresAt = readLong(KEY_EXPIRES_AT);
        long validatedAt = readLong(KEY_VALIDATED_AT);
        long now = System.currentTimeMillis();
        boolean usable = activated && !serverDenied && LicensePolicy.isUsable(status, expiresAt, validatedAt, now);
        return new Snapshot(activated, usable, status, expiresAt, validatedAt);
    }

    void activate(String value, Callback callback) {
        LicenseActivationCode.Parsed code = LicenseActivationCode.parse(value);
        // A malformed code is reported without any network call; the callback still arrives later
        // on the main thread.
        if (code == null) {
            deliver(callback, snapshot(), "Code d'activation invalide.");
            return;
        }
        executor.execute(() -> {
            try {
                ValidationResult result = validate(code.deviceExternalId, code.credential);
                if (!result.valid) {
                    deliver(callback, snapshot(), "Licence invalide ou expirée.");
                    return;
                }
                if (!storeActivation(code, result)) {
                    deliver(callback, snapshot(), "Enregistrement sécurisé impossible.");
                    return;
                }
                // Cleared only after the batch write succeeded, undoing a denial left by an
                // earlier refresh or clearActivation.
                serverDenied = false;
                deliver(callback, snapshot(), null);
            } catch (IOException error) {
                SafeLogger.warn("License activation unavailable", error);
                deliver(callback, snapshot(), "Validation de licence indisponible.");
            }
        });
    }

    void refresh(boolean force, Callback callback) {
        Snapshot current = snapshot();
        if (!current.activated) {
            deliver(callback, current, "Activation requise.");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: validated five hours ago gives 18,000,000 < 43,200,000, so the cached snapshot
        // is returned; a validatedAt of 0 (never validated or unreadable) always reaches the
        // network.
        if (!force && current.validatedAt > 0 && now - current.validatedAt < REFRESH_INTERVAL_MS) {
            deliver(callback, current, null);
            return;
        }
        // Credentials are read on the calling thread before the task is queued.
        String deviceId = store.readConfig(KEY_DEVICE_ID);
        String credential = store.readConfig(KEY_CREDENTIAL);
        executor.execute(() -> {
            try {
                ValidationResult result = validate(deviceId, credential);
                // Set before the write, so a server rejection closes the gate even if storing the
                // result fails.
                serverDenied = !result.valid;
                if (!storeValidation(result, System.currentTimeMillis())) {
                    // Drop the partially written cache so a stale validation is not trusted.
                    store.removeConfig(KEY_STATUS, KEY_EXPIRES_AT, KEY_VALIDATED_AT);
                    throw new IOException("secure license update failed");
                }
                Snapshot refreshed = snapshot();
                deliver(callback, refreshed, refreshed.usable ? null : "Licence invalide ou expirée.");
            } catch (IOException error) {
                SafeLogger.warn("License refresh unavailable", error);
                // A failed check does not by itself revoke the license: the cached values decide,
                // and an error message is sent only when they are no longer usable.
                Snapshot fallback = snapshot();
                deliver(callback, fallback, fallback.usable ? null : "Validation de licence indisponible.");
            }
        });
    }

    void clearActivation() {
        // Besides removing the credentials, this keeps snapshot unusable until activate resets the
        // flag.
        serverDenied = true;
        store.removeConfig(KEY_DEVICE_ID, KEY_CREDENTIAL, KEY_STATUS,
            KEY_EXPIRES_AT, KEY_VALIDATED_AT);
    }

    /**
     * Sends an empty POST with the device id and credential in headers. Only HTTP 200 with a body
     * is parsed, so a rejection must arrive as 200 with valid false. A valid reply must carry a
     * parsable expires_at and status ACTIVE or TRIAL; anything else throws IOException instead of
     * returning a result.
     */
    private ValidationResult validate(String deviceId, String credential) throws IOException {
        Request request = new Request.Builder()
            .url(validationUrl)
            .post(RequestBody.create(new byte[0], null))
            .header("X-SafeButton-Device-ID", deviceId)
            .header("Authorization", "Bearer " + credential)
            .header("Accept", "application/json")
            .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("license service rejected request");
            }
            // Reads the whole body as text; non-JSON content raises JSONException, converted to
            // IOException below.
            JSONObject body = new JSONObject(response.body().string());
            boolean valid = body.optBoolean("valid", false);
            String status = body.optString("status", "INVALID");
            long expiresAt = 0L;
            if (valid) {
                String raw = body.optString("expires_at", "");
                try {
                    // OffsetDateTime.parse needs an ISO-8601 timestamp with an offset; the empty
                    // default or a value without an offset throws DateTimeParseException, caught
                    // as RuntimeException.
                    expiresAt = OffsetDateTime.parse(raw)
                        .toInstant()
                        .toEpochMilli();
                } catch (RuntimeException error) {
                    throw new IOException("invalid license response", error);
                }
                if (!"ACTIVE".equals(status)
                    && !"TRIAL".equals(status)) {
                    throw new IOException("invalid license response");
                }
            }
            // For valid false, expiresAt stays 0 and status is the server's text, or INVALID when
            // absent.
            return new ValidationResult(valid, status, expiresAt);
        } catch (JSONException error) {
            throw new IOException("invalid license response", error);
        }
    }

    /**
     * Writes credentials and validation state together in one batch; LinkedHashMap keeps the
     * insertion order.
     */
    private boolean storeActivation(LicenseActivationCode.Parsed code, ValidationResult result) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(KEY_DEVICE_ID, code.deviceExternalId);
        values.put(KEY_CREDENTIAL, code.credential);
        values.put(KEY_STATUS, result.status);
        values.put(KEY_EXPIRES_AT, Long.toString(result.expiresAt));
        values.put(KEY_VALIDATED_AT, Long.toString(System.currentTimeMillis()));
        return store.writeConfigBatch(values);
    }

    private boolean storeValidation(ValidationResult result, long validatedAt) {
        Map<String, String> values = new LinkedHashMap<>();
        // An invalid result is always stored as INVALID with expiry 0, whatever status text the
        // server sent.
        values.put(KEY_STATUS, result.valid ? result.status : "INVALID");
        values.put(KEY_EXPIRES_AT, Long.toString(result.valid ? result.expiresAt : 0L));
        values.put(KEY_VALIDATED_AT, Long.toString(validatedAt));
        return store.writeConfigBatch(values);
    }

    /**
     * A missing or blank value becomes "0", and non-numeric text also yields 0, which snapshot and
     * refresh treat as never set.
     */
    private long readLong(String key) {
        try {
            return Long.parseLong(valueOr(store.readConfig(key), "0"));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * A null callback drops the result. Posting means callbacks always run on the main thread and
     * never inline, even for the early synchronous returns.
     */
    private void deliver(Callback callback, Snapshot snapshot, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onComplete(snapshot, message));
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }

    private static String valueOr(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    interface Callback {
        void onComplete(Snapshot snapshot, String message);
    }

    /**
     * Immutable copy of the license state taken when snapshot() ran; later store changes do not
     * alter it.
     */
    static final class Snapshot {
        final boolean activated;
        final boolean usable;
        final String status;
        final long expiresAt;
        final long validatedAt;

        Snapshot(boolean activated, boolean usable, String status, long expiresAt, long validatedAt) {
            this.activated = activated;
            this.usable = usable;
            this.status = status;
            this.expiresAt = expiresAt;
            this.validatedAt = validatedAt;
        }
    }

    /**
     * Server answer after validate has checked it, before anything is written to the store.
     */
    private static final class ValidationResult {
        final boolean valid;
        final String status;
        final long expiresAt;

        ValidationResult(boolean valid, String status, long expiresAt) {
            this.valid = valid;
            this.status = status;
            this.expiresAt = expiresAt;
        }
    }
}
