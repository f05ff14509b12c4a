/*
 * Runs each alarm request on the executor under one mutex: it checks the licence, records the
 * event with deduplication, requires a stored Ajax session and marks the event SENDING. It then
 * sends with bounded retries and stores the final state. Listeners hear accepted, duplicate or
 * finished outcomes, and a completed send also writes a history entry and a debug log line. Stale
 * events are handed to recoverStaleEvents once, at construction, before any request is submitted.
 * getInstance builds the production wiring lazily, while the constructor accepts any
 * collaborators.
 */
package com.calvatra;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Serializes Bluetooth and manual test alarm requests and dispatches them to Ajax. */
final class AlarmCoordinator {
    /**
     * A 30 000 ms window passed with the current time to recoverStaleEvents at startup; its exact
     * meaning is decided by the repository.
     */
    static final long RECOVERY_UNCERTAINTY_MS = 30_000L;

    /**
     * Functional seams for the session store, location provider and history store; getInstance
     * fills them with method references.
     */
    interface SessionReader { AjaxSession read(); }
    interface LocationReader { LocationFix bestEffortFix(); }
    interface HistoryRecorder { void add(String title, String spaceName, boolean locationIncluded, boolean confirmed); }

    /**
     * All callbacks default to no-ops, so a listener overrides only what it needs; they run on the
     * alarm thread while alarmMutex is held.
     */
    interface Listener {
        default void onAlarmAccepted(AlarmRequest request) {}
        default void onAlarmDuplicate(AlarmRequest request, String existingEventId) {}
        default void onAlarmFinished(AlarmRequest request, AlarmDispatchState state, PanicResult result) {}
    }

    /**
     * Volatile so the unsynchronized fast path in getInstance sees a fully constructed
     * coordinator.
     */
    private static volatile AlarmCoordinator instance;
    /**
     * Delay before each attempt: the first is immediate, then up to two retries after 750 ms and 1
     * 500 ms, so there are at most three sends per alarm.
     */
    private static final long[] SAFE_RETRY_DELAYS_MS = {0, 750L, 1_500L};

    private final AlarmEventRepository repository;
    private final AlarmSender sender;
    private final SessionReader sessionReader;
    private final LocationReader locationReader;
    private final HistoryRecorder historyRecorder;
    private final LicenseGate licenseGate;
    private final Executor executor;
    /**
     * Copy-on-write lets listeners be added or removed from any thread while a notification loop
     * iterates over a snapshot.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Held for the whole of process, so even with a multi-threaded executor only one alarm at a
     * time is checked, deduplicated and sent.
     */
    private final Object alarmMutex = new Object();

    AlarmCoordinator(AlarmEventRepository repository, AlarmSender sender, SessionReader sessionReader,
                     LocationReader locationReader, HistoryRecorder historyRecorder,
                     LicenseGate licenseGate, Executor executor) {
        this.repository = repository;
        this.sender = sender;
        this.sessionReader = sessionReader;
        this.locationReader = locationReader;
        this.historyRecorder = historyRecorder;
        this.licenseGate = licenseGate;
        this.executor = executor;
        // Recover stale events before handling new requests.
        executor.execute(() -> repository.recoverStaleEvents(System.currentTimeMillis(),
                RECOVERY_UNCERTAINTY_MS));
    }

