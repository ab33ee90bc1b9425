/*
 * Runs a compatibility probe inside an Android guest and records the results as a JSON report in
 * app-private storage. Each launch intent starts a new generation, parses the request extras, and
 * builds a report whose six actions all start as PENDING. One worker thread runs the APK identity
 * hash, the preference check, the loopback TCP check and the audio check in order. Meanwhile the
 * main thread marks launch, touch and key from lifecycle and input events, and a 60-second
 * deadline fails whatever is still pending. Every change goes through update under reportLock,
 * which recomputes the overall status and queues a full snapshot for one writer thread.
 */
package com.velrinor.andvm.guestprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordinary Android UI probe.
 *
 * <p>Records launch, touch, key, loopback network, preference persistence and audio playback
 * checks, together with the APK identity, into a JSON report in app-private storage.</p>
 */
public final class GuestCompatibilityProbeActivity extends Activity {

    /**
     * Final report name inside getFilesDir(); it is only ever replaced by an atomic move, so a
     * reader sees either the old file or the new one whole.
     */
    private static final String REPORT_FILE = "compatibility-probe.json";
    private static final String[] ACTIONS = {
            "launch", "touch", "key", "network", "persistence", "audio"
    };
    /**
     * The only key accepted as key evidence; refreshUi also publishes it under ui.keyCode.
     */
    private static final int ENTER_KEY_CODE = KeyEvent.KEYCODE_ENTER;
    /**
     * Measured from startRequest; when it fires, every action and the identity check still PENDING
     * become FAIL.
     */
    private static final long INPUT_TIMEOUT_MILLIS = 60_000L;
    /**
     * Shared by all instances: it guards the generation bump and the final file move, so a move
     * that checks current() under it cannot land after a newer request has begun.
     */
    private static final Object REPORT_PUBLISH_LOCK = new Object();
    /**
     * Global generation counter across instances of this activity class; only the instance holding
     * the latest value may change or publish the report.
     */
    private static final AtomicLong CURRENT_GENERATION = new AtomicLong();

    /**
     * Guards report and reportSequence; every mutation and publishLocked call runs while holding
     * it.
     */
    private final Object reportLock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicReference<Socket> activeSocket = new AtomicReference<>();
    private final AtomicReference<AudioTrack> activeAudio = new AtomicReference<>();
    /**
     * Single writer with a 32-slot queue. DiscardOldestPolicy drops the oldest waiting snapshot
     * when full; each payload is the complete report, so a later snapshot already carries what the
     * dropped one held.
     */
    private final ThreadPoolExecutor reportWriter = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(32),
            threads("andvm-compat-report"), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Runs the network watchdog that closes a socket after 15 seconds, breaking a blocked connect
     * or read.
     */
    private final ScheduledExecutorService deadlines =
            Executors.newSingleThreadScheduledExecutor(threads("andvm-compat-deadline"));
    /**
     * Single action thread with one queue slot; stopWork cancels its task by interrupt and clears
     * its queue.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            threads("andvm-compat-actions"), new ThreadPoolExecutor.DiscardOldestPolicy());

    private CompatibilityProbeProtocol.Request request;
    private Json report;
    private ProbeView view;
    private Future<?> actionTask;
    private Runnable inputDeadline;
    private String activityToken;
    /**
     * Volatile because worker, writer and deadline threads compare it in current() against the
     * value written by the main thread.
     */
    private volatile long generation;
    /**
     * Set by onDestroy and cleared by startRequest; while true, current() rejects every
     * generation.
     */
    private volatile boolean destroyed;
    /**
     * Written only by the lifecycle callbacks on the main thread; it gates readiness and input
     * handling.
     */
    private boolean resumed;
    private long createdUptime;
    /**
     * Counts publishes within one generation and restarts at 0 for each request, so readers can
     * order snapshots.
     */
    private long reportSequence;
    /**
     * Set when a snapshot is too large or its write fails; onDraw then shows REPORT WRITE FAILED
     * in place of the status.
     */
    private volatile boolean reportWriteFailed;

    /**
     * Tracks one Enter press on the main thread: true only after an accepted ACTION_DOWN, reset on
     * ACTION_UP.
     */
    private boolean keyDown;
    private long keyDownAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on so the guest screen does not sleep and take focus from the window
        // during the 60-second input window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startRequest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() matches the request now running, and then
        // starts a fresh generation for it.
        setIntent(intent);
        startRequest(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Resuming may make the UI ready, which is what marks the launch action as passed.
        refreshUi();
    }

