package com.calvatra;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AlarmCoordinator over the real Room repository, with the test's own gate, session and sender. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDispatchTest {
    private static final AjaxSession SESSION =
            new AjaxSession("marie@example.com", "0aff", "user-1", "device-1", "space-1", "Maison");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger sends = new AtomicInteger();
    private final List<AlarmDispatchState> finished = new CopyOnWriteArrayList<>();
    private final List<String> duplicates = new CopyOnWriteArrayList<>();
    private volatile PanicResult reply = PanicResult.success();
    private volatile boolean licensed = true;
    private volatile AlarmCoordinator.SessionReader sessions = () -> SESSION;
    private SafeBridgeDatabase database;
    private RoomAlarmEventRepository repository;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        database = SafeBridgeDatabase.getInstance(RuntimeEnvironment.getApplication());
        repository = new RoomAlarmEventRepository(database);
    }

    private AlarmCoordinator coordinator() {
        AlarmCoordinator coordinator = new AlarmCoordinator(repository, (request, session, location) -> {
            sends.incrementAndGet();
            return reply;
        }, () -> sessions.read(), () -> null, (title, space, located, confirmed) -> { }, () -> licensed, executor);
        coordinator.addListener(new AlarmCoordinator.Listener() {
            @Override public void onAlarmDuplicate(AlarmRequest request, String existingEventId) {
                duplicates.add(existingEventId);
            }

            @Override public void onAlarmFinished(AlarmRequest request, AlarmDispatchState state, PanicResult result) {
                finished.add(state);
            }
        });
        return coordinator;
    }

    /** Runs after every alarm already queued, on the alarm thread, where Room may be used. */
    private <T> T onAlarmThread(Callable<T> task) throws Exception {
        return executor.submit(task).get(20, TimeUnit.SECONDS);
    }

    private static AlarmRequest press(long detectedAt, String payloadHash, String raw) {
        return new AlarmRequest(UUID.randomUUID().toString(), "button-1", AlarmSource.BLE_CALLBACK,
                detectedAt, payloadHash, raw);
    }

    @Test
    public void aRefusedLicenceLeavesNoRecordAndSendsNothing() throws Exception {
        licensed = false;
        coordinator().requestManualTest("button-1");

        assertEquals(0, (int) onAlarmThread(repository::count));
        assertEquals(List.of(AlarmDispatchState.CANCELLED), finished);
        assertEquals(0, sends.get());
    }

    @Test
    public void pressesWithin20sWithTheSameIdentifierOrPayloadAreDuplicatesButManualTestsNever() throws Exception {
        AlarmCoordinator coordinator = coordinator();
        AlarmRequest first = press(100_000, "hash-1", "raw-1");
        coordinator.requestAlarm(first);
        coordinator.requestAlarm(press(110_000, "hash-2", "raw-1"));
        coordinator.requestAlarm(press(120_000, "hash-1", "raw-3"));
        coordinator.requestAlarm(press(120_001, "hash-1", "raw-1"));
        coordinator.requestAlarm(AlarmRequest.manualTest("button-1", 130_000));
        coordinator.requestAlarm(AlarmRequest.manualTest("button-1", 130_000));

        assertEquals(4, (int) onAlarmThread(repository::count));
        assertEquals(List.of(first.eventId, first.eventId), duplicates);
        assertEquals(4, sends.get());
    }

    @Test
    public void withoutAnAjaxSessionTheAlarmIsCancelled() throws Exception {
        sessions = () -> null;
        AlarmRequest request = press(100_000, "hash-1", "raw-1");
        coordinator().requestAlarm(request);

        AlarmEventEntity row = onAlarmThread(() -> repository.findById(request.eventId));
        assertEquals("CANCELLED", row.state);
        assertEquals("ajax_session_missing", row.lastError);
        assertEquals(0, sends.get());
    }

    @Test
    public void onlyRetrySafeFailuresAreSentAgainAndAtMostThreeTimes() throws Exception {
        AlarmCoordinator coordinator = coordinator();
        reply = PanicResult.failure("Alerte non confirmee.");
        AlarmRequest once = AlarmRequest.manualTest("button-1", 1);
        coordinator.requestAlarm(once);
        assertEquals(0, onAlarmThread(() -> repository.findById(once.eventId)).retryCount);
        assertEquals(1, sends.get());

        reply = PanicResult.retryableFailure("Alerte non confirmee.");
        AlarmRequest retried = AlarmRequest.manualTest("button-1", 2);
        coordinator.requestAlarm(retried);
        AlarmEventEntity row = onAlarmThread(() -> repository.findById(retried.eventId));
        assertEquals(4, sends.get());
        assertEquals(2, row.retryCount);
        assertEquals("FAILED", row.state);
        assertEquals("ajax_not_confirmed", row.lastError);
    }

    @Test
    public void anAlarmAlreadyClaimedIsNotSentAndNeedsReview() throws Exception {
        AlarmRequest request = press(100_000, "hash-1", "raw-1");
        sessions = () -> {
            database.alarmEventDao().markSending(request.eventId, "PENDING", "SENDING", 1L);
            return SESSION;
        };
        coordinator().requestAlarm(request);
        onAlarmThread(() -> null);

        assertEquals(List.of(AlarmDispatchState.FAILED_REQUIRES_REVIEW), finished);
        assertEquals(0, sends.get());
    }

    @Test
    public void pendingAndSendingRowsOlderThan30sNeedReviewWhenTheCoordinatorStarts() throws Exception {
        long now = System.currentTimeMillis();
        AlarmRequest stalePending = press(1, "a", "a");
        AlarmRequest staleSending = press(2, "b", "b");
        AlarmRequest recent = press(3, "c", "c");
        AlarmEventDao dao = database.alarmEventDao();
        onAlarmThread(() -> {
            dao.insert(AlarmEventEntity.pending(stalePending, now - 31_000));
            dao.insert(AlarmEventEntity.pending(staleSending, now - 60_000));
            dao.markSending(staleSending.eventId, "PENDING", "SENDING", now - 31_000);
            dao.insert(AlarmEventEntity.pending(recent, now - 1_000));
            return null;
        });
        coordinator();

        assertEquals("FAILED_REQUIRES_REVIEW", onAlarmThread(() -> dao.findById(stalePending.eventId)).state);
        assertEquals("FAILED_REQUIRES_REVIEW", onAlarmThread(() -> dao.findById(staleSending.eventId)).state);
        assertEquals("PENDING", onAlarmThread(() -> dao.findById(recent.eventId)).state);
    }
}
