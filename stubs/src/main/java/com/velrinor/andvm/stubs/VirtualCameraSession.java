/*
 * Shadows CameraCaptureSessionImpl with a daemon thread per session. The thread serves queued
 * captures before the repeating sequence, paces frames by the requested fps and hands each frame
 * to its target's sink. It posts the capture callbacks on each sequence's handler, while
 * VirtualCameraDevice numbers the frames and is told when the session closes.
 */
package com.velrinor.andvm.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for the camera's capture pipeline behind a session (Robolectric's session accepts
 * requests and never answers): a thread per session takes single captures and bursts first, then
 * the repeating request or burst, paces frames at the request's AE target fps (30 by default),
 * writes each frame into every target Surface ({@link VirtualCamera.FrameSink}), and answers on
 * the caller's handler with onCaptureStarted and a TotalCaptureResult that reports back every
 * value the request set, the device's own values for the rest, and a sensor timestamp (the
 * SystemClock.elapsedRealtimeNanos base) that rises across sessions and devices.
 * stopRepeating ends the repeating sequence: what is left of its current burst fails as
 * flushed, then the sequence completes (or aborts when it returned nothing). abortCaptures also
 * flushes the waiting captures; close does that and reports onClosed.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class VirtualCameraSession extends ShadowCameraCaptureSessionImpl {
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();
    private static final long CLOCK_BASE = SystemClock.elapsedRealtimeNanos() - System.nanoTime();
    private static final List<CaptureResult.Key<?>> RESULT_KEYS = new ArrayList<>();
    private static int sequences;

    static {
        for (Field field : CaptureResult.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == CaptureResult.Key.class) {
                try {
                    RESULT_KEYS.add((CaptureResult.Key<?>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private final ArrayDeque<Sequence> queue = new ArrayDeque<>();
    private Sequence repeating;
    private CameraCaptureSession outer;
    private CameraCaptureSession.StateCallback state;
    private Handler stateHandler;
    private VirtualCameraDevice device;
    private Thread pipeline;
    private boolean closed;
    private long due;

    /** One capture sequence: a single capture, a burst, or a repeating request or burst. */
    private static final class Sequence {
        final int id = ++sequences;
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        final boolean repeats;
        int next;
        long lastFrame = -1;
        boolean inFlight;
        boolean ended;

        Sequence(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                Handler handler, boolean repeats) {
            this.requests = new ArrayList<>(requests);
            this.callback = callback;
            this.handler = handler == null ? new Handler() : handler;
            this.repeats = repeats;
        }

        void post(Runnable event) {
            if (callback != null) handler.post(event);
        }
    }

    void open(VirtualCameraDevice device, CameraCaptureSession outer,
            CameraCaptureSession.StateCallback state, Handler stateHandler) {
        this.device = device;
        this.outer = outer;
        this.state = state;
        this.stateHandler = stateHandler;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        return captureBurst(List.of(request), callback, handler);
    }

    @Implementation
    protected synchronized int captureBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        checkOpen(requests);
        Sequence sequence = new Sequence(requests, callback, handler, false);
        queue.add(sequence);
        start();
        return sequence.id;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return setRepeatingBurst(List.of(request), callback, handler);
    }

    @Implementation
    protected synchronized int setRepeatingBurst(List<CaptureRequest> requests,
            CameraCaptureSession.CaptureCallback callback, Handler handler) {
        checkOpen(requests);
        if (repeating != null) finish(repeating);
        repeating = new Sequence(requests, callback, handler, true);
        start();
        return repeating.id;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        if (repeating != null) finish(repeating);
        repeating = null;
    }

    @Implementation
    protected synchronized void abortCaptures() {
        stopRepeating();
        while (!queue.isEmpty()) finish(queue.poll());
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (closed) return;
            // Queued captures are failed as flushed and onClosed is posted at once, whereas
            // Android lets submitted captures complete and calls onClosed only after that.
            abortCaptures();
            closed = true;
            notifyAll();
        }
        if (device != null) device.closed(this);
        if (state != null) stateHandler.post(() -> state.onClosed(outer));
    }

    private void checkOpen(List<CaptureRequest> requests) {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        if (requests.isEmpty()) throw new IllegalArgumentException("At least one request must be given");
        for (CaptureRequest request : requests) {
            // Only the presence of targets is checked; Android also throws
            // IllegalArgumentException for a target that is not an output of the session.
            if (request.getTargets().isEmpty()) {
                throw new IllegalArgumentException("Each request must have at least one Surface target");
            }
        }
    }

    /**
     * Fails what is left of the sequence (of a repeating one: of its current pass) as flushed,
     * then ends it once no frame of it is in flight.
     */
    private void finish(Sequence sequence) {
        while ((!sequence.repeats || sequence.next > 0) && sequence.next < sequence.requests.size()) {
            CaptureRequest request = sequence.requests.get(sequence.next++);
            long frame = device.nextFrameNumber();
            sequence.lastFrame = frame;
            CaptureFailure failure = new CaptureFailure(request, CaptureFailure.REASON_FLUSHED,
                    true, sequence.id, frame, null);
            sequence.post(() -> sequence.callback.onCaptureFailed(outer, request, failure));
        }
        sequence.ended = true;
        if (!sequence.inFlight) end(sequence);
    }

    private void end(Sequence sequence) {
        long last = sequence.lastFrame;
        sequence.post(() -> {
            if (last < 0) sequence.callback.onCaptureSequenceAborted(outer, sequence.id);
            else sequence.callback.onCaptureSequenceCompleted(outer, sequence.id, last);
        });
    }

    private void start() {
        notifyAll();
        if (pipeline != null) return;
        pipeline = new Thread(this::run, "andvm-camera-" + device.getId());
        pipeline.setDaemon(true);
        pipeline.start();
    }

    private void run() {
        due = System.nanoTime();
        while (true) {
            Sequence sequence;
            CaptureRequest request;
            long frame;
            synchronized (this) {
                while (!closed && queue.isEmpty() && repeating == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) return;
                sequence = queue.isEmpty() ? repeating : queue.peek();
                request = sequence.requests.get(sequence.next++);
                sequence.inFlight = true;
                frame = device.nextFrameNumber();
                if (sequence.next == sequence.requests.size()) {
                    if (sequence.repeats) {
                        sequence.next = 0;
                    } else {
                        queue.poll();
                        sequence.ended = true;
                    }
                }
            }
            expose(sequence, request, frame);
            synchronized (this) {
                sequence.inFlight = false;
                sequence.lastFrame = Math.max(sequence.lastFrame, frame);
                if (sequence.ended) end(sequence);
            }
        }
    }

    /** Waits for the frame's turn, writes it into each target and reports its result. */
    private void expose(Sequence sequence, CaptureRequest request, long frame) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long period = 1_000_000_000L / (fps == null ? 30 : fps.getUpper());
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        boolean manual = Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF)
                .equals(request.get(CaptureRequest.CONTROL_AE_MODE)) && exposure != null;
        if (manual) period = Math.max(period, exposure);
        long now = System.nanoTime();
        // A sensor that fell behind by several frames drops them rather than catching up.
        due = now - due > 4 * period ? now : due;
        LockSupport.parkNanos(due - now);
        long timestamp = LAST_TIMESTAMP.updateAndGet(last -> Math.max(last + 1, CLOCK_BASE + due));
        due += period;
        sequence.post(() -> sequence.callback.onCaptureStarted(outer, request, timestamp, frame));

        // Without manual exposure the result reports a fixed 16,666,666 ns exposure time and,
        // further down, a fixed sensitivity of 200, whatever the scene or settings.
        long exposureNs = manual ? exposure : 16_666_666L;
        Integer iso = manual ? request.get(CaptureRequest.SENSOR_SENSITIVITY) : null;
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        Float zoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
        float gain = manual ? exposureNs * (iso == null ? 200 : iso) / (16_666_666f * 200)
                : (float) Math.pow(2, (compensation == null ? 0 : compensation) / 6.0);
        VirtualCamera.Frame image = new VirtualCamera.Frame(device.getId(), request, timestamp,
                frame, Math.max(0.05f, Math.min(4f, gain)), zoom == null ? 1f : zoom);
        for (Surface target : request.getTargets()) {
            VirtualCamera.FrameSink sink = VirtualCamera.sink(target);
            if (sink != null) {
                sink.onFrame(image);
            } else {
                sequence.post(() -> sequence.callback.onCaptureBufferLost(outer, request, target, frame));
            }
        }

        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .setSequenceId(sequence.id);
        CameraMetadataNative settings = request.getNativeCopy();
        for (CaptureResult.Key<?> key : RESULT_KEYS) set(result, key, settings.get(key.getNativeKey()));
        result.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        result.set(CaptureResult.SENSOR_FRAME_DURATION, period);
        result.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
        if (!manual) result.set(CaptureResult.SENSOR_SENSITIVITY, 200);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        // AE reports converged and AF passive-focused from the first frame unless their mode is
        // off (0), where a real device may first report searching states.
        result.set(CaptureResult.CONTROL_AE_STATE, aeMode != null && aeMode == 0
                ? CaptureResult.CONTROL_AE_STATE_INACTIVE : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        result.set(CaptureResult.CONTROL_AF_STATE, afMode != null && afMode == 0
                ? CaptureResult.CONTROL_AF_STATE_INACTIVE : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        result.set(CaptureResult.FLASH_STATE, flash != null && flash != 0
                ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
        if (flash == null) result.set(CaptureResult.FLASH_MODE, CaptureResult.FLASH_MODE_OFF);
        if (zoom == null) result.set(CaptureResult.CONTROL_ZOOM_RATIO, 1f);
        if (compensation == null) result.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        if (request.get(CaptureRequest.LENS_FOCUS_DISTANCE) == null) {
            result.set(CaptureResult.LENS_FOCUS_DISTANCE, 0.8f);
        }
        android.hardware.camera2.TotalCaptureResult total = result.build();
        sequence.post(() -> sequence.callback.onCaptureCompleted(outer, request, total));
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(TotalCaptureResultBuilder result, CaptureResult.Key<T> key,
            Object value) {
        if (value != null) result.set(key, (T) value);
    }
}