    /**
     * Double-checked lazy singleton; the Context is used only on first creation, and only its
     * application context is kept.
     */
    static AlarmCoordinator getInstance(Context context) {
        AlarmCoordinator local = instance;
        if (local != null) return local;
        synchronized (AlarmCoordinator.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                SecureStore secureStore = new SecureStore(app);
                instance = new AlarmCoordinator(
                        new RoomAlarmEventRepository(SafeBridgeDatabase.getInstance(app)),
                        new AjaxAlarmSender(new SosAjaxClient(app)),
                        new AjaxSessionStore(secureStore)::read,
                        new LocationProvider(app)::bestEffortFix,
                        new HistoryStore(secureStore)::add,
                        SafeButtonLicenseManager.getInstance(app),
                        Executors.newSingleThreadExecutor(runnable -> {
                            Thread thread = new Thread(runnable, "safebridge-alarm");
                            thread.setDaemon(false);
                            return thread;
                        }));
            }
            return instance;
        }
    }

    void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    void requestAlarm(SafeButtonEvent event, AlarmSource source) {
        requestAlarm(AlarmRequest.bluetooth(event, source));
    }

    /**
     * Manual tests take the current time as their detection time, and findDuplicate never treats
     * them as duplicates.
     */
    void requestManualTest(String buttonId) {
        requestAlarm(AlarmRequest.manualTest(buttonId, System.currentTimeMillis()));
    }

    /**
     * Returns at once; every check and network call happens later on the executor, and outcomes
     * are reported only through listeners.
     */
    void requestAlarm(AlarmRequest request) {
        executor.execute(() -> process(request));
    }

    private void process(AlarmRequest request) {
        synchronized (alarmMutex) {
        // The licence is checked before anything is stored, so a refused alarm leaves no event
        // record and is reported as CANCELLED.
        if (!licenseGate.allowsAlarm()) {
            notifyFinished(request, AlarmDispatchState.CANCELLED,
                    PanicResult.failure("Licence SafeButton à valider."));
            return;
        }
        // Inserts the event unless the repository finds a duplicate; for a duplicate, eventId
        // names the existing event, not this request.
        AlarmEventRepository.CreateResult created = repository.createIfNotDuplicate(request);
        if (!created.created) {
            technicalLog(request, "duplicate", AlarmDispatchState.CANCELLED, repository.findById(created.eventId));
            notifyDuplicate(request, created.eventId);
            return;
        }

        AjaxSession session = sessionReader.read();
        // Without a stored session, the event just created is closed as CANCELLED with the reason
        // ajax_session_missing.
        if (session == null) {
            repository.finish(request.eventId, AlarmDispatchState.CANCELLED,
                    System.currentTimeMillis(), "ajax_session_missing");
            notifyFinished(request, AlarmDispatchState.CANCELLED,
                    PanicResult.failure("Connexion Ajax requise."));
            return;
        }
        long sendingStartedAt = System.currentTimeMillis();
        // A false result reports FAILED_REQUIRES_REVIEW without sending and without calling finish
        // on the record.
        if (!repository.markSending(request.eventId, sendingStartedAt)) {
            notifyFinished(request, AlarmDispatchState.FAILED_REQUIRES_REVIEW,
                    PanicResult.failure("Alerte non confirmee."));
            return;
        }
        // Listeners hear accepted only after markSending succeeds, before the location lookup and
        // the network call.
        notifyAccepted(request);
        technicalLog(request, "accepted", AlarmDispatchState.SENDING, repository.findById(request.eventId));

        // Location is fetched once and reused for every retry; a null fix still sends, and history
        // records that no location was included.
        LocationFix location = bestEffortLocation();
        PanicResult result = sendWithSafeRetry(request, session, location);
        // Any unconfirmed result, including one left after retries run out, ends as FAILED; only a
        // confirmed result becomes SENT.
        AlarmDispatchState finalState = result.confirmed
                ? AlarmDispatchState.SENT
                : AlarmDispatchState.FAILED;
        repository.finish(request.eventId, finalState, System.currentTimeMillis(),
                result.confirmed ? null : "ajax_not_confirmed");
        // Every send that reached the network stage is recorded, failures included with confirmed
        // false; the title tells a manual test from a real alarm.
        historyRecorder.add(request.source == AlarmSource.MANUAL_TEST
                        ? "Test manuel" : "Alerte envoyee",
                session.spaceName, location != null, result.confirmed);
        // Re-read so the log shows the retry count and the Ajax timestamps as the repository
        // stored them.
        AlarmEventEntity finalEvent = repository.findById(request.eventId);
        technicalLog(request, "completed", finalState, finalEvent);
        notifyFinished(request, finalState, result);
        }
    }

    /**
     * Any runtime failure of the location lookup degrades to null, so the alarm is still sent.
     */
    private LocationFix bestEffortLocation() {
        try {
            return locationReader.bestEffortFix();
        } catch (RuntimeException error) {
            SafeLogger.warn("Alarm location unavailable", error);
            return null;
        }
    }

    /**
     * Trace: attempt 0 sends at once; if it fails with retrySafe true, the loop waits 750 ms,
     * increments the retry count and sends again; a third failure after 1 500 ms is returned as it
     * is. A confirmed result, or one with retrySafe false, ends the loop at once.
     */
    private PanicResult sendWithSafeRetry(AlarmRequest request, AjaxSession session,
                                          LocationFix location) {
        // This initial value is only returned if the delay array is empty; otherwise the first
        // send overwrites it.
        PanicResult result = PanicResult.failure("Alerte non confirmee.");
        for (int attempt = 0; attempt < SAFE_RETRY_DELAYS_MS.length; attempt++) {
            if (attempt > 0) {
                // An interrupted sleep abandons the remaining retries and returns the last
                // failure.
                if (!result.retrySafe || !sleep(SAFE_RETRY_DELAYS_MS[attempt])) return result;
                repository.incrementRetry(request.eventId, System.currentTimeMillis());
            }
            try {
                result = sender.send(request, session, location);
            } catch (RuntimeException error) {
                SafeLogger.warn("Ajax alarm sender failed", error);
                result = PanicResult.failure("Alerte non confirmee.");
            }
            if (result.confirmed || !result.retrySafe) return result;
        }
        return result;
    }

    /**
     * Returns false only when interrupted, after setting the interrupt flag again so that code
     * further up can still see it.
     */
    private boolean sleep(long delayMs) {
        try { Thread.sleep(delayMs); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /**
     * Each listener is isolated: a runtime exception from one is logged, and the remaining
     * listeners are still called.
     */
    private void notifyAccepted(AlarmRequest request) {
        for (Listener listener : listeners) {
            try { listener.onAlarmAccepted(request); }
            catch (RuntimeException error) { SafeLogger.warn("Alarm listener failed", error); }
        }
    }

    private void notifyDuplicate(AlarmRequest request, String originalEventId) {
        for (Listener listener : listeners) {
            try { listener.onAlarmDuplicate(request, originalEventId); }
            catch (RuntimeException error) { SafeLogger.warn("Alarm listener failed", error); }
        }
    }

    private void notifyFinished(AlarmRequest request, AlarmDispatchState state, PanicResult result) {
        for (Listener listener : listeners) {
            try { listener.onAlarmFinished(request, state, result); }
            catch (RuntimeException error) { SafeLogger.warn("Alarm listener failed", error); }
        }
    }

    /**
     * Builds one debug line per outcome; a null event logs zero retries and none for both
     * timestamps.
     */
    private void technicalLog(AlarmRequest request, String deduplication, AlarmDispatchState state,
                              AlarmEventEntity event) {
        int retries = event == null ? 0 : event.retryCount;
        String ajaxStarted = event == null || event.ajaxRequestStartedAt == null
                ? "none" : Long.toString(event.ajaxRequestStartedAt);
        String ajaxReceived = event == null || event.ajaxResponseReceivedAt == null
                ? "none" : Long.toString(event.ajaxResponseReceivedAt);
        SafeLogger.debug("alarm eventId=" + request.eventId
                + " buttonHash=" + shortHash(request.buttonId)
                + " detectedAt=" + request.detectedAt
                + " deduplicationResult=" + deduplication
                + " dispatchState=" + state.name()
                + " ajaxRequestStartedAt=" + ajaxStarted
                + " ajaxResponseReceivedAt=" + ajaxReceived
                + " retryCount=" + retries);
    }

    /**
     * Returns the first 6 digest bytes as 12 lowercase hex characters, so a digest starting 0x0a
     * 0xff gives 0aff; the mask prints a negative byte such as -1 as ff. Any failure, including a
     * null value, yields unavailable.
     */
    private String shortHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                output.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return output.toString();
        } catch (Exception e) {
            return "unavailable";
        }
    }
}
