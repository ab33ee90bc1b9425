/*
 * Runs one camera recording check and judges the result. run opens the camera on a private handler
 * thread and sends repeating capture requests into a MediaRecorder surface. It records for a fixed
 * time, stops in an ordered sequence and writes a JSON report. inspectMovie then reads the saved
 * MP4 with MediaExtractor and MediaMetadataRetriever to check track timing, container duration,
 * rotation and three decoded frames. Camera callbacks and the calling thread share state only
 * through atomics and latches, and the first error stored in the failure reference becomes the
 * reported cause.
 */
package com.velrinor.andvm.guestprobe;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Records a camera video through MediaRecorder and checks capture timing, encoded tracks and decoded frames. */
final class CameraVideoProbe {
    /**
     * Holds no state; every entry point is static.
     */
    private CameraVideoProbe() {}

    /**
     * Blocks the caller for the whole recording, so it must not run on a thread whose looper the
     * camera needs. It returns the report JSON on success, and throws after writing a failed
     * report when any check does not pass.
     */
    static String run(
            Context context, Intent intent, CameraManager manager,
            String cameraId) throws Exception {
        var characteristics = manager.getCameraCharacteristics(cameraId);
        var configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (configs == null) throw new IllegalStateException("Camera has no stream map");
        // High-speed mode takes its sizes and fps ranges from the constrained high-speed tables
        // instead of the MediaRecorder output list, and allows up to 480 fps instead of 60.
        boolean highSpeed = intent.getBooleanExtra("camera_high_speed", false);
        var sizes = highSpeed
                ? configs.getHighSpeedVideoSizes() : configs.getOutputSizes(MediaRecorder.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera has no encoder output sizes");
        }
        var size = selectSize(sizes, intent);
        int fps = intent.getIntExtra("camera_fps", highSpeed ? 120 : 30);
        int maximumFps = highSpeed ? 480 : 60;
        if (fps < 1 || fps > maximumFps) {
            throw new IllegalArgumentException("Invalid video fps=" + fps);
        }
        // Extras: a recording length is accepted only from 5 through 30 seconds and defaults to 6.
        int seconds = intent.getIntExtra("camera_video_seconds", 6);
        if (seconds < 5 || seconds > 30) {
            throw new IllegalArgumentException("Video duration must be 5..30 seconds");
        }
        int rotation = CameraProbeControls.orientation(intent);
        boolean audio = intent.getBooleanExtra("camera_video_audio", false);
        // The permission is checked only when audio is requested, so silent recordings work
        // without microphone access.
        if (audio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Missing RECORD_AUDIO permission for video");
        }
        var ranges = highSpeed
                ? configs.getHighSpeedVideoFpsRangesFor(size)
                : characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null) throw new IllegalStateException("Camera has no AE fps ranges");
        // For a range that contains fps the sort key reduces to upper minus lower, so the
        // narrowest matching range wins: for 30 fps, [15,30] scores 15 and [30,30] scores 0, so
        // [30,30] is chosen. High-speed mode keeps only fixed ranges equal to fps.
        var fpsRange = Arrays.stream(ranges)
                .filter(range -> highSpeed
                        ? range.getLower() == fps && range.getUpper() == fps
                        : range.contains(fps))
                .min(Comparator.comparingInt(range -> Math.abs(range.getUpper() - fps) + fps - range.getLower()))
                .orElseThrow(() -> new IllegalArgumentException("Unsupported video fps=" + fps));
        var movie = new File(context.getFilesDir(), "camera-video.mp4");
        var reportFile = new File(context.getFilesDir(), "camera-video-report.json");
        // Stale output from an earlier run is deleted first, so the files read later always belong
        // to this run.
        if (movie.exists() && !movie.delete()) {
            throw new IllegalStateException("Cannot remove previous movie");
        }
        if (reportFile.exists() && !reportFile.delete()) {
            throw new IllegalStateException("Cannot remove previous video report");
        }