    @Override
    protected void onPause() {
        // Cleared before the republish so the report shows ready false while the activity is
        // paused.
        resumed = false;
        refreshUi();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus is one of the readiness conditions, so any change is republished.
        refreshUi();
    }

    /**
     * Resets all per-request state and starts a new probe run; called on the main thread for both
     * the first and later intents.
     */
    private void startRequest(Intent intent) {
        final long current;
        // Bumping the generation first turns every callback, action and queued write of the
        // previous run into a no-op before stopWork tears them down.
        synchronized (REPORT_PUBLISH_LOCK) {
            current = generation = CURRENT_GENERATION.incrementAndGet();
        }
        stopWork();
        // Drops snapshots of the old generation still waiting to be written; their current() check
        // would reject them anyway.
        reportWriter.getQueue().clear();
        destroyed = false;
        keyDown = false;
        reportSequence = 0L;
        reportWriteFailed = false;
        createdUptime = SystemClock.uptimeMillis();
        // Random 32-character hex token without dashes, reported in every snapshot and in the
        // launch evidence to tie them to this run.
        activityToken = UUID.randomUUID().toString().replace("-", "");
        request = null;
        // A fresh view resets the touch pointer state and draws the new request's phase.
        view = new ProbeView();
        setContentView(view);

        try {
            Map<String, Object> extras = new HashMap<>();
            Bundle bundle = intent == null ? null : intent.getExtras();
            // Each known extra key is copied, with null for a missing bundle or key; parse decides
            // what is valid and throws otherwise, which leads to the INVALID_REQUEST branch.
            for (String key : CompatibilityProbeProtocol.EXTRA_KEYS) {
                extras.put(key, bundle == null ? null : bundle.get(key));
            }
            request = CompatibilityProbeProtocol.parse(extras);
            synchronized (reportLock) {
                // Identity starts PENDING, and publishLocked keeps the overall status RUNNING
                // until it and all six actions leave PENDING.
                report = baseReport()
                        .put("parametersAccepted", true)
                        .put("identityStatus", "PENDING")
                        .put("instanceId", request.instanceId)
                        .put("runStartedAtEpochMillis", request.runStartedAtEpochMillis)
                        .put("trialNonce", request.trialNonce)
                        .put("challengeNonce", request.challengeNonce)
                        .put("phase", request.phase);
                Json actions = new Json();
                for (String action : ACTIONS) {
                    actions.put(action, new Json().put("status", "PENDING"));
                }
                report.put("actions", actions);
                publishLocked(current);
            }
            // Captured in a final local so the worker keeps using this request even if a later
            // intent replaces the request field.
            final CompatibilityProbeProtocol.Request accepted = request;
            // The checks run one after another on the single worker thread; runAction skips the
            // rest once the generation is stale, and an interrupt from stopWork ends the chain at
            // the next checkInterrupted.
            actionTask = worker.submit(() -> {
                readOwnIdentity(current);
                runAction(current, "persistence", () -> persistence(accepted));
                runAction(current, "network", () -> network(accepted));
                runAction(current, "audio", this::audio);
            });
            // Runs on the main thread after 60 seconds. failPending only changes PENDING entries,
            // so actions that already passed or failed keep their results.
            inputDeadline = () -> {
                for (String action : ACTIONS) {
                    failPending(current, action, "probe action did not complete within 60 seconds");
                }
                update(current, root -> {
                    if ("PENDING".equals(root.optString("identityStatus"))) {
                        root.put("identityStatus", "FAIL")
                                .put("identityError", "identity deadline exceeded");
                    }
                });
            };
            main.postDelayed(inputDeadline, INPUT_TIMEOUT_MILLIS);
            // Focus on the view lets Enter key events reach this window's key dispatch.
            view.requestFocus();
            refreshUi();
        } catch (Throwable invalid) {
            synchronized (reportLock) {
                report = baseReport()
                        .put("parametersAccepted", false)
                        .put("status", "INVALID_REQUEST")
                        .put("complete", true)
                        .put("error", describe(invalid));
                publishLocked(current);
            }
        }
    }

