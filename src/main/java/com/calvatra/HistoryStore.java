/*
 * Keeps a newest-first JSON array of up to 50 alarm and association events under one history key.
 * Each add reads the whole array, puts the new entry first and writes it all back.
 */
package com.calvatra;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryStore {
    private static final String KEY = "entries";
    private final SecureStore store;

    HistoryStore(SecureStore store) {
        this.store = store;
    }

    JSONArray read() {
        String raw = store.readHistory(KEY);
        // Missing, empty or unparseable data reads as an empty history rather than an error.
        if (raw == null || raw.isEmpty()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    void add(String kind, String spaceName, boolean gpsSent, boolean success) {
        JSONArray current = read();
        JSONArray next = new JSONArray();
        JSONObject entry = new JSONObject();
        try {
            entry.put("kind", kind);
            entry.put("createdAt", System.currentTimeMillis());
            entry.put("spaceName", spaceName);
            entry.put("gpsSent", gpsSent);
            entry.put("success", success);
            next.put(entry);
            // Keeps at most 49 older entries after the new one, so the list caps at 50 and the
            // oldest fall off.
            for (int i = 0; i < current.length() && i < 49; i++) {
                next.put(current.get(i));
            }
            store.writeHistory(KEY, next.toString());
        } catch (Exception e) {
            SafeLogger.warn("History write failed", e);
        }
    }

    void addAssociationEvent(String kind, boolean success) {
        add(kind, "", false, success);
    }

    void clear() {
        store.clearHistory();
    }
}
