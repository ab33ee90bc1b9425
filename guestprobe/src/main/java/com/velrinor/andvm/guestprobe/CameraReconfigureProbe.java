/*
 * Runs a camera2 test that drives one camera through a series of stream configurations and reports
 * the outcome as JSON. The test opens the camera and creates a preview-only session, then a
 * preview-plus-JPEG session with one still capture, then a restored preview-only session. It then
 * closes the device and reopens it for a fourth preview session while the earlier session objects
 * stay referenced. Every camera and reader callback runs on one handler thread and records errors
 * in a shared failure reference, which await polls so the first error ends any wait early. The
 * report is written to the app files directory on both success and failure, and all sessions,
 * devices, readers and the thread are released at the end.
 */
package com.velrinor.andvm.guestprobe;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reconfigures a live preview session, then reopens the physical camera with new objects. */
final class CameraReconfigureProbe {
    private CameraReconfigureProbe() {}

    /**
     * Returns the report as a string on success; on any error it writes a failed report and
     * rethrows, so the file always reflects the latest run.
     */
    static String run(Context context, Intent intent, CameraManager manager, String id) throws Exception {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) throw new IllegalStateException("No camera stream map");
        // Both readers use the size closest in pixel area to 640x480, chosen separately for YUV
        // and JPEG.
        Size preview = choose(map.getOutputSizes(ImageFormat.YUV_420_888));
        Size capture = choose(map.getOutputSizes(ImageFormat.JPEG));
        HandlerThread thread = new HandlerThread("andvm-camera-reconfigure");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The single preview listener forwards frames to whichever Stage is current, so one reader
        // can serve every session and both devices.
        AtomicReference<Stage> activeStage = new AtomicReference<>();
        // Starts at 0 and is never reset, so preview timestamps must keep rising across every
        // reconfiguration and the reopen, not just within one stage.
        AtomicLong previousTimestamp = new AtomicLong();
        // Every device and session ever created is kept here so the finally block closes all of
        // them, including ones already replaced.
        List<CameraDevice> retainedDevices = new ArrayList<>();
        List<CameraCaptureSession> retainedSessions = new ArrayList<>();
        // Both listeners close each image through try-with-resources, so the small maxImages
        // limits (4 and 2) are not exhausted.
        ImageReader previewReader = ImageReader.newInstance(preview.getWidth(), preview.getHeight(),
                ImageFormat.YUV_420_888, 4);
        ImageReader jpegReader = ImageReader.newInstance(capture.getWidth(), capture.getHeight(),
                ImageFormat.JPEG, 2);
        // Image and result are tracked by separate latches because they arrive through different
        // callbacks in no fixed order.
        CountDownLatch jpegImage = new CountDownLatch(1);
        CountDownLatch jpegResult = new CountDownLatch(1);
        AtomicReference<JSONObject> jpegReport = new AtomicReference<>();
        JSONObject report = new JSONObject().put("cameraId", id).put("previewSize", preview.toString());
        File output = new File(context.getFilesDir(), "camera-reconfigure-report.json");
        // Deleting the old report first means a leftover file from an earlier run cannot pass as
        // this run's result.
        if (output.exists() && !output.delete()) {
            throw new IllegalStateException("Cannot remove old reconfigure report");
        }
        previewReader.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireNextImage()) {
                if (image == null) return;
                // getAndSet stores the new timestamp before the check, and the check uses >=, so a
                // repeat counts as a failure; a previous value of 1000 with a new value of 1000
                // throws.
                long previous = previousTimestamp.getAndSet(image.getTimestamp());
                if (previous >= image.getTimestamp()) {
                    throw new IllegalStateException("Preview timestamp did not advance after reconfiguration");
                }
                Stage stage = activeStage.get();
                // Between stages activeStage is null, so those frames are only checked for
                // ordering and are not counted.
                if (stage != null) stage.image(image);
            } catch (Throwable error) {
                // compareAndSet keeps only the first error; later errors are dropped so the root
                // cause is reported.
                failure.compareAndSet(null, error);
            }
        }, handler);
        jpegReader.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireNextImage()) {
                if (image == null) return;
                // A JPEG image has one plane that holds the whole compressed file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                File jpeg = new File(context.getFilesDir(), "camera-reconfigure.jpg");
                try (FileOutputStream stream = new FileOutputStream(jpeg)) {
                    stream.write(bytes);
                }
                jpegReport.set(CameraJpegProbe.inspect(jpeg, capture, intent, context.getFilesDir()));
            } catch (Throwable error) {
                failure.compareAndSet(null, error);
            } finally {
                // Counting down in finally lets the waiter wake even if writing or inspecting
                // fails; await then raises the recorded failure instead of waiting out the
                // timeout.
                jpegImage.countDown();
            }
        }, handler);
        try {
            Opened first = open(manager, id, handler, failure);
            retainedDevices.add(first.camera);
            JSONArray stages = new JSONArray();
            CameraCaptureSession firstSession = configure(first.camera,
                    List.of(previewReader.getSurface()), handler, failure);
            retainedSessions.add(firstSession);
            stages.put(preview(first.camera, firstSession, previewReader.getSurface(), "A",
                    activeStage, handler, failure));

            // The new session uses the same device, and the earlier session object stays in
            // retainedSessions.
            CameraCaptureSession jpegSession = configure(first.camera,
                    List.of(previewReader.getSurface(), jpegReader.getSurface()), handler, failure);
            retainedSessions.add(jpegSession);
            stages.put(preview(first.camera, jpegSession, previewReader.getSurface(), "A+JPEG",
                    activeStage, handler, failure));
            // The still request targets only the JPEG surface, so this capture produces no preview
            // frame.
            CaptureRequest.Builder request = first.camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(jpegReader.getSurface());
            CameraProbeControls.apply(request, characteristics, intent);
            jpegSession.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(
                        CameraCaptureSession captureSession, CaptureRequest captureRequest,
                        TotalCaptureResult result) {
                    jpegResult.countDown();
                }

                @Override public void onCaptureFailed(
                        CameraCaptureSession captureSession, CaptureRequest captureRequest,
                        CaptureFailure result) {
                    // After a failure no image will arrive, so both latches are released here to
                    // end both waits.
                    failure.compareAndSet(null, new IllegalStateException(
                            "Reconfiguration JPEG capture failed=" + result.getReason()));
                    jpegResult.countDown();
                    jpegImage.countDown();
                }
            }, handler);
            await(jpegImage, failure, "reconfiguration JPEG image");
            await(jpegResult, failure, "reconfiguration JPEG result");
            report.put("jpeg", jpegReport.get());

            CameraCaptureSession restoredSession = configure(first.camera,
                    List.of(previewReader.getSurface()), handler, failure);
            retainedSessions.add(restoredSession);
            stages.put(preview(first.camera, restoredSession, previewReader.getSurface(), "A restored",
                    activeStage, handler, failure));
            // The close is confirmed through onClosed before reopening, so the second open starts
            // from a fully closed device.
            first.camera.close();
            await(first.closed, failure, "first camera close");

            // reopenMillis covers only the open call and its onOpened callback, not session
            // configuration.
            long reopenStart = System.nanoTime();
            Opened second = open(manager, id, handler, failure);
            retainedDevices.add(second.camera);
            report.put("reopenMillis", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - reopenStart));
            CameraCaptureSession secondSession = configure(second.camera,
                    List.of(previewReader.getSurface()), handler, failure);
            retainedSessions.add(secondSession);
            stages.put(preview(second.camera, secondSession, previewReader.getSurface(),
                    "reopened with old references retained", activeStage, handler, failure));
            second.camera.close();
            await(second.closed, failure, "second camera close");
            // retainedSessionReferences counts every session created on both devices; the shutdown
            // entry is a fixed note, not a measurement.
            report.put("stages", stages)
                    .put("retainedSessionReferences", retainedSessions.size())
                    .put("hostRepeatingShutdown",
                            "Guest observed sequence completion; inspect Host camera state to verify physical capture stopped");
            report.put("passed", true);
            write(output, report);
            return report.toString();
        } catch (Throwable error) {
            report.put("passed", false).put("failure", error.toString());
            write(output, report);
            throw error;
        } finally {
            // Cleared first so frames arriving during teardown are not passed to a finished stage.
            activeStage.set(null);
            for (CameraCaptureSession session : retainedSessions) {
                session.close();
            }
            for (CameraDevice device : retainedDevices) {
                device.close();
            }
            previewReader.close();
            jpegReader.close();
            // quitSafely lets already-queued callbacks run before the looper stops; join waits at
            // most 2 seconds.
            thread.quitSafely();
            thread.join(2000);
        }
    }

    private static Size choose(Size[] sizes) {
        if (sizes == null || sizes.length == 0) throw new IllegalStateException("No camera output sizes");
        // Compares areas as longs to avoid int overflow. 640x480 is 307200 pixels, so 320x240 (off
        // by 230400) is chosen over 1280x720 (off by 614400).
        return Arrays.stream(sizes).min(Comparator.comparingLong(size ->
                Math.abs((long) size.getWidth() * size.getHeight() - 640L * 480L))).get();
    }

    /**
     * Blocks until onOpened or an error callback; error paths set failure and release the latch,
     * so await throws instead of returning a null device.
     */
    private static Opened open(
            CameraManager manager, String id, Handler handler, AtomicReference<Throwable> failure)
            throws Exception {
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        AtomicReference<CameraDevice> reference = new AtomicReference<>();
        // Records that the caller gave up, so an onOpened that arrives after a timeout closes the
        // late device itself.
        AtomicBoolean abandoned = new AtomicBoolean();
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) {
                reference.set(camera);
                if (abandoned.get()) camera.close();
                opened.countDown();
            }

            @Override public void onClosed(CameraDevice camera) {
                closed.countDown();
            }

            // Disconnect and error both close the device and release the open wait.
            @Override public void onDisconnected(CameraDevice camera) {
                camera.close();
                failure.compareAndSet(null, new IllegalStateException("Camera disconnected"));
                opened.countDown();
            }

            @Override public void onError(CameraDevice camera, int error) {
                camera.close();
                failure.compareAndSet(null, new IllegalStateException("Camera reopen error=" + error));
                opened.countDown();
            }
        }, handler);
        try {
            await(opened, failure, "camera open");
            return new Opened(reference.get(), closed);
        } catch (Throwable error) {
            // If the async callback wins after a timeout, make that late object
            // terminal here rather than creating an untracked native camera.
            abandoned.set(true);
            if (reference.get() != null) reference.get().close();
            throw error;
        }
    }

    /**
     * Uses the same abandon pattern as open: a session configured after a timeout is closed by its
     * own callback.
     */
    private static CameraCaptureSession configure(CameraDevice camera, List<Surface> surfaces,
            Handler handler, AtomicReference<Throwable> failure) throws Exception {
        CountDownLatch configured = new CountDownLatch(1);
        AtomicReference<CameraCaptureSession> reference = new AtomicReference<>();
        AtomicBoolean abandoned = new AtomicBoolean();
        camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession session) {
                reference.set(session);
                if (abandoned.get()) session.close();
                configured.countDown();
            }

            // A rejected configuration closes its session and records the failure, so the wait
            // ends with an exception.
            @Override public void onConfigureFailed(CameraCaptureSession session) {
                session.close();
                failure.compareAndSet(null, new IllegalStateException("Camera reconfiguration rejected"));
                configured.countDown();
            }
        }, handler);
        try {
            await(configured, failure, "stream reconfiguration");
            return reference.get();
        } catch (Throwable error) {
            abandoned.set(true);
            if (reference.get() != null) reference.get().close();
            throw error;
        }
    }

    /** Callback-local state cannot be contaminated by retained previous sessions. */
    private static JSONObject preview(CameraDevice camera, CameraCaptureSession session,
            Surface surface, String name, AtomicReference<Stage> activeStage, Handler handler,
            AtomicReference<Throwable> failure) throws Exception {
        // A new Stage for each call; the capture callbacks below capture this local object.
        Stage stage = new Stage();
        activeStage.set(stage);
        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        request.addTarget(surface);
        session.setRepeatingRequest(request.build(), new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureCompleted(
                    CameraCaptureSession captureSession, CaptureRequest captureRequest,
                    TotalCaptureResult result) {
                try {
                    stage.result(result);
                } catch (Throwable error) {
                    failure.compareAndSet(null, error);
                }
            }

            @Override public void onCaptureFailed(
                    CameraCaptureSession captureSession, CaptureRequest captureRequest,
                    CaptureFailure result) {
                failure.compareAndSet(null, new IllegalStateException(
                        "Preview capture failed in " + name + ": " + result.getReason()));
            }

            @Override public void onCaptureSequenceCompleted(
                    CameraCaptureSession captureSession, int sequenceId, long frameNumber) {
                stage.sequenceDone.countDown();
            }

            @Override public void onCaptureSequenceAborted(
                    CameraCaptureSession captureSession, int sequenceId) {
                failure.compareAndSet(null, new IllegalStateException(
                        "Preview sequence aborted in " + name));
                stage.sequenceDone.countDown();
            }
        }, handler);
        // Both counts must reach 20; extra frames may keep arriving until the repeating request
        // stops.
        await(stage.imagesReady, failure, name + " 20 images");
        await(stage.resultsReady, failure, name + " 20 results");
        // stopRepeating is followed by waiting for sequence completion, so no more results for
        // this request are pending.
        session.stopRepeating();
        await(stage.sequenceDone, failure, name + " stopRepeating completion");
        // The runnable is queued behind callbacks already on the handler, so once it runs those
        // callbacks have finished and the stage can be detached.
        CountDownLatch drained = new CountDownLatch(1);
        handler.post(drained::countDown);
        await(drained, failure, "callback drain");
        // No previous stage may receive images after its object generation ends.
        activeStage.set(null);
        return stage.report(name);
    }

    private static void await(CountDownLatch latch, AtomicReference<Throwable> failure, String name)
            throws Exception {
        // A 15-second limit per wait, checked every 100 ms so a recorded failure ends the wait
        // within about 100 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!latch.await(100, TimeUnit.MILLISECONDS)) {
            if (failure.get() != null) throw new IllegalStateException(name + " failed", failure.get());
            if (System.nanoTime() >= deadline) throw new IllegalStateException("Timed out waiting for " + name);
        }
        // Also checked after success, because error paths release latches too; a released latch
        // alone does not mean success.
        if (failure.get() != null) throw new IllegalStateException(name + " failed", failure.get());
    }

    private static void write(File output, JSONObject report) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // Written with an indent of 2 and synced to storage so the file is complete on disk
            // before the probe returns.
            stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
    }

    /**
     * Collects one stage's frames; its methods are synchronized because capture results, images
     * and the final report may reach it from different threads.
     */
    private static final class Stage {
        final CountDownLatch imagesReady = new CountDownLatch(20);
        final CountDownLatch resultsReady = new CountDownLatch(20);
        final CountDownLatch sequenceDone = new CountDownLatch(1);
        final Set<Long> imageTimestamps = new HashSet<>();
        final Set<Long> resultTimestamps = new HashSet<>();
        /**
         * A repeated image timestamp throws, and the listener records it as a failure.
         */
        synchronized void image(Image image) {
            if (!imageTimestamps.add(image.getTimestamp())) {
                throw new IllegalStateException("Duplicate preview image timestamp");
            }
            // 0 marks "no frame yet", so the first frame's timestamp is stored only once.
            if (firstTimestamp == 0) firstTimestamp = image.getTimestamp();
            lastTimestamp = image.getTimestamp();
            ByteBuffer luma = image.getPlanes()[0].getBuffer();
            // Samples about 1024 luma bytes: a 307200-byte plane gives a step of 300. Absolute get
            // leaves the buffer position unchanged.
            int step = Math.max(1, luma.remaining() / 1024);
            for (int index = 0; index < luma.remaining(); index += step) {
                checksum += luma.get(luma.position() + index) & 0xff;
            }
            // Count-downs after 20 have no effect, so later frames are still stored but no longer
            // matter for readiness.
            imagesReady.countDown();
        }
        synchronized void result(TotalCaptureResult result) {
            Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            // A missing or repeated SENSOR_TIMESTAMP throws; the capture callback catches it and
            // records it as a failure.
            if (timestamp == null || !resultTimestamps.add(timestamp)) {
                throw new IllegalStateException("Missing/duplicate preview result timestamp");
            }
            resultsReady.countDown();
        }
        long checksum;
        long firstTimestamp;
        long lastTimestamp;
        synchronized JSONObject report(String name) throws Exception {
            // A pass needs at least 20 timestamps seen as both an image and a result. fps is
            // (images−1)·1e9/(last−first): 30 images spread over 966666667 ns gives 30.0.
            Set<Long> matched = new HashSet<>(imageTimestamps);
            matched.retainAll(resultTimestamps);
            if (matched.size() < 20) {
                throw new IllegalStateException("Fewer than 20 matching image/result timestamps in " + name);
            }
            return new JSONObject().put("name", name)
                    .put("images", imageTimestamps.size()).put("results", resultTimestamps.size())
                    .put("matchedTimestamps", matched.size())
                    .put("firstTimestamp", firstTimestamp).put("lastTimestamp", lastTimestamp)
                    .put("pixelChecksum", checksum)
                    .put("fps", lastTimestamp > firstTimestamp
                            ? (imageTimestamps.size() - 1) * 1_000_000_000.0 / (lastTimestamp - firstTimestamp) : 0.0);
        }
    }

    /**
     * Pairs an opened device with the latch released by its onClosed callback, so the caller can
     * wait for a confirmed close.
     */
    private static final class Opened {
        final CameraDevice camera;
        final CountDownLatch closed;
        Opened(CameraDevice camera, CountDownLatch closed) {
            this.camera = camera;
            this.closed = closed;
        }
    }
}