    /**
     * Fields shared by valid and invalid reports; allFeaturesVerified is always false and scope
     * names what the probe covers.
     */
    private Json baseReport() {
        return new Json()
                .put("schema", 1)
                .put("packageName", getPackageName())
                .put("activityToken", activityToken)
                .put("pid", android.os.Process.myPid())
                .put("uid", android.os.Process.myUid())
                .put("createdAtGuestElapsedMillis", SystemClock.elapsedRealtime())
                .put("allFeaturesVerified", false)
                .put("scope", "ordinary-app-launch-input-loopback-storage-and-guest-audio");
    }

    /**
     * Hashes this app's own APK with SHA-256 and records it as identity evidence, or records FAIL
     * with the reason.
     */
    private void readOwnIdentity(long current) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            File apk = new File(getApplicationInfo().sourceDir);
            // Size must be between 1 byte and 64 MiB (64L << 20 = 67,108,864 bytes) before reading
            // starts.
            if (!apk.isFile() || apk.length() <= 0L || apk.length() > 64L << 20) {
                throw new IllegalStateException("own APK exceeds identity budget");
            }
            // A split install would spread the app over several files, so only a single-file
            // install is accepted and splitApkCount is reported as 0.
            if (getApplicationInfo().splitSourceDirs != null
                    && getApplicationInfo().splitSourceDirs.length != 0) {
                throw new IllegalStateException("compatibility fixture must be installed as its standalone APK");
            }
            long expectedBytes = apk.length();
            long copied = 0L;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[65_536];
                int read;
                // Reads 64 KiB blocks; checkInterrupted lets stopWork end the hash between blocks.
                while ((read = input.read(buffer)) >= 0) {
                    checkInterrupted();
                    copied += read;
                    // Fails as soon as more bytes arrive than the length measured before reading,
                    // as when the file grows mid-read.
                    if (copied > expectedBytes) {
                        throw new IllegalStateException("own APK changed during identity read");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            // Checks both the byte count and the file length again, so a file that shrank or
            // changed size after the read is also rejected.
            if (copied != expectedBytes || apk.length() != expectedBytes) {
                throw new IllegalStateException("own APK identity read was incomplete");
            }
            String hash = CompatibilityProbeProtocol.hex(digest.digest());
            update(current, root -> {
                // Only a PENDING identity becomes PASS, so a deadline FAIL that fired first is not
                // overwritten.
                if ("PENDING".equals(root.optString("identityStatus"))) {
                    root.put("identityStatus", "PASS")
                            .put("versionCode", packageInfo.getLongVersionCode())
                            .put("sourceApkSha256", hash)
                            .put("sourceApkBytes", expectedBytes)
                            .put("splitApkCount", 0);
                }
            });
        } catch (Throwable failure) {
            // A failure writes FAIL unconditionally, replacing even an earlier PASS or FAIL for
            // the same generation.
            update(current, root -> root
                    .put("identityStatus", "FAIL")
                    .put("identityError", describe(failure)));
        }
    }

    /**
     * Binds the protocol's sentinel store to one SharedPreferences key; commit writes
     * synchronously and returns whether the write succeeded.
     */
    private Json persistence(CompatibilityProbeProtocol.Request accepted) throws Exception {
        SharedPreferences preferences = getSharedPreferences(
                "andvm-compatibility-probe", MODE_PRIVATE);
        CompatibilityProbeProtocol.PersistenceResult result = CompatibilityProbeProtocol.persistence(
                accepted, new CompatibilityProbeProtocol.SentinelStore() {
                    @Override public boolean contains() {
                        return preferences.contains("sentinel");
                    }

                    @Override public String read() {
                        return preferences.getString("sentinel", null);
                    }

                    @Override public boolean commit(String value) {
                        return preferences.edit().putString("sentinel", value).commit();
                    }
                });
        return new Json()
                .put("scope", "app-private-sharedpreferences")
                .put("existedBefore", result.existed)
                .put("commitAttempted", result.commitAttempted)
                .put("readbackMatched", true)
                .put("sentinelSha256", result.sentinelSha256)
                .put("coldBootVerifiedByGuest", false);
    }

