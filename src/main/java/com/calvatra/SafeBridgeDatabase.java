/*
 * Abstract Room database with a single lazily created, process-wide instance. getInstance uses
 * double-checked locking on a volatile field, so at most one database is built per process.
 */
package com.calvatra;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

abstract class SafeBridgeDatabase extends RoomDatabase {
    abstract AlarmEventDao alarmEventDao();

    private static volatile SafeBridgeDatabase instance;

    static SafeBridgeDatabase getInstance(Context context) {
        // Reading the volatile field once into a local saves a second volatile read on the fast
        // path.
        SafeBridgeDatabase existing = instance;
        if (existing != null) return existing;
        synchronized (SafeBridgeDatabase.class) {
            if (instance == null) {
                // The application context keeps the shared instance from holding a shorter-lived
                // context.
                instance = Room.databaseBuilder(context.getApplicationContext(), SafeBridgeDatabase.class, "safebridge-security.db").build();
            }
            return instance;
        }
    }
}
