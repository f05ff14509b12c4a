/*
 * Keeps a foreground service alive that watches for BLE advertisements from a configured
 * SafeButton and turns each detection into an alarm request through AlarmCoordinator. Detections
 * arrive by two paths at once: a callback scan owned here, and a PendingIntent scan whose
 * broadcasts go through SafeButtonScanReceiver and come back into onStartCommand. Monitoring is
 * switched on or off from the license state, which is checked at creation, on every start command
 * and then every 12 hours. A 15-second refresh re-arms scanning, and a GATT wake monitor or
 * companion appearance forces a throttled scan restart. Handler work runs on the main looper, wake
 * locks keep the CPU up, and the ongoing notification shows ready, transmitting or
 * license-required.
 */
package com.calvatra;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class SafeButtonMonitorService extends Service {

    /**
     * Actions read by onStartCommand: SafeButtonScanReceiver sends the result and error actions,
     * and companion appearance is handled the same way as a scan error.
     */
    static final String ACTION_HANDLE_SCAN_RESULT = "com.calvatra.HANDLE_SCAN_RESULT";
    static final String ACTION_HANDLE_SCAN_ERROR = "com.calvatra.HANDLE_SCAN_ERROR";
    static final String ACTION_COMPANION_APPEARED = "com.calvatra.COMPANION_APPEARED";
    private static final String CHANNEL_ID = "safebutton_monitor";
    private static final String NOTIFICATION_TITLE = "SafeButton Bridge";
    private static final String NOTIFICATION_READY_TEXT = "Prêt à transmettre une alerte.";
    private static final String NOTIFICATION_TRANSMITTING_TEXT = "Alerte en cours de transmission...";
    private static final String NOTIFICATION_LICENSE_REQUIRED_TEXT = "Licence à valider dans l'application.";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The monitor lock is acquired only when it is not held, so a call while it is held does not
     * extend it; after the 3-minute timeout lapses, the next refresh or start command takes it
     * again.
     */
    private static final long MONITOR_WAKE_LOCK_TIMEOUT_MS = 3 * 60 * 1000L;
    private static final long PROCESSING_WAKE_LOCK_TIMEOUT_MS = 45 * 1000L;
    private static final long SCREEN_WAKE_TIMEOUT_MS = 8_000L;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms between license refreshes.
     */
    private static final long LICENSE_REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1000L;
    private static final long SCAN_REFRESH_INTERVAL_MS = 15_000L;

    /**
     * Selects both the notification text and its priority.
     */
    private enum BridgeNotificationState {
        READY,
        TRANSMITTING,
        LICENSE_REQUIRED
    }

    /**
     * Every runnable and posted listener step below runs on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 15 s after scheduleScanRefresh. It reschedules itself only while the device is
     * configured and licensed, so the loop ends by itself once either check fails.
     */
    private final Runnable scanRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (SafeButtonBleDriver.isConfigured(SafeButtonMonitorService.this)
                    && licenseManager != null
                    && licenseManager.allowsAlarm()) {
                acquireMonitorWakeLock();
                SafeButtonCompanionDevice.startObserving(SafeButtonMonitorService.this);
                startScan();
                scheduleScanRefresh();
            }
        }
    };
    /**
     * Reposts itself whatever the refresh outcome, so the license keeps being checked until
     * onDestroy clears the handler.
     */
    private final Runnable licenseRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLicenseAndApply();
            handler.postDelayed(this, LICENSE_REFRESH_INTERVAL_MS);
        }
    };

    private BluetoothLeScanner scanner;
    private PowerManager.WakeLock monitorWakeLock;
    private PowerManager.WakeLock processingWakeLock;
    private SafeButtonPendingIntentScanner pendingIntentScanner;
    private SafeButtonGattWakeMonitor gattWakeMonitor;
    private SafeButtonLicenseManager licenseManager;
    private AlarmFeedbackController alarmFeedbackController;
    private AlarmCoordinator alarmCoordinator;
    /**
     * elapsedRealtime of the last wake-triggered restart; restartScanForWake drops calls within 1
     * s of it.
     */
    private long lastWakeScanRestartAt;
    /**
     * True while the callback scan is registered, so repeated startScan calls do not register the
     * same callback twice; stopScan and onScanFailed clear it.
     */
    private boolean callbackScanning;

    /**
     * Alarms from non-Bluetooth sources leave this service's notification, feedback and wake locks
     * untouched.
     */
    private final AlarmCoordinator.Listener alarmListener = new AlarmCoordinator.Listener() {
        @Override
        public void onAlarmAccepted(AlarmRequest request) {
            if (!request.source.isBluetooth()) {
                return;
            }
            // Both locks are taken before the post so the CPU and screen stay up until the queued
            // work runs.
            acquireProcessingWakeLock();
            wakeScreenForAcknowledgement();
            handler.post(() -> {
                updateNotification(BridgeNotificationState.TRANSMITTING);
                alarmFeedbackController.startProcessing();
            });
        }

        @Override
        public void onAlarmFinished(
            AlarmRequest request,
            AlarmDispatchState state,
            PanicResult result
        ) {
            if (!request.source.isBluetooth()) {
                return;
            }
            // The processing lock below is released right away and does not wait for this posted
            // block.
            handler.post(() -> {
                updateNotification(
                    licenseManager.allowsAlarm()
                        ? BridgeNotificationState.READY
                        : BridgeNotificationState.LICENSE_REQUIRED
                );
                // Success feedback is given only when the dispatch state is SENT and the result is
                // confirmed; a SENT dispatch with an unconfirmed result passes false.
                alarmFeedbackController.finish(
                    state == AlarmDispatchState.SENT && result.confirmed
                );
            });
            releaseProcessingWakeLock();
        }
    };

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Advertisements are ignored while a pairing session holds the gate, so the button
            // being paired cannot raise an alarm.
            if (PairingSecurityGate.isActive()) {
                return;
            }

            SafeButtonEvent event = SafeButtonBleDriver.detectActive(SafeButtonMonitorService.this, result);
            if (event != null) {
                alarmCoordinator.requestAlarm(event, AlarmSource.BLE_CALLBACK);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets restartScan register the callback again after the 2-second
            // delay.
            callbackScanning = false;
            SafeLogger.debug("Callback scan stopped code=" + errorCode);
            handler.postDelayed(() -> restartScan(), 2_000L);
        }
    };

    /**
     * The listener is registered before monitoring starts so alarms from the first scans report
     * back here. Monitoring first uses the cached license answer, and the asynchronous refresh
     * then confirms it or turns monitoring off.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        licenseManager = SafeButtonLicenseManager.getInstance(this);
        alarmFeedbackController = new AlarmFeedbackController(this);
        alarmCoordinator = AlarmCoordinator.getInstance(this);
        alarmCoordinator.addListener(alarmListener);
        createChannel();
        // Called early because a service launched with startForegroundService must call
        // startForeground soon after it is created.
        startMonitorForeground();
        if (licenseManager.allowsAlarm()) {
            enableMonitoring();
        }
        refreshLicenseAndApply();
        handler.postDelayed(licenseRefreshRunnable, LICENSE_REFRESH_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While unlicensed, every intent is dropped, scan results included; only a refresh is
        // attempted, and it enables monitoring if the license now passes.
        if (!licenseManager.allowsAlarm()) {
            updateNotification(BridgeNotificationState.LICENSE_REQUIRED);
            refreshLicenseAndApply();
            return START_STICKY;
        }

        // The intent is null when the system restarts the sticky service.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_HANDLE_SCAN_RESULT.equals(action)) {
            if (PairingSecurityGate.isActive()) {
                return START_STICKY;
            }
            for (ScanResult result : scanResults(intent)) {
                SafeButtonEvent event = SafeButtonBleDriver.detectActive(this, result);
                if (event != null) {
                    alarmCoordinator.requestAlarm(event, AlarmSource.BLE_PENDING_INTENT);
                }
            }
        } else if (ACTION_HANDLE_SCAN_ERROR.equals(action)
                || ACTION_COMPANION_APPEARED.equals(action)) {
            // For an error or companion intent, the scan start comes from restartScanForWake. If
            // that call is throttled, this command starts no scan.
            acquireMonitorWakeLock();
            restartScanForWake();
        }

        // Each start command pushes the next scan refresh out to 15 s from now.
        if (SafeButtonBleDriver.isConfigured(this)) {
            acquireMonitorWakeLock();
            scheduleScanRefresh();
            if (gattWakeMonitor != null) {
                gattWakeMonitor.ensureArmed();
            }
        }
        // For result intents and null intents, re-arming is cheap: the callback flag and the
        // PendingIntent scanner's own flag turn repeated starts into no-ops.
        if (!ACTION_HANDLE_SCAN_ERROR.equals(action) && !ACTION_COMPANION_APPEARED.equals(action)) {
            startScan();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes both periodic runnables and any listener work still queued.
        handler.removeCallbacksAndMessages(null);
        if (alarmCoordinator != null) {
            alarmCoordinator.removeListener(alarmListener);
        }
        stopScan();
        if (pendingIntentScanner != null) {
            pendingIntentScanner.stop();
        }
        if (gattWakeMonitor != null) {
            gattWakeMonitor.stop();
            gattWakeMonitor = null;
        }
        if (alarmFeedbackController != null) {
            alarmFeedbackController.close();
            alarmFeedbackController = null;
        }
        releaseProcessingWakeLock();
        releaseMonitorWakeLock();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Checks run in this order: configuration and license, BLUETOOTH_SCAN permission (Android 12
     * and later), then an adapter with an LE scanner. Any failure returns before either scan
     * starts.
     */
    private void startScan() {
        if (!SafeButtonBleDriver.isConfigured(this)
                || !licenseManager.allowsAlarm()) {
            SafeLogger.debug("SafeButton driver not configured");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The scanner is fetched again on every call, and stopScan later uses this field to
        // unregister the callback.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        if (!callbackScanning) {
            try {
                // The flag is set only if registration did not throw. An asynchronous failure
                // later arrives through onScanFailed.
                scanner.startScan(SafeButtonBleDriver.filters(), settings, callback);
                callbackScanning = true;
            } catch (RuntimeException error) {
                SafeLogger.warn("Callback scan failed", error);
            }
        }

        // Created lazily; start returns at once when this instance is already scanning.
        if (pendingIntentScanner == null) {
            pendingIntentScanner = new SafeButtonPendingIntentScanner(this);
        }
        pendingIntentScanner.start();
    }

    private void stopScan() {
        // From Android 12, without BLUETOOTH_SCAN the stop call is skipped, but the flag and
        // scanner are still cleared.
        if (scanner != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED)) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException error) {
                SafeLogger.warn("Callback scan stop failed", error);
            }
        }
        // Clearing the scanner makes the next startScan fetch a fresh one from the adapter.
        callbackScanning = false;
        scanner = null;
    }

    /**
     * Safe to call repeatedly, as every usable license refresh does. The GATT monitor is built
     * once and then only re-armed, and its wake callback is posted to the main looper before
     * restarting the scan.
     */
    private void enableMonitoring() {
        if (!licenseManager.allowsAlarm()) {
            return;
        }
        acquireMonitorWakeLock();
        SafeButtonCompanionDevice.startObserving(this);
        if (gattWakeMonitor == null) {
            gattWakeMonitor = new SafeButtonGattWakeMonitor(
                this,
                () -> handler.post(this::restartScanForWake)
            );
        }
        gattWakeMonitor.ensureArmed();
        startScan();
        scheduleScanRefresh();
        updateNotification(BridgeNotificationState.READY);
    }

    /**
     * Only the scan refresh is cancelled; the license refresh stays scheduled so monitoring can
     * resume later. The scanner and monitor objects are discarded so that enableMonitoring builds
     * new ones.
     */
    private void disableMonitoring() {
        handler.removeCallbacks(scanRefreshRunnable);
        stopScan();
        if (pendingIntentScanner != null) {
            pendingIntentScanner.stop();
            pendingIntentScanner = null;
        }
        if (gattWakeMonitor != null) {
            gattWakeMonitor.stop();
            gattWakeMonitor = null;
        }
        releaseMonitorWakeLock();
        updateNotification(BridgeNotificationState.LICENSE_REQUIRED);
    }

    private void refreshLicenseAndApply() {
        // The callback chooses between enabling and disabling from snapshot.usable alone.
        licenseManager.refresh(false, (snapshot, message) -> {
            if (snapshot.usable) {
                enableMonitoring();
            } else {
                disableMonitoring();
            }
        });
    }

    /**
     * The PendingIntent scanner is discarded rather than reused, because start on an instance
     * whose flag is still set returns without registering.
     */
    private void restartScan() {
        stopScan();
        if (pendingIntentScanner != null) {
            pendingIntentScanner.stop();
            pendingIntentScanner = null;
        }
        startScan();
    }

    private void restartScanForWake() {
        long now = SystemClock.elapsedRealtime();
        // Example: wakes at 10,000 ms and 10,600 ms elapsed; the second is dropped because 600 <
        // 1,000, and a wake at 11,000 ms runs.
        if (now - lastWakeScanRestartAt < 1_000L) {
            return;
        }
        lastWakeScanRestartAt = now;
        acquireMonitorWakeLock();
        SafeLogger.debug("Screen-off BLE wake restarting scan");
        restartScan();
    }

    private void scheduleScanRefresh() {
        // Removing first keeps a single refresh pending, so repeated calls move the deadline
        // instead of stacking runs.
        handler.removeCallbacks(scanRefreshRunnable);
        handler.postDelayed(scanRefreshRunnable, SCAN_REFRESH_INTERVAL_MS);
    }

    /**
     * Never returns null: a missing extra gives an empty list. Below API 33 the untyped getter is
     * used and any element that is not a ScanResult is skipped.
     */
    private ArrayList<ScanResult> scanResults(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<ScanResult> results =
                intent.getParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                    ScanResult.class
                );
            return results == null ? new ArrayList<>() : results;
        }

        @SuppressWarnings("deprecation")
        ArrayList<Parcelable> rawResults =
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        ArrayList<ScanResult> results = new ArrayList<>();
        if (rawResults != null) {
            for (Parcelable parcelable : rawResults) {
                if (parcelable instanceof ScanResult) {
                    results.add((ScanResult) parcelable);
                }
            }
        }
        return results;
    }

    private void createChannel() {
        // Low importance with no sound, vibration or badge, so the permanent status notification
        // stays silent. The channel must exist before any notification is posted on it.
        NotificationChannel channel =
            new NotificationChannel(CHANNEL_ID, NOTIFICATION_TITLE,
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void startMonitorForeground() {
        BridgeNotificationState initialState = licenseManager.allowsAlarm()
            ? BridgeNotificationState.READY
            : BridgeNotificationState.LICENSE_REQUIRED;
        // On API 29 and later the start asks for the connected-device and location types; if that
        // throws, it falls back to the untyped call, which is also the only path below API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(
                    NOTIFICATION_ID,
                    notification(initialState),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
                return;
            } catch (RuntimeException error) {
                SafeLogger.warn("Typed foreground start failed", error);
            }
        }
        startForeground(NOTIFICATION_ID, notification(initialState));
    }

    private void updateNotification(BridgeNotificationState state) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Posting under the same ID replaces the foreground notification in place.
            manager.notify(NOTIFICATION_ID, notification(state));
        }
    }

    private boolean isDeviceInteractive() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        // Reports the device as interactive when no PowerManager is available.
        return powerManager == null || powerManager.isInteractive();
    }

    private void acquireMonitorWakeLock() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager == null) {
            return;
        }
        if (monitorWakeLock == null) {
            // Created once and not reference-counted, so one release drops it however many times
            // it was acquired.
            monitorWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "CalvaTra::Monitor"
            );
            monitorWakeLock.setReferenceCounted(false);
        }
        try {
            if (!monitorWakeLock.isHeld()) {
                monitorWakeLock.acquire(MONITOR_WAKE_LOCK_TIMEOUT_MS);
            }
        } catch (RuntimeException error) {
            SafeLogger.warn("Monitor wake lock failed", error);
        }
    }

    private void acquireProcessingWakeLock() {
        if (processingWakeLock != null && processingWakeLock.isHeld()) {
            return;
        }

        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager == null) {
            return;
        }

        // A new lock is created whenever none is held. The 45-second timeout bounds it if
        // onAlarmFinished never arrives.
        processingWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "CalvaTra::Panic"
        );
        processingWakeLock.setReferenceCounted(false);
        processingWakeLock.acquire(PROCESSING_WAKE_LOCK_TIMEOUT_MS);
    }

    private void wakeScreenForAcknowledgement() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        // Acts only when the screen is off.
        if (powerManager == null || powerManager.isInteractive()) {
            return;
        }

        // Kept in no field and never released explicitly; it lapses after its 8-second timeout.
        PowerManager.WakeLock screenWakeLock = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE,
            "CalvaTra::ScreenAck"
        );
        screenWakeLock.setReferenceCounted(false);
        screenWakeLock.acquire(SCREEN_WAKE_TIMEOUT_MS);
    }

    private void releaseProcessingWakeLock() {
        try {
            if (processingWakeLock != null && processingWakeLock.isHeld()) {
                processingWakeLock.release();
            }
        } catch (RuntimeException ignored) {
            // The wake lock may have already timed out.
        }
        // Nulled so the next acquisition builds a new lock.
        processingWakeLock = null;
    }

    private void releaseMonitorWakeLock() {
        try {
            if (monitorWakeLock != null && monitorWakeLock.isHeld()) {
                monitorWakeLock.release();
            }
        } catch (RuntimeException ignored) {
            // Android may release a timeout wake lock before the service does.
        }
        // Nulled so acquireMonitorWakeLock creates a new lock next time.
        monitorWakeLock = null;
    }

    private Notification notification() {
        // Null-safe on licenseManager, so it can be called before onCreate has assigned it.
        return notification(
            licenseManager != null && licenseManager.allowsAlarm()
                ? BridgeNotificationState.READY
                : BridgeNotificationState.LICENSE_REQUIRED
        );
    }

    private Notification notification(BridgeNotificationState state) {
        // Ongoing, with no defaults and alert-once set, so each update silently replaces the shown
        // notification.
        return new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(NOTIFICATION_TITLE)
            .setContentText(notificationText(state))
            .setSmallIcon(R.drawable.ic_notification_safebutton)
            .setLargeIcon(Icon.createWithResource(this, R.drawable.app_logo))
            .setColorized(false)
            .setPriority(notificationPriority(state))
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setDefaults(0)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_STATUS)
            .build();
    }

    private CharSequence notificationText(BridgeNotificationState state) {
        String text = state == BridgeNotificationState.TRANSMITTING
            ? NOTIFICATION_TRANSMITTING_TEXT
            : state == BridgeNotificationState.LICENSE_REQUIRED
                ? NOTIFICATION_LICENSE_REQUIRED_TEXT
                : NOTIFICATION_READY_TEXT;

        SpannableString spannableText = new SpannableString(text);
        // The whole message is set in bold.
        spannableText.setSpan(
            new StyleSpan(Typeface.BOLD),
            0,
            spannableText.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return spannableText;
    }

    private int notificationPriority(BridgeNotificationState state) {
        // Priority only matters below Android 8, where channel importance does not apply;
        // transmitting is raised to default and every other state stays low.
        return state == BridgeNotificationState.TRANSMITTING
            ? Notification.PRIORITY_DEFAULT
            : Notification.PRIORITY_LOW;
    }
}