    /**
     * Sends one request frame to the requested host and port and reads a reply up to a newline.
     * The whole exchange, connect included, has to fit in 15 seconds.
     */
    private Json network(CompatibilityProbeProtocol.Request accepted) throws Exception {
        // The total budget is 15 seconds from here.
        long startedAt = SystemClock.elapsedRealtime();
        Socket socket = new Socket();
        ScheduledFuture<?> watchdog = null;
        try {
            checkInterrupted();
            // Only one socket may be registered at a time, which is also what lets stopWork find
            // and close it.
            if (!activeSocket.compareAndSet(null, socket)) {
                throw new IllegalStateException("another request owns the network probe");
            }
            // The watchdog closes the socket at 15 seconds; closing it makes a blocked connect or
            // read throw, which a thread interrupt alone would not.
            watchdog = deadlines.schedule(() -> closeSocket(socket), 15, TimeUnit.SECONDS);
            socket.connect(new InetSocketAddress(accepted.networkHost, accepted.networkPort), 5_000);
            byte[] sent = CompatibilityProbeProtocol.networkRequest(accepted);
            socket.getOutputStream().write(sent);
            socket.getOutputStream().flush();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int next;
            // Reads one byte at a time so nothing past the newline is consumed.
            do {
                checkInterrupted();
                // The read timeout shrinks toward the total budget; for example, after 12,500 ms
                // have passed, remaining is 2,500 and the timeout is 2,500 rather than 5,000.
                long remaining = 15_000L - (SystemClock.elapsedRealtime() - startedAt);
                if (remaining <= 0L) {
                    throw new IllegalStateException("network total deadline exceeded");
                }
                socket.setSoTimeout((int) Math.min(5_000L, remaining));
                next = socket.getInputStream().read();
                if (next < 0) {
                    throw new IllegalStateException("network reply ended before its newline");
                }
                received.write(next);
                // The frame budget is 256 bytes including the newline; a 257th byte fails the
                // check.
                if (received.size() > 256) {
                    throw new IllegalStateException("network reply exceeds frame budget");
                }
            } while (next != '\n');
            // Checked again after the loop because the last read may have finished just past the
            // total budget.
            if (SystemClock.elapsedRealtime() - startedAt > 15_000L) {
                throw new IllegalStateException("network total deadline exceeded");
            }
            byte[] rawReply = received.toByteArray();
            // Reply validation and nonce extraction belong to the protocol; a bad reply throws and
            // runAction records FAIL.
            String serverNonce = CompatibilityProbeProtocol.networkReply(accepted, rawReply);
            return new Json()
                    .put("scope", "guest-to-host-loopback-tcp")
                    .put("host", accepted.networkHost)
                    .put("port", accepted.networkPort)
                    .put("requestBytes", sent.length)
                    .put("responseBytes", received.size())
                    .put("serverNonce", serverNonce)
                    .put("roundTripMillis", SystemClock.elapsedRealtime() - startedAt)
                    .put("internetVerified", false);
        } finally {
            // Cancelling without interrupt stops a watchdog that has not fired; closing twice is
            // harmless since closeSocket ignores errors.
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            // Clears the slot only if it still holds this socket, so a socket already taken by
            // stopWork is not touched.
            activeSocket.compareAndSet(socket, null);
            closeSocket(socket);
        }
    }

