/*
 * Gives the user sound or vibration feedback while an alarm is processed and when its outcome is
 * known, in the mode saved in shared preferences. startProcessing emits a pulse at once, then
 * repeats it from a main-looper handler every 1.8 s until finish, close or the 10 s deadline.
 * finish stops the pulses and schedules one result cue so that it comes at least 750 ms after
 * processing began. Sounds are PCM buffers built once at class load and played on short-lived
 * daemon threads; vibrations go through the system Vibrator.
 */
package com.calvatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class AlarmFeedbackController {
    /**
     * Modes in the order cycleMode steps through them; label is display text, while the constant's
     * name is what gets persisted.
     */
    enum Mode {
        SOUND("Son"),
        VIBRATION("Vibration"),
        SILENT("Silencieux");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    private static final int SAMPLE_RATE = 44100;
    private static final String PREFS_NAME = "alarm_feedback";
    private static final String KEY_MODE = "mode";
    /**
     * With a 1800 ms interval and a 10000 ms cap, an unfinished run pulses at about 0, 1.8, 3.6,
     * 5.4, 7.2 and 9 s; the run at about 10.8 s finds the deadline passed and stops.
     */
    private static final long PROCESSING_INTERVAL_MS = 1800L;
    private static final long PROCESSING_MAX_DURATION_MS = 10000L;
    private static final long MIN_RESULT_DELAY_FROM_ACCEPTED_MS = 750L;
    private static final float OUTPUT_VOLUME = 0.72f;

    /**
     * Built once at class load: a 175 ms tone plus 35 ms of silence gives 7717 + 1543 = 9260
     * samples, which playAsync holds for 9260*1000/44100 + 40 = 249 ms.
     */
    private static final short[] PROCESSING_SOUND = sequence(tone(392.0, 175, 0.42), gap(35));
    private static final short[] SUCCESS_SOUND = sequence(tone(523.25, 125, 0.44), gap(65),
            tone(783.99, 190, 0.48));
    private static final short[] FAILURE_SOUND = sequence(tone(440.0, 165, 0.46), gap(70),
            tone(293.66, 245, 0.50));

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all of this controller's sounds so they play one at a time instead of mixing;
     * preview uses its own lock and does not wait for them.
     */
    private final Object playbackLock = new Object();
    /**
     * processing, the timestamps and pendingResultFeedback are not synchronized and are read by
     * runnables on the main looper, so the methods that change them belong on the main thread.
     */
    private boolean processing;
    /**
     * elapsedRealtime at the last startProcessing; 0 until the first call, which resultDelayMs
     * treats as no start, and not reset by finish.
     */
    private long processingStartedAt;
    private long processingDeadline;
    private Runnable pendingResultFeedback;
    private final Runnable processingPulse = new Runnable() {
        @Override
        public void run() {
            // Each run posts the next, so returning here without posting ends the chain once
            // processing was cleared or the deadline passed.
            if (!processing || SystemClock.elapsedRealtime() >= processingDeadline) {
                processing = false;
                return;
            }
            emitProcessingPulse();
            handler.postDelayed(this, PROCESSING_INTERVAL_MS);
        }
    };

    AlarmFeedbackController(Context context) {
        this.context = context.getApplicationContext();
    }

    void startProcessing() {
        // Clears any earlier pulse chain, running vibration and queued result cue, so a restart
        // doesn't leave two chains or a stale result.
        cancelFeedback();
        processing = true;
        processingStartedAt = SystemClock.elapsedRealtime();
        processingDeadline = processingStartedAt + PROCESSING_MAX_DURATION_MS;
        emitProcessingPulse();
        handler.postDelayed(processingPulse, PROCESSING_INTERVAL_MS);
    }

    void finish(boolean success) {
        // Stops the pulses and cuts off a processing buzz that is still running before the result
        // cue is queued.
        stopProcessing();
        // Only one result cue stays queued: a second finish replaces the first, and its success
        // value wins.
        if (pendingResultFeedback != null) {
            handler.removeCallbacks(pendingResultFeedback);
        }
        pendingResultFeedback = () -> {
            // Cleared before emitting so the field holds only a cue that is still waiting to run.
            pendingResultFeedback = null;
            emitResult(success);
        };
        // E.g. started at 10000 and finished at 10300 gives 450 ms; finished at 11000 or later
        // gives 0.
        long delay = resultDelayMs(processingStartedAt, SystemClock.elapsedRealtime());
        SafeLogger.debug("Alarm feedback result scheduled delayMs=" + delay);
        handler.postDelayed(pendingResultFeedback, delay);
    }

    private void emitResult(boolean success) {
        Mode mode = getMode(context);
        if (mode == Mode.SOUND) {
            playAsync(success ? SUCCESS_SOUND : FAILURE_SOUND, playbackLock);
        } else if (mode == Mode.VIBRATION) {
            // Waveform timings alternate off and on, starting with off: success is two short
            // buzzes (55 and 90 ms, 65 ms apart), failure two longer ones (170 and 220 ms, 90 ms
            // apart).
            vibrate(context, success
                    ? new long[]{0L, 55L, 65L, 90L}
                    : new long[]{0L, 170L, 90L, 220L});
        }
    }

    /**
     * Drops every message on this handler, but sound threads already started keep playing to the
     * end.
     */
    void close() {
        cancelFeedback();
        handler.removeCallbacksAndMessages(null);
    }

    static long resultDelayMs(long processingStartedAt, long now) {
        // A start of 0 or less means startProcessing never ran, since elapsedRealtime counts from
        // boot, so the cue plays at once.
        if (processingStartedAt <= 0L) {
            return 0L;
        }
        return Math.max(0L, processingStartedAt + MIN_RESULT_DELAY_FROM_ACCEPTED_MS - now);
    }

    static Mode getMode(Context context) {
        // A missing key defaults to SOUND, and a stored name that matches no constant also falls
        // back to SOUND.
        String saved = preferences(context).getString(KEY_MODE, Mode.SOUND.name());
        try {
            return Mode.valueOf(saved);
        } catch (IllegalArgumentException ignored) {
            return Mode.SOUND;
        }
    }

    static Mode cycleMode(Context context) {
        Mode current = getMode(context);
        Mode[] values = Mode.values();
        // Wraps around: SOUND, VIBRATION, SILENT, then SOUND again; apply() writes in the
        // background, but the preferences already return the new value.
        Mode next = values[(current.ordinal() + 1) % values.length];
        preferences(context).edit().putString(KEY_MODE, next.name()).apply();
        return next;
    }

    static void preview(Context context, Mode mode) {
        if (mode == Mode.SOUND) {
            playAsync(SUCCESS_SOUND, new Object());
        } else if (mode == Mode.VIBRATION) {
            vibrate(context, new long[]{0L, 55L, 65L, 90L});
        }
    }

    private void stopProcessing() {
        processing = false;
        handler.removeCallbacks(processingPulse);
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void cancelFeedback() {
        stopProcessing();
        if (pendingResultFeedback != null) {
            handler.removeCallbacks(pendingResultFeedback);
            pendingResultFeedback = null;
        }
    }

    private void emitProcessingPulse() {
        Mode mode = getMode(context);
        if (mode == Mode.SOUND) {
            playAsync(PROCESSING_SOUND, playbackLock);
        } else if (mode == Mode.VIBRATION) {
            vibrate(context, new long[]{0L, 45L});
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // Without a vibrator, VIBRATION mode gives no feedback and the call returns quietly.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    private static void playAsync(short[] sound, Object playbackLock) {
        // One new daemon thread per sound; threads sharing a lock play one at a time, in no
        // guaranteed order.
        Thread player = new Thread(() -> {
            synchronized (playbackLock) {
                AudioTrack track = null;
                try {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    AudioFormat format = new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build();
                    track = new AudioTrack.Builder()
                            .setAudioAttributes(attributes)
                            .setAudioFormat(format)
                            .setBufferSizeInBytes(sound.length * Short.BYTES)
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build();
                    track.write(sound, 0, sound.length);
                    track.setVolume(OUTPUT_VOLUME);
                    track.play();
                    // play() returns at once, so the thread sleeps for the clip length plus 40 ms
                    // before stop and release; e.g. 16757 success samples give 379 + 40 = 419 ms.
                    Thread.sleep(sound.length * 1000L / SAMPLE_RATE + 40L);
                } catch (RuntimeException error) {
                    SafeLogger.warn("Alarm feedback playback failed", error);
                } catch (InterruptedException error) {
                    // Restores the interrupt flag; the finally block still stops and releases the
                    // track.
                    Thread.currentThread().interrupt();
                } finally {
                    if (track != null) {
                        // stop() can throw if the track never initialized, and release must still
                        // run.
                        try {
                            track.stop();
                        } catch (RuntimeException ignored) {
                        }
                        track.release();
                    }
                }
            }
        }, "SafeButtonAlarmFeedback");
        player.setDaemon(true);
        player.start();
    }

    private static Segment tone(double frequency, int durationMs, double amplitude) {
        return new Segment(frequency, durationMs, amplitude);
    }

    private static Segment gap(int durationMs) {
        return new Segment(0.0, durationMs, 0.0);
    }

    private static short[] sequence(Segment... segments) {
        int totalSamples = 0;
        for (Segment segment : segments) {
            // Integer division truncates (175 ms gives 7717 samples, not 7717.5); both loops use
            // the same formula, so offsets match the array size. durationMs*44100 fits an int only
            // up to about 48,700 ms.
            totalSamples += segment.durationMs * SAMPLE_RATE / 1000;
        }
        short[] output = new short[totalSamples];
        int offset = 0;
        for (Segment segment : segments) {
            int count = segment.durationMs * SAMPLE_RATE / 1000;
            // Gaps keep the zeros that a new array starts with.
            if (segment.frequency > 0.0) {
                // 441 attack and 3087 release samples; a tone shorter than about 80 ms would have
                // overlapping ramps and never reach full level.
                int attackSamples = Math.max(1, (int) (SAMPLE_RATE * 0.010));
                int releaseSamples = Math.max(1, (int) (SAMPLE_RATE * 0.070));
                for (int index = 0; index < count; index++) {
                    double attack = Math.min(1.0, index / (double) attackSamples);
                    double release = Math.min(1.0, (count - 1 - index) / (double) releaseSamples);
                    double envelope = Math.max(0.0, Math.min(attack, release));
                    // Time restarts at 0 for each segment, so every tone starts at zero phase.
                    double time = index / (double) SAMPLE_RATE;
                    double phase = 2.0 * Math.PI * segment.frequency * time;
                    // Adds 16% of the second harmonic; dividing by 1.16 keeps the sum within ±1,
                    // so with amplitude at most 1 the sample fits a short, e.g. 0.42 peaks below
                    // 13762.
                    double waveform = Math.sin(phase) + 0.16 * Math.sin(2.0 * phase);
                    output[offset + index] = (short) (segment.amplitude * Short.MAX_VALUE
                            * envelope * waveform / 1.16);
                }
            }
            offset += count;
        }
        return output;
    }

    /**
     * One tone or silence; a frequency of 0 marks silence for sequence.
     */
    private static final class Segment {
        final double frequency;
        final int durationMs;
        final double amplitude;

        Segment(double frequency, int durationMs, double amplitude) {
            this.frequency = frequency;
            this.durationMs = durationMs;
            this.amplitude = amplitude;
        }
    }
}
