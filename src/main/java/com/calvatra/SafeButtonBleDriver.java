package com.calvatra;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the button's Eddystone-UID frames: service data under 0xFEAA holding the frame type, the
 * tx power, a 10-byte namespace and a 6-byte instance. The first four instance bytes stay the same
 * for one button (its prefix); a changed instance is a press.
 */
final class SafeButtonBleDriver {
    private static final ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    private static final byte UID_FRAME_TYPE = 0x00;
    private static final int NAMESPACE_OFFSET = 2;
    private static final int NAMESPACE_LENGTH = 10;
    private static final int INSTANCE_LENGTH = 6;
    private static final int INSTANCE_PREFIX_LENGTH = 4;

    private SafeButtonBleDriver() {
    }

    static List<ScanFilter> filters() {
        return Collections.singletonList(new ScanFilter.Builder()
                .setServiceData(EDDYSTONE_SERVICE, new byte[]{UID_FRAME_TYPE}, new byte[]{(byte) 0xFF})
                .build());
    }

    static boolean isConfigured(Context context) {
        return new AssociatedButtonRepository(new SecureStore(context)).hasAssociation();
    }

    /**
     * Null for anything but an Eddystone-UID frame; the instance prefix is its first four bytes.
     */
    static PairingCandidate pairingCandidate(ScanResult result) {
        byte[] frame = uidFrame(result);
        return frame == null ? null : candidate(result, frame);
    }

    private static PairingCandidate candidate(ScanResult result, byte[] frame) {
        String namespace = hex(frame, NAMESPACE_OFFSET, NAMESPACE_LENGTH);
        String instance = hex(frame, NAMESPACE_OFFSET + NAMESPACE_LENGTH, INSTANCE_LENGTH);
        return new PairingCandidate(result.getDevice().getAddress(), namespace, instance,
                instance.substring(0, INSTANCE_PREFIX_LENGTH * 2));
    }

    /**
     * A press of the stored button: its namespace, an instance under its prefix, and an instance
     * other than the last one seen. The last instance and last-seen time then move on.
     */
    static synchronized SafeButtonEvent detectActive(Context context, ScanResult result) {
        byte[] frame = uidFrame(result);
        if (frame == null) return null;
        PairingCandidate seen = candidate(result, frame);
        SecureStore store = new SecureStore(context);
        String buttonId = store.readConfig("buttonInternalId");
        if (buttonId == null || buttonId.isBlank()
                || !seen.namespace.equals(store.readConfig("buttonNamespace"))
                || !seen.instancePrefix.equals(store.readConfig("buttonInstancePrefix"))
                || seen.instanceId.equals(store.readConfig("buttonLastInstance"))) {
            return null;
        }
        long now = System.currentTimeMillis();
        Map<String, String> updates = new LinkedHashMap<>();
        updates.put("buttonLastInstance", seen.instanceId);
        updates.put("buttonLastSeenAt", Long.toString(now));
        store.writeConfigBatch(updates);
        return new SafeButtonEvent(buttonId, now, sha256Hex(frame), seen.instanceId);
    }

    private static byte[] uidFrame(ScanResult result) {
        ScanRecord record = result == null ? null : result.getScanRecord();
        byte[] frame = record == null ? null : record.getServiceData(EDDYSTONE_SERVICE);
        if (frame == null || frame.length < NAMESPACE_OFFSET + NAMESPACE_LENGTH + INSTANCE_LENGTH
                || frame[0] != UID_FRAME_TYPE || result.getDevice() == null) {
            return null;
        }
        return frame;
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            out.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        }
        return out.toString();
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return hex(digest, 0, digest.length);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