        // Every camera and capture callback is delivered on this one thread, so the callback's
        // previousTimestamp field and the stop sequence need no extra locking.
        var thread = new HandlerThread("andvm-probe-video");
        thread.start();
        var handler = new Handler(thread.getLooper());
        // closing tells late camera callbacks to close what they receive. stopRequested marks
        // flushed captures as expected during shutdown.
        var closing = new AtomicBoolean();
        var stopRequested = new AtomicBoolean();
        var camera = new AtomicReference<CameraDevice>();
        var session = new AtomicReference<CameraCaptureSession>();
        var failure = new AtomicReference<Throwable>();
        var lastResult = new AtomicReference<TotalCaptureResult>();
        // configured is released by a session result or any open error. firstFrame is released by
        // the first capture result or any earlier error, so waits end early on failure.
        // cameraClosed and sequenceComplete track shutdown.
        var configured = new CountDownLatch(1);
        var firstFrame = new CountDownLatch(1);
        var cameraClosed = new CountDownLatch(1);
        var sequenceComplete = new CountDownLatch(1);
        var cameraFrames = new AtomicInteger();
        var captureFailures = new AtomicInteger();
        var cancelledAtStop = new AtomicInteger();
        var captureStart = new AtomicLong();
        var captureEnd = new AtomicLong();
        var recorder = new MediaRecorder();
        // true only between a successful recorder.start and the normal recorder.stop, so the
        // finally block stops the recorder only when recording is still running.
        boolean started = false;
        var report = new JSONObject();
        try {
            // MediaRecorder needs its sources, then its output format, then its encoders set in
            // that order before prepare. The audio source has to be set before the output format.
            if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size.getWidth(), size.getHeight());
            recorder.setVideoFrameRate(fps);
            // Width x height x 4 bit/s at 30 fps, scaled with the frame rate and clamped to
            // 2–80 Mbit/s.
            // 1280x720 at 30 fps gives 3,686,400; at 120 fps it gives 14,745,600. The long math
            // keeps large sizes from overflowing int.
            int bitrate = (int) Math.min(80_000_000L,
                    Math.max(2_000_000L,
                            (long) size.getWidth() * size.getHeight() * 4 * fps / 30));
            recorder.setVideoEncodingBitRate(bitrate);
            recorder.setOrientationHint(rotation);
            if (audio) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(48_000);
                recorder.setAudioEncodingBitRate(128_000);
            }
            recorder.setOutputFile(movie.getAbsolutePath());
            // Recorder errors also release firstFrame, so the wait for the first frame fails at
            // once instead of waiting for its timeout.
            recorder.setOnErrorListener((source, what, extra) -> {
                failure.compareAndSet(null, new IllegalStateException(
                        "MediaRecorder error=" + what + "," + extra));
                firstFrame.countDown();
            });
            // prepare must come before getSurface is used to build the capture session.
            recorder.prepare();

            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // The device is stored before the closing check so the finally block can still
                    // close it if open finishes after a timeout.
                    camera.set(opened);
                    if (closing.get()) {
                        opened.close();
                        return;
                    }
                    try {
                        var callback = new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configuredSession) {
                                // Stored even when it is closed at once, so cleanup always sees
                                // the most recent session.
                                session.set(configuredSession);
                                if (closing.get()) {
                                    configuredSession.close();
                                    return;
                                }
                                configured.countDown();
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                failure.compareAndSet(null,
                                        new IllegalStateException(
                                                "Video camera session configuration failed"));
                                configured.countDown();
                            }
                        };
                        // The recorder surface is the only output target. A constrained high-speed
                        // session accepts only video surfaces like this one.
                        if (highSpeed) {
                            opened.createConstrainedHighSpeedCaptureSession(
                                    List.of(recorder.getSurface()), callback, handler);
                        } else {
                            opened.createCaptureSession(
                                    List.of(recorder.getSurface()), callback, handler);
                        }
                    } catch (Throwable exception) {
                        failure.compareAndSet(null, exception);
                        configured.countDown();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    // Disconnect and error both release the configuration and first-frame latches,
                    // whichever stage the caller is waiting in.
                    disconnected.close();
                    failure.compareAndSet(null, new IllegalStateException("Video camera disconnected"));
                    configured.countDown();
                    firstFrame.countDown();
                }

                @Override
                public void onError(CameraDevice errored, int error) {
                    errored.close();
                    failure.compareAndSet(null, new IllegalStateException(
                            "Video camera error=" + error));
                    configured.countDown();
                    firstFrame.countDown();
                }

                @Override
                public void onClosed(CameraDevice closed) {
                    cameraClosed.countDown();
                }
            }, handler);
            // Returns when the session is configured or any open or configure failure is stored,
            // and throws on failure or after 15 seconds.
            await(configured, failure, "video camera configuration");
            var active = session.get();
            if (active == null || camera.get() == null) {
                throw new IllegalStateException("Missing configured camera");
            }
            var request = camera.get().createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD);
            request.addTarget(recorder.getSurface());
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            // Extra capture controls from the intent are applied after the fps range, so anything
            // set there can replace earlier settings.
            CameraProbeControls.apply(request, characteristics, intent);
            // The recorder starts before any repeating request is sent, so frames from the camera
            // are not delivered to an encoder that is not running.
            recorder.start();
            started = true;
            var callback = new CameraCaptureSession.CaptureCallback() {
                // Sensor timestamp of the last completed frame. Zero means no frame has arrived
                // yet.
                private long previousTimestamp;

                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession source, CaptureRequest completed,
                        TotalCaptureResult result) {
                    var timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    if (timestamp == null) {
                        failure.compareAndSet(null, new IllegalStateException(
                                "Missing video sensor timestamp"));
                    } else {
                        // Sensor timestamps must strictly increase. An equal or earlier value is
                        // stored as a failure, but the frame is still counted.
                        if (previousTimestamp != 0 && timestamp <= previousTimestamp) {
                            failure.compareAndSet(null, new IllegalStateException(
                                    "Non-increasing camera video timestamps"));
                        }
                        previousTimestamp = timestamp;
                        // The first timestamp fixes the start of the sensor span. Later frames
                        // only move the end of the span.
                        captureStart.compareAndSet(0, timestamp);
                        captureEnd.set(timestamp);
                        cameraFrames.incrementAndGet();
                        lastResult.set(result);
                    }
                    firstFrame.countDown();
                }

                @Override
                public void onCaptureFailed(
                        CameraCaptureSession source, CaptureRequest failed, CaptureFailure details) {
                    // Flushed requests after stopRepeating are expected and only counted. Any
                    // other capture failure fails the run.
                    if (stopRequested.get()
                            && details.getReason() == CaptureFailure.REASON_FLUSHED) {
                        cancelledAtStop.incrementAndGet();
                        return;
                    }
                    captureFailures.incrementAndGet();
                    failure.compareAndSet(null, new IllegalStateException(
                            "Video capture failed, reason=" + details.getReason()));
                    firstFrame.countDown();
                }

                @Override
                public void onCaptureBufferLost(
                        CameraCaptureSession source, CaptureRequest failed,
                        Surface target, long frame) {
                    captureFailures.incrementAndGet();
                    failure.compareAndSet(null, new IllegalStateException(
                            "Video output buffer lost for frame=" + frame));
                    firstFrame.countDown();
                }

                @Override
                public void onCaptureSequenceCompleted(
                        CameraCaptureSession source, int sequence, long last) {
                    // Sent once the repeating sequence has fully drained after stopRepeating. The
                    // stop path waits for it before stopping the recorder.
                    sequenceComplete.countDown();
                }

                @Override
                public void onCaptureSequenceAborted(
                        CameraCaptureSession source, int sequence) {
                    // An abort during shutdown is accepted. It still releases both latches so no
                    // waiter is left blocked.
                    if (!stopRequested.get()) {
                        failure.compareAndSet(null, new IllegalStateException(
                                "Video sequence aborted while recording"));
                    }
                    sequenceComplete.countDown();
                    firstFrame.countDown();
                }
            };
            // High-speed capture needs a burst list built by the constrained session, so a plain
            // session here is treated as a configuration error.
            if (highSpeed) {
                if (!(active instanceof CameraConstrainedHighSpeedCaptureSession constrained)) {
                    throw new IllegalStateException("High-speed session was not configured");
                }
                active.setRepeatingBurst(
                        constrained.createHighSpeedRequestList(request.build()), callback, handler);
            } else {
                active.setRepeatingRequest(request.build(), callback, handler);
            }
            // The recording timer starts only after the first frame or an error, so camera
            // start-up time does not count against the requested length.
            await(firstFrame, failure, "first video camera frame");
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            // Checks the shared failure every 100 ms so a camera or recorder error ends the run
            // early instead of after the full duration.
            while (System.nanoTime() < deadline) {
                if (failure.get() != null) {
                    throw new IllegalStateException("Video capture failed", failure.get());
                }
                Thread.sleep(100);
            }
            var stopped = new CountDownLatch(1);
            // stopRequested is set and stopRepeating called on the handler thread, so every flush
            // callback that follows sees the flag as set. post returns false when that thread's
            // looper is no longer running.
            if (!handler.post(() -> {
                stopRequested.set(true);
                try {
                    active.stopRepeating();
                } catch (Throwable exception) {
                    failure.compareAndSet(null, exception);
                } finally {
                    stopped.countDown();
                }
            })) {
                throw new IllegalStateException("Camera handler stopped before recording ended");
            }
            await(stopped, failure, "video stopRepeating");
            await(sequenceComplete, failure, "video capture sequence completion");
            // The recorder is stopped only after the capture sequence has drained, so the encoder
            // has received every frame that was queued.
            recorder.stop();
            started = false;
            // Set before closing so that any late session or device callback closes its object
            // right away.
            closing.set(true);
            active.close();
            camera.get().close();
            await(cameraClosed, failure, "video camera close");
            // Flushed captures during stop are counted separately and do not count here. Buffer
            // losses and other failures do.
            if (captureFailures.get() != 0) {
                throw new IllegalStateException(
                        "Video had " + captureFailures.get() + " capture failures");
            }
            report.put("cameraId", cameraId);
            report.put("highSpeed", highSpeed);
            report.put("requestedSize", size.toString());
            report.put("requestedFps", fps);
            report.put("aeFpsRange", fpsRange.toString());
            report.put("requestedOrientation", rotation);
            report.put("sensorOrientation",
                    characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            report.put("captureFrames", cameraFrames.get());
            report.put("captureFailures", captureFailures.get());
            report.put("stopCancellations", cancelledAtStop.get());
            // SENSOR_TIMESTAMP is in nanoseconds, so captureFps is frame intervals per second: 181
            // frames across 6,000,000,000 ns gives 180 × 1e9 / 6e9 = 30.0.
            long sensorElapsed = captureEnd.get() - captureStart.get();
            if (sensorElapsed <= 0) throw new IllegalStateException("No video sensor timestamp progression");
            report.put("captureFps", (cameraFrames.get() - 1) * 1_000_000_000.0 / sensorElapsed);
            // Uses the last completed capture result to compare applied controls with the intent's
            // requests. inspectMovie adds encodedFps and the other movie fields to the same
            // report.
            report.put("controls", CameraProbeControls.validate(lastResult.get(), intent));
            inspectMovie(movie, size, rotation, seconds, audio, context, report);
            // The default threshold is 80% of the requested fps, or 75% in high-speed mode: 30 fps
            // needs at least 24, and 120 fps needs 90. Any override must stay in (0, fps].
            float minimumFps = intent.getFloatExtra("camera_min_encoded_fps",
                    fps * (highSpeed ? 0.75f : 0.80f));
            if (!Float.isFinite(minimumFps) || minimumFps <= 0
                    || minimumFps > fps) {
                throw new IllegalArgumentException(
                        "camera_min_encoded_fps must be finite and in (0, requested fps]");
            }
            report.put("minimumEncodedFps", minimumFps);
            double encodedFps = report.getDouble("encodedFps");
            if (encodedFps < minimumFps) {
                throw new IllegalStateException(
                        "Encoded fps=" + encodedFps + " below required=" + minimumFps);
            }
            // Checked once more because a callback may have stored an error after the last wait.
            if (failure.get() != null) {
                throw new IllegalStateException("Video capture failed", failure.get());
            }
            report.put("passed", true);
            writeJson(reportFile, report);
            return report.toString();
        } catch (Throwable exception) {
            report.put("passed", false);
            report.put("failure", exception.toString());
            report.put("captureFrames", cameraFrames.get());
            report.put("captureFailures", captureFailures.get());
            report.put("stopCancellations", cancelledAtStop.get());
            writeJson(reportFile, report);
            throw exception;
        } finally {
            // Cleanup runs on both paths. Closing an already closed session or device is allowed,
            // and an error from stopping an interrupted recording is ignored so release still
            // happens.
            closing.set(true);
            if (session.get() != null) session.get().close();
            if (camera.get() != null) camera.get().close();
            if (started) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                }
            }
            recorder.release();
            // Waits at most 3 seconds for the device to close, and only when one was opened,
            // before the handler thread is shut down.
            if (camera.get() != null) cameraClosed.await(3, TimeUnit.SECONDS);
            thread.quitSafely();
            thread.join(2000);
        }
    }

    /**
     * Extras: if either dimension is given, a missing one defaults to 1280 or 720, and the pair
     * must match a listed size exactly. Otherwise it picks the largest area within 1280x720. From
     * 1920x1080, 1280x720 and 640x480 it picks 1280x720; from only 1920x1080 and 3840x2160 it
     * falls back to the smallest, 1920x1080.
     */
    private static Size selectSize(Size[] sizes, Intent intent) {
        if (intent.hasExtra("camera_width") || intent.hasExtra("camera_height")) {
            var requested = new Size(
                    intent.getIntExtra("camera_width", 1280),
                    intent.getIntExtra("camera_height", 720));
            if (!Arrays.asList(sizes).contains(requested)) {
                throw new IllegalArgumentException("Unsupported encoder size=" + requested);
            }
            return requested;
        }
        return Arrays.stream(sizes).filter(
                size -> size.getWidth() <= 1280 && size.getHeight() <= 720)
                .max(Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()))
                .orElseGet(() -> Arrays.stream(sizes).min(
                        Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight())).get());
    }

    /**
     * Waits at most 15 seconds and then checks the shared failure, so a latch released by an error
     * callback still throws, with the stored error as cause.
     */
    private static void await(
            CountDownLatch latch, AtomicReference<Throwable> failure,
            String operation) throws Exception {
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Timed out waiting for " + operation);
        }
        if (failure.get() != null) {
            throw new IllegalStateException(operation + " failed", failure.get());
        }
    }

    /**
     * Reads the file in two passes: MediaExtractor for per-track samples and timing, then
     * MediaMetadataRetriever for container duration, rotation and decoded frames. It adds fields
     * to the caller's report and throws on the first check that fails.
     */
    private static void inspectMovie(
            File movie, Size requestedSize, int rotation, int requestedSeconds, boolean expectAudio,
            Context context, JSONObject report) throws Exception {
        long videoFirst = -1;
        long videoLast = -1;
        long videoTrackDurationUs = -1;
        long audioFirst = -1;
        long audioLast = -1;
        long audioTrackDurationUs = -1;
        long lastTrackPts;
        int frames = 0;
        int audioSamples = 0;
        int videoTrack = -1;
        int audioTrack = -1;
        var extractor = new MediaExtractor();
        try {
            extractor.setDataSource(movie.getAbsolutePath());
            var encodedTracks = new JSONArray();
            // When several tracks share a type, the last one listed is the one checked. A track
            // without a declared duration is given -1, which the timeline check later rejects.
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                var format = extractor.getTrackFormat(index);
                var mime = format.getString(MediaFormat.KEY_MIME);
                encodedTracks.put(format.toString());
                long trackDurationUs = format.containsKey(MediaFormat.KEY_DURATION)
                        ? format.getLong(MediaFormat.KEY_DURATION) : -1;
                if (mime != null && mime.startsWith("video/")) {
                    videoTrack = index;
                    videoTrackDurationUs = trackDurationUs;
                    if (format.getInteger(MediaFormat.KEY_WIDTH) != requestedSize.getWidth()
                            || format.getInteger(MediaFormat.KEY_HEIGHT)
                            != requestedSize.getHeight()) {
                        throw new IllegalStateException("Encoded dimensions differ from configured size");
                    }
                } else if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = index;
                    audioTrackDurationUs = trackDurationUs;
                }
            }
            report.put("tracks", encodedTracks);
            if (videoTrack < 0 || (expectAudio && audioTrack < 0)) {
                throw new IllegalStateException("Missing encoded video/audio track");
            }
            extractor.selectTrack(videoTrack);
            var encodedPts = new JSONArray();
            Set<Long> seenVideoPts = new HashSet<>();
            var monotonicPts = true;
            long previousPts = -1;
            // getSampleTime returns -1 at the end of the selected track, which ends the loop. The
            // advance check also stops it.
            while (extractor.getSampleTime() >= 0) {
                long pts = extractor.getSampleTime();
                // Repeated video timestamps are fatal, but out-of-order ones only clear the
                // encodedPtsMonotonic flag. That is why first and last use min and max instead of
                // arrival order.
                if (!seenVideoPts.add(pts)) {
                    throw new IllegalStateException("Duplicate encoded video presentation timestamp");
                }
                if (extractor.getSampleSize() <= 0) {
                    throw new IllegalStateException("Empty encoded video sample");
                }
                if (previousPts >= pts) monotonicPts = false;
                previousPts = pts;
                videoFirst = videoFirst < 0 ? pts : Math.min(videoFirst, pts);
                videoLast = Math.max(videoLast, pts);
                ++frames;
                encodedPts.put(pts);
                if (!extractor.advance()) break;
            }
            double encodedDurationSeconds = (videoLast - videoFirst) / 1_000_000.0;
            report.put("encodedFrames", frames);
            report.put("encodedDurationSeconds", encodedDurationSeconds);
            // Encoded fps counts intervals between frames: 180 frames spanning 5.966667 s give 179
            // / 5.966667 ≈ 30.0. A span of zero reports 0.0.
            report.put("encodedFps",
                    encodedDurationSeconds > 0 ? (frames - 1) / encodedDurationSeconds : 0.0);
            report.put("encodedPresentationTimesUs", encodedPts);
            report.put("encodedPtsMonotonic", monotonicPts);
            report.put("videoTrackDurationUs", videoTrackDurationUs);
            // Example: a 6-second request needs at least 30 video frames and at least 5 seconds
            // between the first and last timestamps.
            if (frames < 30 || encodedDurationSeconds < requestedSeconds - 1.0) {
                throw new IllegalStateException(
                        "Video is too short or has fewer than 30 frames");
            }
            validateTrackTimeline(
                    "video", videoFirst, videoLast, videoTrackDurationUs, requestedSeconds);
            lastTrackPts = videoLast;
            // Audio timestamps must strictly increase, so the first sample read is the audio
            // origin and the last read is its end.
            if (expectAudio) {
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                long previousAudioPts = -1;
                while (extractor.getSampleTime() >= 0) {
                    long pts = extractor.getSampleTime();
                    if (previousAudioPts >= 0 && pts <= previousAudioPts) {
                        throw new IllegalStateException("Non-increasing encoded audio PTS");
                    }
                    previousAudioPts = pts;
                    audioFirst = audioFirst < 0 ? pts : audioFirst;
                    audioLast = pts;
                    ++audioSamples;
                    if (!extractor.advance()) break;
                }
                report.put("audioSamples", audioSamples);
                report.put("audioTrackDurationUs", audioTrackDurationUs);
                report.put("audioStartDeltaUs", audioFirst - videoFirst);
                report.put("audioEndDeltaUs", audioLast - videoLast);
                // Audio must start and end within one second of video, both measured in
                // microseconds.
                if (audioSamples == 0
                        || Math.abs(audioFirst - videoFirst) > 1_000_000
                        || Math.abs(audioLast - videoLast) > 1_000_000) {
                    throw new IllegalStateException(
                            "Audio/video tracks are empty or differ by over one second");
                }
                validateTrackTimeline(
                        "audio", audioFirst, audioLast, audioTrackDurationUs, requestedSeconds);
                // The container duration is compared with whichever track ends later.
                lastTrackPts = Math.max(lastTrackPts, audioLast);
            }
        } finally {
            extractor.release();
        }
        var retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(movie.getAbsolutePath());
            var duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) throw new IllegalStateException("Movie container has no duration");
            // The retriever reports duration in milliseconds. multiplyExact converts it to
            // microseconds and throws instead of wrapping on overflow.
            long containerDurationUs = Math.multiplyExact(Long.parseLong(duration), 1000L);
            validateContainerTimeline(containerDurationUs, lastTrackPts, requestedSeconds);
            report.put("containerDurationUs", containerDurationUs);
            var value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // The container rotation must equal the requested orientation hint exactly, and a
            // missing value is rejected.
            if (value == null || Integer.parseInt(value) != rotation) {
                throw new IllegalStateException(
                        "Movie rotation differs from requested orientation: " + value);
            }
            report.put("rotation", Integer.parseInt(value));
            var decodedFrames = new JSONArray();
            long videoDuration = videoLast - videoFirst;
            String[] names = {"first", "middle", "last"};
            double[] factors = {0.1, 0.5, 0.9};
            // Frames are taken at 10%, 50% and 90% of the video timestamp span. For timestamps
            // 0..6,000,000 µs these are 600,000, 3,000,000 and 5,400,000 µs. OPTION_CLOSEST asks
            // for the frame nearest each time, not the nearest sync frame.
            for (int index = 0; index < factors.length; ++index) {
                var bitmap = retriever.getFrameAtTime(videoFirst + (long) (videoDuration * factors[index]),
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (bitmap == null) {
                    throw new IllegalStateException("Cannot decode " + names[index] + " video frame");
                }
                try {
                    var stats = CameraProbeControls.pixelStatistics(bitmap);
                    stats.put("position", names[index]);
                    stats.put("width", bitmap.getWidth());
                    stats.put("height", bitmap.getHeight());
                    decodedFrames.put(stats);
                    // Each sampled frame is saved as a JPEG in app files, replacing the file from
                    // an earlier run, before the brightness check, so a failed frame can still be
                    // viewed.
                    try (var output = new FileOutputStream(new File(
                            context.getFilesDir(), "camera-video-" + names[index] + ".jpg"))) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                            throw new IllegalStateException("Failed to save decoded video frame");
                        }
                    }
                    // A frame fails if its highest luma is 4 or less or its luma range is 3 or
                    // less, which catches black or flat frames.
                    if (stats.getInt("maxLuma") <= 4 || stats.getInt("lumaRange") <= 3) {
                        throw new IllegalStateException(
                                "Decoded " + names[index]
                                        + " video frame is black/uniform; keep a lit scene in view");
                    }
                } finally {
                    // Recycled in finally, so the bitmap is freed even when a save or brightness
                    // check throws.
                    bitmap.recycle();
                }
            }
            report.put("decodedFrames", decodedFrames);
            report.put("orientationValidation",
                    "container rotation plus decoded pixel samples; use known upright scene for "
                            + "visual orientation verification");
            report.put("bytes", movie.length());
        } finally {
            retriever.release();
        }
    }

    /**
     * The first timestamp must be in [0, 1 s) and before the last one. The timestamp span and the
     * declared track duration must both fall within [requested - 1, requested + 3] seconds and
     * differ by at most one second. For 6 s the window is 5,000,000..9,000,000 µs, so a missing
     * duration of -1 always fails.
     */
    static void validateTrackTimeline(
            String trackName, long originUs, long lastUs, long trackDurationUs,
            int requestedSeconds) {
        if (originUs < 0 || originUs >= 1_000_000 || lastUs <= originUs) {
            throw new IllegalStateException(trackName
                    + " PTS origin/progression is invalid: " + originUs + ".." + lastUs);
        }
        long elapsedUs = lastUs - originUs;
        long requiredUs = (requestedSeconds - 1L) * 1_000_000L;
        long maximumUs = (requestedSeconds + 3L) * 1_000_000L;
        if (elapsedUs < requiredUs || elapsedUs > maximumUs
                || trackDurationUs < requiredUs || trackDurationUs > maximumUs
                || Math.abs(trackDurationUs - elapsedUs) > 1_000_000) {
            throw new IllegalStateException(trackName + " track duration disagrees with capture: "
                    + "spanUs=" + elapsedUs + ", declaredUs=" + trackDurationUs
                    + ", requestedSeconds=" + requestedSeconds);
        }
    }

    /**
     * Uses the same [requested - 1, requested + 3] second window as the track check. The container
     * duration must also be within one second of the latest track timestamp, and a negative
     * timestamp fails.
     */
    static void validateContainerTimeline(
            long containerDurationUs, long lastTrackPtsUs,
            int requestedSeconds) {
        if (containerDurationUs < (requestedSeconds - 1L) * 1_000_000L
                || containerDurationUs > (requestedSeconds + 3L) * 1_000_000L
                || lastTrackPtsUs < 0
                || Math.abs(containerDurationUs - lastTrackPtsUs) > 1_000_000) {
            throw new IllegalStateException(
                    "Movie container duration disagrees with encoded tracks: durationUs="
                            + containerDurationUs + ", lastTrackPts=" + lastTrackPtsUs
                            + ", requestedSeconds=" + requestedSeconds);
        }
    }

    /**
     * Overwrites the file with JSON indented by two spaces in UTF-8. It syncs the descriptor
     * before closing so the report is on storage when this returns.
     */
    private static void writeJson(File file, JSONObject value) throws Exception {
        try (var output = new FileOutputStream(file)) {
            output.write(value.toString(2).getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }
}