    /**
     * Plays a generated mono 16-bit tone through a static AudioTrack and checks that the playback
     * head moves. The 16,000 frames at 16,000 Hz make one second of sound.
     */
    private Json audio() throws Exception {
        long setupStartedAt = SystemClock.elapsedRealtime();
        byte[] pcm = CompatibilityProbeProtocol.tonePcm(16_000, 16_000, 750, 6_000);
        int minimum = AudioTrack.getMinBufferSize(16_000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive result signals an error, meaning the device cannot play this format.
        if (minimum <= 0) {
            throw new IllegalStateException("Guest AudioTrack configuration is unavailable");
        }
        // MODE_STATIC with a buffer at least as large as the PCM data lets the whole tone be
        // written once before play().
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(16_000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum, pcm.length))
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
        // Only one track may be registered at a time; a track that loses the race is released at
        // once so it holds no audio resources.
        if (!activeAudio.compareAndSet(null, track)) {
            closeAudio(track);
            throw new IllegalStateException("another request owns the audio probe");
        }
        try {
            checkInterrupted();
            // The 5-second budget covers setup, write and playback together.
            if (SystemClock.elapsedRealtime() - setupStartedAt >= 5_000L) {
                throw new IllegalStateException("Guest audio setup exceeded its deadline");
            }
            // A track that could not allocate its buffer stays uninitialized and cannot be written
            // or played.
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                throw new IllegalStateException("Guest AudioTrack did not initialize");
            }
            int written = track.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
            if (written != pcm.length) {
                throw new IllegalStateException("Guest PCM write was incomplete: " + written);
            }
            // The head position is an int read as unsigned 32-bit; for example, -1 becomes
            // 4,294,967,295, which keeps the frame difference non-negative.
            long headBefore = 0xffffffffL & track.getPlaybackHeadPosition();
            track.play();
            long head = headBefore;
            // Polls every 20 ms until one second of frames has been consumed or the 5-second
            // budget measured from setup has run out.
            while (head - headBefore < 16_000L
                    && SystemClock.elapsedRealtime() - setupStartedAt < 5_000L) {
                checkInterrupted();
                Thread.sleep(20L);
                head = 0xffffffffL & track.getPlaybackHeadPosition();
            }
            if (head - headBefore < 16_000L) {
                throw new IllegalStateException("Guest playback cursor did not consume the tone");
            }
            AudioTimestamp timestamp = new AudioTimestamp();
            // Not all outputs report a timestamp; when false, audioTimestampFrames is written as
            // JSON null.
            boolean timestampSupported = track.getTimestamp(timestamp);
            int peak = 0;
            int nonZero = 0;
            // Decodes little-endian 16-bit samples, with the low byte masked and the high byte
            // sign-carrying; for example, bytes 0x00, 0x80 give -32768, a peak of 32768.
            for (int i = 0; i < pcm.length; i += 2) {
                int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
                if (sample != 0) nonZero++;
            }
            return new Json()
                    .put("scope", "guest-audiotrack-write-and-playback-cursor")
                    .put("sampleRate", 16_000)
                    .put("channels", 1)
                    .put("encoding", "PCM_16_LE")
                    .put("frequencyHz", 750)
                    .put("requestedFrames", 16_000)
                    .put("writtenBytes", written)
                    .put("pcmSha256", CompatibilityProbeProtocol.sha256(pcm))
                    .put("audioSessionId", track.getAudioSessionId())
                    .put("generatedPeakAmplitude", peak)
                    .put("generatedNonZeroSamples", nonZero)
                    .put("playbackHeadBefore", headBefore)
                    .put("playbackHeadAfter", head)
                    .put("framesAdvanced", head - headBefore)
                    .put("audioTimestampFrames", timestampSupported
                            ? timestamp.framePosition : JSONObject.NULL)
                    .put("elapsedMillis", SystemClock.elapsedRealtime() - setupStartedAt)
                    .put("hostPlaybackVerified", false);
        } finally {
            // The same clear-only-if-ours rule as the network probe, then stop and release.
            activeAudio.compareAndSet(track, null);
            closeAudio(track);
        }
    }

    /**
     * Runs one worker-thread check and records PASS with its evidence, or FAIL with the described
     * exception; a stale generation skips it entirely.
     */
    private void runAction(long current, String action, Action operation) {
        if (!current(current)) return;
        try {
            checkInterrupted();
            succeed(current, action, operation.run());
        } catch (Throwable failure) {
            failPending(current, action, describe(failure));
        }
    }

    /**
     * Publishes the view geometry and readiness under ui, and marks launch passed once the
     * activity is resumed, focused, shown and at least 128 by 128 pixels.
     */
    private void refreshUi() {
        if (view == null || request == null || destroyed) return;
        long current = generation;
        boolean ready = resumed && hasWindowFocus()
                && view.getWidth() >= 128 && view.getHeight() >= 128 && view.isShown();
        // Screen coordinates let an outside driver aim its touch: target bounds are offsets inside
        // the view plus the view's screen origin.
        int[] screenOrigin = new int[2];
        view.getLocationOnScreen(screenOrigin);
        // For a 1080 by 1920 view at origin (0, 0), the target spans 270..810 by 480..960, with
        // its center at (540, 720).
        RectF target = view.target();
        Json ui = new Json()
                .put("ready", ready)
                .put("resumed", resumed)
                .put("windowFocused", hasWindowFocus())
                .put("coordinateSpace", "android-display-pixels")
                .put("viewWidth", view.getWidth())
                .put("viewHeight", view.getHeight())
                .put("viewScreenX", screenOrigin[0])
                .put("viewScreenY", screenOrigin[1])
                .put("targetLeft", Math.round(screenOrigin[0] + target.left))
                .put("targetTop", Math.round(screenOrigin[1] + target.top))
                .put("targetRight", Math.round(screenOrigin[0] + target.right))
                .put("targetBottom", Math.round(screenOrigin[1] + target.bottom))
                .put("targetCenterX", Math.round(screenOrigin[0] + target.centerX()))
                .put("targetCenterY", Math.round(screenOrigin[1] + target.centerY()))
                .put("keyCode", ENTER_KEY_CODE)
                .put("component", getPackageName() + "/" + getClass().getName());
        update(current, root -> root.put("ui", ui));
        // succeed ignores an action that has already passed, so repeated refreshes after readiness
        // do not change the launch evidence.
        if (ready) {
            succeed(current, "launch", new Json()
                    .put("scope", "activity-resumed-with-window-focus")
                    .put("activityToken", activityToken));
        }
    }

    /**
     * Accepts Enter only while a valid request is active and the window is resumed and focused;
     * other keys and states go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (request == null || !resumed || !hasWindowFocus()
                || event.getKeyCode() != ENTER_KEY_CODE) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Auto-repeats and events stamped before this request started are rejected, so a stale
            // or held key cannot count.
            keyDown = event.getRepeatCount() == 0 && event.getEventTime() >= createdUptime;
            if (keyDown) keyDownAt = event.getEventTime();
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // The press counts only if its up event is not canceled and comes 0 to 5,000 ms after
            // the accepted down.
            if (keyDown && !event.isCanceled() && event.getEventTime() >= keyDownAt
                    && event.getEventTime() - keyDownAt <= 5_000L) {
                succeed(generation, "key", new Json()
                        .put("scope", "os-delivered-enter-key")
                        .put("challengeNonce", request.challengeNonce)
                        .put("keyCode", ENTER_KEY_CODE)
                        .put("downUptimeMillis", keyDownAt)
                        .put("upUptimeMillis", event.getEventTime())
                        .put("deviceId", event.getDeviceId())
                        .put("source", event.getSource())
                        .put("ackCount", 1));
            }
            keyDown = false;
        }
        // Every Enter event is consumed here, even when it is rejected, so it never reaches the
        // default handling.
        return true;
    }

    /**
     * Applies one change to the live report under reportLock and republishes it, and then asks the
     * main thread to redraw. Stale generations change nothing.
     */
    private void update(long current, Mutation mutation) {
        synchronized (reportLock) {
            if (!current(current) || report == null) return;
            mutation.apply(report);
            publishLocked(current);
        }
        // Posted because update runs on worker and deadline threads, while views may only be
        // invalidated on the main thread.
        main.post(() -> {
            if (view != null && current(current)) view.invalidate();
        });
    }

    /**
     * Marks an action PASS once. The early passed check avoids a republish, and the PENDING check
     * inside the lock keeps an earlier FAIL from turning into PASS.
     */
    private void succeed(long current, String action, Json evidence) {
        if (passed(action)) return;
        update(current, root -> {
            Json actionReport = root.getJSONObject("actions").getJSONObject(action);
            if ("PENDING".equals(actionReport.getString("status"))) {
                actionReport.put("status", "PASS").put("evidence", evidence);
            }
        });
    }

    /**
     * Only PENDING entries become FAIL, so the deadline and late errors never overturn a result
     * already recorded.
     */
    private void failPending(long current, String action, String error) {
        update(current, root -> {
            Json actionReport = root.getJSONObject("actions").getJSONObject(action);
            if ("PENDING".equals(actionReport.getString("status"))) {
                actionReport.put("status", "FAIL").put("error", error);
            }
        });
    }

    private boolean passed(String action) {
        synchronized (reportLock) {
            return report != null
                    && report.optJSONObject("actions") != null
                    && "PASS".equals(
                    report.optJSONObject("actions").optJSONObject(action).optString("status"));
        }
    }

    /**
     * STARTING before any report exists, and RUNNING when the report has no status key yet.
     */
    private String reportStatus() {
        synchronized (reportLock) {
            return report == null ? "STARTING" : report.optString("status", "RUNNING");
        }
    }

    /** Recomputes the overall status and writes the report through a temporary file and an atomic move. */
    private void publishLocked(long current) {
        if (!current(current)) {
            return;
        }
        boolean accepted = report.optBoolean("parametersAccepted");
        if (accepted) {
            boolean failed = "FAIL".equals(report.optString("identityStatus"));
            boolean complete = !"PENDING".equals(report.optString("identityStatus"));
            for (String action : ACTIONS) {
                String status = report.getJSONObject("actions").getJSONObject(action).getString("status");
                failed |= "FAIL".equals(status);
                complete &= !"PENDING".equals(status);
            }
            report.put("status", failed ? "FAIL"
                            : complete ? "PASS" : "RUNNING")
                    .put("complete", complete);
        }
        reportSequence++;
        report.put("reportSequence", reportSequence)
                .put("guestElapsedRealtimeMillis", SystemClock.elapsedRealtime());
        byte[] payload = (report.toString(2) + '\n').getBytes(StandardCharsets.UTF_8);
        // Snapshots over 64 KiB (65,536 bytes) are not written at all; the flag is shown on
        // screen.
        if (payload.length > 64 * 1024) {
            reportWriteFailed = true;
            return;
        }
        reportWriter.execute(() -> {
            // Checked again on the writer thread because a newer request or onDestroy may have
            // come in while the snapshot waited in the queue.
            if (!current(current)) {
                return;
            }
            // Unique temporary name in the same directory, so the move replaces the file
            // atomically within one filesystem.
            File temporary = new File(getFilesDir(), ".compatibility-probe-" + UUID.randomUUID() + ".tmp");
            boolean committed = false;
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(payload);
                    // Syncing before the move keeps a crash from leaving the renamed file without
                    // its contents.
                    output.getFD().sync();
                }
                // The final current() check and the move share the lock that guards the generation
                // bump, so no stale snapshot can replace a newer run's report.
                synchronized (REPORT_PUBLISH_LOCK) {
                    if (!current(current)) {
                        return;
                    }
                    Files.move(temporary.toPath(),
                            new File(getFilesDir(), REPORT_FILE).toPath(),
                            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                }
                committed = true;
            } catch (Throwable writeFailure) {
                reportWriteFailed = true;
                main.post(() -> {
                    if (view != null) view.invalidate();
                });
            } finally {
                // Any temporary file left by a failed or stale write is deleted; a committed one
                // has already been moved away.
                if (!committed) {
                    temporary.delete();
                }
            }
        });
    }

    /**
     * True only if this instance is alive, still on the given generation, and that generation is
     * also the newest one globally.
     */
    private boolean current(long value) {
        return !destroyed && generation == value && CURRENT_GENERATION.get() == value;
    }

    private interface Action {
        Json run() throws Exception;
    }

    private interface Mutation {
        void apply(Json root);
    }

    /**
     * Full-screen view that draws the touch target, the key indicator and the report status, and
     * turns one-finger taps on the target into touch evidence.
     */
    private final class ProbeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Id of the pointer whose down landed in the target, or INVALID_POINTER_ID when no tap is
         * being tracked.
         */
        private int pointer = MotionEvent.INVALID_POINTER_ID;
        private long downAt;

        ProbeView() {
            super(GuestCompatibilityProbeActivity.this);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setSoundEffectsEnabled(false);
        }

        /**
         * Target rectangle in view coordinates: the middle half of the width, from one quarter to
         * one half of the height.
         */
        RectF target() {
            return new RectF(getWidth() * 0.25f, getHeight() * 0.25f,
                    getWidth() * 0.75f, getHeight() * 0.50f);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Readiness and the published target depend on the view size, so a resize republishes
            // them.
            refreshUi();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            paint.setTextSize(20f * getResources().getDisplayMetrics().scaledDensity);
            paint.setColor(Color.BLACK);
            canvas.drawText("AndVM compatibility probe", 24f, 70f, paint);
            canvas.drawText(request == null ? "INVALID REQUEST" : "Phase: " + request.phase, 24f, 110f, paint);
            paint.setColor(passed("touch") ? 0xff2e7d32 : 0xff1976d2);
            canvas.drawRect(target(), paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(passed("touch") ? "TOUCH RECEIVED" : "HOST TOUCH TARGET",
                    target().left + 12f, target().centerY(), paint);
            paint.setColor(passed("key") ? 0xff6a1b9a : 0xff455a64);
            canvas.drawRect(getWidth() * 0.25f, getHeight() * 0.60f,
                    getWidth() * 0.75f, getHeight() * 0.75f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(passed("key") ? "ENTER RECEIVED" : "WAITING FOR ENTER",
                    getWidth() * 0.25f + 12f, getHeight() * 0.68f, paint);
            // A failed write takes priority on screen over the report status.
            paint.setColor(reportWriteFailed ? Color.RED : Color.BLACK);
            canvas.drawText(reportWriteFailed ? "REPORT WRITE FAILED" : reportStatus(), 24f, getHeight() - 70, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events are consumed but ignored while there is no valid request or the window is not
            // resumed and focused.
            if (request == null || !resumed || !hasWindowFocus()) {
                return true;
            }
            int action = event.getActionMasked();
            // Only single-finger gestures count; a second finger or a cancel drops the tap being
            // tracked.
            if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                pointer = MotionEvent.INVALID_POINTER_ID;
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                pointer = MotionEvent.INVALID_POINTER_ID;
                // The down must land inside the target and be stamped after this request started,
                // so queued older touches are ignored.
                if (target().contains(event.getX(), event.getY())
                        && event.getEventTime() >= createdUptime) {
                    pointer = event.getPointerId(0);
                    downAt = event.getEventTime();
                    requestFocus();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The up must come from the same pointer, 0 to 5,000 ms after the down, and still
                // inside the target.
                if (pointer == event.getPointerId(0)
                        && event.getEventTime() >= downAt
                        && event.getEventTime() - downAt <= 5_000L
                        && target().contains(event.getX(), event.getY())) {
                    succeed(generation, "touch", new Json()
                            .put("scope", "os-delivered-target-touch")
                            .put("challengeNonce", request.challengeNonce)
                            .put("downUptimeMillis", downAt)
                            .put("upUptimeMillis", event.getEventTime())
                            .put("rawX", event.getRawX())
                            .put("rawY", event.getRawY())
                            .put("deviceId", event.getDeviceId())
                            .put("source", event.getSource())
                            .put("ackCount", 1));
                    // Reports the tap as a click for accessibility; the overridden performClick
                    // always returns true.
                    performClick();
                }
                pointer = MotionEvent.INVALID_POINTER_ID;
            }
            // Returning true for every event, the down included, keeps the later events of the
            // gesture coming to this view.
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so every pending callback and queued write fails current() before the
        // executors are shut down.
        destroyed = true;
        stopWork();
        // shutdownNow interrupts running tasks and ends the threads; this instance's executors are
        // not used again afterwards.
        worker.shutdownNow();
        deadlines.shutdownNow();
        reportWriter.shutdownNow();
        super.onDestroy();
    }

    /**
     * Cancels the 60-second deadline, closes any registered socket and audio track so blocking
     * calls return, and interrupts the running action task.
     */
    private void stopWork() {
        if (inputDeadline != null) {
            main.removeCallbacks(inputDeadline);
            inputDeadline = null;
        }
        // getAndSet removes the resource from its slot, so the finally blocks in network and audio
        // find it gone and leave it alone.
        Socket socket = activeSocket.getAndSet(null);
        if (socket != null) closeSocket(socket);
        AudioTrack track = activeAudio.getAndSet(null);
        if (track != null) closeAudio(track);
        if (actionTask != null) {
            actionTask.cancel(true);
            actionTask = null;
        }
        worker.getQueue().clear();
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stop and release are tried separately so a failed stop still lets release free the track.
     */
    private static void closeAudio(AudioTrack track) {
        try {
            track.stop();
        } catch (Exception ignored) {
        }
        try {
            track.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only reads the interrupt flag without clearing it, so later checks in the same task see it
     * as well.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("probe interrupted");
        }
    }

    /**
     * Each executor gets named daemon threads, so these threads do not keep the Java runtime from
     * exiting.
     */
    private static ThreadFactory threads(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Class name and message, cut to 300 characters, with every character below space replaced by
     * a space so the error stays on one line.
     */
    private static String describe(Throwable failure) {
        String text = failure.getClass().getSimpleName() + ": " + failure.getMessage();
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < text.length() && i < 300; i++) {
            char value = text.charAt(i);
            safe.append(value >= ' ' ? text.charAt(i) : ' ');
        }
        return safe.toString();
    }

    /**
     * Turns JSONException into unchecked IllegalStateException so puts can be chained inside
     * lambdas that declare no exceptions, and every put returns Json.
     */
    private static final class Json extends JSONObject {
        @Override public Json put(String key, Object value) {
            try { super.put(key, value); return this; } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        @Override public Json put(String key, boolean value) { return put(key, (Object) value); }
        @Override public Json put(String key, int value) { return put(key, (Object) value); }
        @Override public Json put(String key, long value) { return put(key, (Object) value); }
        @Override public Json put(String key, double value) { return put(key, (Object) value); }
        /**
         * The cast works because every nested object in the report is stored as a Json instance.
         */
        @Override public Json getJSONObject(String name) {
            try { return (Json) super.getJSONObject(name); } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        @Override public String getString(String name) {
            try { return super.getString(name); } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        @Override public String toString(int indent) {
            try { return super.toString(indent); } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
