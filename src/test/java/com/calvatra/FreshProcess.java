package com.calvatra;

import java.lang.reflect.Field;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Each test starts as a new app process would: the keystore stand-in is there, and no singleton
 * is left from the test before (Robolectric gives each test a fresh Application, not fresh statics).
 */
final class FreshProcess {
    private FreshProcess() {
    }

    static void start() throws ReflectiveOperationException {
        AndroidKeyStoreProvider.install();
        SafeBridgeDatabase database = (SafeBridgeDatabase) clear(SafeBridgeDatabase.class);
        if (database != null) database.close();
        clear(AlarmCoordinator.class);
        clear(SafeButtonLicenseManager.class);
        PairingSecurityGate.deactivate();
    }

    private static Object clear(Class<?> type) throws ReflectiveOperationException {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
