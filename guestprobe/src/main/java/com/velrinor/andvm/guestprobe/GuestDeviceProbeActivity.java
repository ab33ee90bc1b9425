/*
 * Runs a fixed set of hardware checks inside the guest and records each outcome as a JSON object
 * with a name, a pass flag and a detail string. onCreate shows a status view and hands runProbes
 * to a single worker thread, so the probes run one after another and never overlap. Each probe
 * either returns a detail string or throws, and runProbe turns a throw into a failed entry instead
 * of stopping the run. Probes that wait for system callbacks start their own HandlerThread, block
 * the worker on a latch with a timeout, and tear everything down in finally. The collected results
 * are written to a report file in the app's files directory, and the screen then shows PASS or
 * FAIL.
 */
package com.velrinor.andvm.guestprobe;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Surface;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state is limited to the worker executor and the status view; every probe keeps its own
 * locals, so probes cannot see each other's leftovers.
 */
public final class GuestDeviceProbeActivity extends Activity {
    /**
     * A probe reports success by returning a detail string and failure by throwing; the
     * exception's class and message become the recorded detail.
     */
    private interface Probe {
        String run() throws Exception;
    }

    /**
     * Report name resolved against getFilesDir(); each run overwrites it.
     */
    private static final String REPORT_FILE = "device-probe.json";
    /**
     * Used for the GPS fix wait and for each camera wait; the sensor probe uses its own 8 second
     * limit.
     */
    private static final long CALLBACK_TIMEOUT_SECONDS = 15;

    /**
     * A single thread keeps the probes strictly sequential, so the speaker tone, the vibration and
     * the microphone read never run at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setTextSize(18);
        status.setPadding(32, 64, 32, 32);
        status.setText("Running AndVM Guest device probes…");
        setContentView(status);
        // The probes block for seconds on latches and sleeps, so they run on the worker rather
        // than on the UI thread.
        worker.execute(this::runProbes);
    }

    /**
     * shutdownNow interrupts a probe that is still waiting, so its await or sleep throws and its
     * finally block releases the hardware.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /**
     * Order matters: the non-camera probes run first and camera always runs last, so the report
     * lists results in that order.
     */
    private void runProbes() {
        JSONArray results = new JSONArray();
        // With camera_only set, the report holds just the camera entry and the overall pass
        // depends on that entry alone.
        if (!getIntent().getBooleanExtra("camera_only", false)) {
            runProbe(results, "location", this::probeLocation);
            runProbe(results, "sensors", this::probeSensors);
            runProbe(results, "vibrator", this::probeVibrator);
            runProbe(results, "speaker", this::probeSpeaker);
            runProbe(results, "microphone", this::probeMicrophone);
        }
        runProbe(results, "camera", this::probeCamera);
        JSONObject report = new JSONObject();
        try {
            report.put("schema", 1);
            report.put("sdk", Build.VERSION.SDK_INT);
            report.put("model", Build.MODEL);
            report.put("results", results);
            // The overall flag is the AND of every entry, so one failed probe gives FAIL; runProbe
            // always writes a boolean "passed", so getBoolean does not throw here.
            boolean passed = true;
            for (int index = 0; index < results.length(); index++) {
                passed &= results.getJSONObject(index).getBoolean("passed");
            }
            report.put("passed", passed);
            File file = new File(getFilesDir(), REPORT_FILE);
            // The false argument truncates any earlier report rather than appending to it.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                // toString(2) pretty-prints with two-space indentation, and the trailing newline
                // ends the file on a complete line.
                output.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
                output.write('\n');
                // sync forces the bytes to storage before the stream closes, so anything reading
                // the file after PASS or FAIL appears finds the whole report.
                output.getFD().sync();
            }
            final boolean finalPassed = passed;
            // Only the UI thread may touch the view; on failure the full report is printed so it
            // can be read straight off the screen.
            runOnUiThread(() -> status.setText(finalPassed ? "PASS" : "FAIL\n" + report));
        } catch (Throwable failure) {
            // Catches both JSON errors and file I/O errors, so a report that could not be written
            // is still visible on screen.
            runOnUiThread(() -> status.setText("REPORT FAILURE: " + describe(failure)));
        }
    }

    /**
     * Never throws: every result object is appended, even when the probe itself fails.
     */
    private void runProbe(JSONArray results, String name, Probe probe) {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
            // passed is set to true before the probe runs; if the probe throws, the catch block
            // overwrites the same keys, so no entry is left half true.
            result.put("passed", true);
            result.put("detail", probe.run());
        } catch (Throwable failure) {
            try {
                result.put("name", name);
                result.put("passed", false);
                result.put("detail", describe(failure));
            } catch (Throwable ignored) {
            }
        }
        results.put(result);
    }

    /**
     * Waits for one real GPS callback and requires finite coordinates; a cached location is not
     * accepted.
     */
    private String probeLocation() throws Exception {
        requirePermission(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw new IllegalStateException("GPS provider is unavailable or disabled");
        }
        // A dedicated looper receives the location callback, because the worker thread has no
        // looper of its own and is blocked on the latch.
        HandlerThread thread = new HandlerThread("andvm-probe-location");
        thread.start();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Location> received = new AtomicReference<>();
        LocationListener listener = location -> { received.set(location); latch.countDown(); };
        try {
            // Zero minimum time and distance ask for every update; only the first one matters,
            // since the latch counts down once.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f,
                    listener, thread.getLooper());
            // await returns false after 15 seconds with no fix, and that becomes the failure
            // detail.
            if (!latch.await(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Timed out waiting for a GPS fix");
            }
            Location location = received.get();
            // Rejects a null location and NaN or infinite latitude or longitude.
            if (location == null || !Double.isFinite(location.getLatitude()) ||
                    !Double.isFinite(location.getLongitude())) {
                throw new IllegalStateException("GPS callback did not contain finite coordinates");
            }
            return "provider=" + location.getProvider() +
                    " lat=" + location.getLatitude() +
                    " lon=" + location.getLongitude() +
                    " accuracy=" + location.getAccuracy();
        } finally {
            // Removing the listener before quitting the looper stops late callbacks from being
            // posted to a thread that is shutting down; join waits at most 2 seconds.
            manager.removeUpdates(listener);
            thread.quitSafely();
            thread.join(2000);
        }
    }

    /**
     * Passes only if every continuous or on-change sensor that accepts a listener delivers at
     * least one event within 8 seconds.
     */
    private String probeSensors() throws Exception {
        SensorManager manager = getSystemService(SensorManager.class);
        if (manager == null) throw new IllegalStateException("SensorManager is unavailable");
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
        // An empty list fails at once, before any thread is started.
        if (sensors.isEmpty()) throw new IllegalStateException("Guest exposes no sensors");
        HandlerThread thread = new HandlerThread("andvm-probe-sensors");
        thread.start();
        Map<String, String> events = new ConcurrentHashMap<>();
        List<Sensor> registered = new ArrayList<>();
        // Events arrive on the sensor HandlerThread while the worker polls, so the map is
        // concurrent; one listener serves all sensors and tells them apart by sensorKey.
        SensorEventListener listener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                String key = sensorKey(event.sensor);
                StringBuilder values = new StringBuilder();
                // Only the first six values are kept, for example three for an accelerometer and
                // six when a sensor reports more.
                for (int index = 0; index < Math.min(event.values.length, 6); index++) {
                    if (index > 0) values.append(',');
                    values.append(event.values[index]);
                }
                // putIfAbsent keeps the first event per key, so the map size counts sensors heard
                // from rather than events received.
                events.putIfAbsent(key, values.toString());
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        try {
            Handler handler = new Handler(thread.getLooper());
            for (Sensor sensor : sensors) {
                // One-shot and special-trigger sensors fire only on a trigger and are skipped so
                // that they cannot hold the probe until the deadline.
                if (sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT
                        || sensor.getReportingMode() == Sensor.REPORTING_MODE_SPECIAL_TRIGGER) continue;
                if (manager.registerListener(listener, sensor,
                        SensorManager.SENSOR_DELAY_GAME, handler)) {
                    // Only sensors whose registration returned true are expected to report, so a
                    // refused registration does not by itself fail the probe.
                    registered.add(sensor);
                }
            }
            if (registered.isEmpty()) throw new IllegalStateException("No Guest sensor accepted a listener");
            // nanoTime is monotonic, so a wall clock change during the wait cannot stretch or cut
            // the 8 second window.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
            // Polls every 100 ms and stops early once every registered sensor has an entry.
            while (events.size() < registered.size() && System.nanoTime() < deadline) {
                Thread.sleep(100);
            }
            List<String> missing = new ArrayList<>();
            // Builds the list of silent sensors so that the failure names which ones never
            // reported and which did.
            for (Sensor sensor : registered) {
                if (!events.containsKey(sensorKey(sensor))) missing.add(sensorKey(sensor));
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing events from " + missing +
                        "; received=" + events.keySet());
            }
            // The map is copied into a LinkedHashMap before being printed in the detail.
            return "registered=" + registered.size() + " events=" + new LinkedHashMap<>(events);
        } finally {
            // A single unregister call detaches the shared listener from every sensor it was
            // registered on.
            manager.unregisterListener(listener);
            thread.quitSafely();
            thread.join(2000);
        }
    }

    /**
     * Checks that a vibrator exists and accepts a one-shot effect; nothing on screen shows whether
     * the motor actually moved.
     */
    private String probeVibrator() throws Exception {
        Vibrator vibrator;
        // API 31 and later reach the vibrator through VibratorManager; older levels use the
        // VIBRATOR_SERVICE system service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = getSystemService(VibratorManager.class);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) {
            throw new IllegalStateException("Guest vibrator is unavailable");
        }
        // 350 ms at amplitude 180 on the 1 to 255 scale.
        vibrator.vibrate(VibrationEffect.createOneShot(350, 180),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build());
        // The 500 ms sleep outlasts the 350 ms pulse, so the vibration ends before the speaker and
        // microphone probes start.
        Thread.sleep(500);
        return "oneShotMs=350 amplitude=180";
    }

    /**
     * Plays a short beep on the music stream; a pass means only that playback was accepted and ran
     * its full length.
     */
    private String probeSpeaker() throws Exception {
        // 80 is the volume on ToneGenerator's 0 to 100 scale.
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        try {
            if (!tone.startTone(ToneGenerator.TONE_PROP_BEEP, 1200)) {
                throw new IllegalStateException("ToneGenerator rejected speaker playback");
            }
            // The 1400 ms sleep covers the 1200 ms tone plus a margin before stopTone, so the beep
            // is not cut short.
            Thread.sleep(1400);
            tone.stopTone();
        } finally {
            // release runs even when startTone fails, so the native tone resources are never
            // leaked.
            tone.release();
        }
        return "toneMs=1200 stream=MUSIC";
    }

    /**
     * Records about 1.5 seconds of 16 kHz mono 16-bit PCM and reports the sample count and the
     * peak absolute amplitude.
     */
    private String probeMicrophone() throws Exception {
        requirePermission(Manifest.permission.RECORD_AUDIO);
        int sampleRate = 16000;
        // A zero or negative minimum means the device rejected this rate, channel and encoding
        // combination, so no recorder is built.
        int minimum = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            throw new IllegalStateException("Invalid AudioRecord minimum=" + minimum);
        }
        // The buffer is twice the minimum but never below 8192 bytes; with a minimum of 1280
        // bytes, max(2560, 8192) gives 8192.
        AudioRecord record = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 8192))
                .build();
        // A recorder that failed to initialize is released here, because the try/finally below
        // only covers one that did initialize.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord failed to initialize");
        }
        long samples = 0;
        int peak = 0;
        // 2048 shorts make 2048 mono samples per read, which is 128 ms at 16 kHz.
        short[] buffer = new short[2048];
        try {
            record.startRecording();
            // Twelve blocking reads of up to 2048 samples give at most 24576 samples, about 1.54
            // seconds of audio.
            for (int iteration = 0; iteration < 12; iteration++) {
                // READ_BLOCKING waits until the buffer is full, so each read normally returns
                // 2048; a negative count is an AudioRecord error code.
                int count = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                if (count < 0) throw new IllegalStateException("AudioRecord read=" + count);
                samples += count;
                for (int index = 0; index < count; index++) {
                    // buffer[index] widens to int before Math.abs, so -32768 gives 32768 and the
                    // peak stays between 0 and 32768.
                    peak = Math.max(peak, Math.abs(buffer[index]));
                }
            }
            if (samples == 0) throw new IllegalStateException("Microphone returned no PCM samples");
            return "samples=" + samples + " peak=" + peak + " sampleRate=" + sampleRate;
        } finally {
            // stop is called only while recording, so a failure inside startRecording does not
            // lead to stopping a recorder that never started.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
            record.release();
        }
    }

    /**
     * Chooses a camera id, then passes control to the reconfigure, video or torch variant when
     * their intent flags are set; otherwise it runs a single still or preview capture through an
     * ImageReader.
     */
    private String probeCamera() throws Exception {
        requirePermission(Manifest.permission.CAMERA);
        CameraManager manager = getSystemService(CameraManager.class);
        if (manager == null || manager.getCameraIdList().length == 0) {
            throw new IllegalStateException("Guest exposes no cameras");
        }
        // camera_id picks a specific camera; without it the first id in the manager's list is
        // used.
        String cameraId = getIntent().getStringExtra("camera_id");
        if (cameraId == null) cameraId = manager.getCameraIdList()[0];
        // A separate variable is made because cameraId is reassigned and so cannot be captured by
        // the callbacks and lambdas below.
        String selectedCameraId = cameraId;
        // The flags are checked in a fixed order, so camera_reconfigure wins over camera_video,
        // camera_high_speed and camera_torch when several are set.
        if (getIntent().getBooleanExtra("camera_reconfigure", false)) {
            return CameraReconfigureProbe.run(this, getIntent(), manager, selectedCameraId);
        }
        if (getIntent().getBooleanExtra("camera_video", false)
                || getIntent().getBooleanExtra("camera_high_speed", false)) {
            return CameraVideoProbe.run(this, getIntent(), manager, selectedCameraId);
        }
        // Turns the torch on and off and requires a callback for each change on the selected
        // camera.
        if (getIntent().getBooleanExtra("camera_torch", false)) {
            HandlerThread torchThread = new HandlerThread("andvm-probe-torch");
            torchThread.start();
            CountDownLatch torchOn = new CountDownLatch(1);
            CountDownLatch torchOff = new CountDownLatch(1);
            AtomicBoolean torchSeen = new AtomicBoolean();
            // Callbacks for other camera ids are ignored; an off report only counts once an on
            // report has been seen, so the off state announced at registration cannot satisfy
            // torchOff.
            CameraManager.TorchCallback callback = new CameraManager.TorchCallback() {
                public void onTorchModeChanged(String changedId, boolean enabled) {
                    if (!changedId.equals(selectedCameraId)) return;
                    if (enabled) { torchSeen.set(true); torchOn.countDown(); }
                    else if (torchSeen.get()) torchOff.countDown();
                }
            };
            Handler torchHandler = new Handler(torchThread.getLooper());
            manager.registerTorchCallback(callback, torchHandler);
            try {
                // Each change waits up to 3 seconds for its own callback before the next step.
                manager.setTorchMode(cameraId, true);
                if (!torchOn.await(3, TimeUnit.SECONDS))
                    throw new IllegalStateException("No torch ON callback");
                manager.setTorchMode(cameraId, false);
                if (!torchOff.await(3, TimeUnit.SECONDS))
                    throw new IllegalStateException("No torch OFF callback");
                return "cameraId=" + cameraId + " torch=on,off confirmed";
            } finally {
                // The torch is switched off again on every exit path, including timeouts, and the
                // callback and thread are released even if that call throws.
                try { manager.setTorchMode(cameraId, false); }
                finally { manager.unregisterTorchCallback(callback); torchThread.quitSafely(); }
            }
        }

        // Only YUV_420_888, JPEG and RAW_SENSOR are accepted; YUV_420_888 is the default when
        // camera_format is absent.
        int imageFormat = getIntent().getIntExtra("camera_format", ImageFormat.YUV_420_888);
        if (imageFormat != ImageFormat.YUV_420_888 && imageFormat != ImageFormat.JPEG &&
                imageFormat != ImageFormat.RAW_SENSOR) {
            throw new IllegalArgumentException("Unsupported camera probe format");
        }
        StreamConfigurationMap configurations = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (configurations == null)
            throw new IllegalStateException("Camera has no stream map");
        android.util.Size[] sizes = configurations.getOutputSizes(imageFormat);
        if (sizes == null || sizes.length == 0)
            throw new IllegalStateException("Camera has no requested format output");
        // Picks the smallest size by area that is at least 320x240; with 176x144, 640x480 and
        // 1920x1080 on offer, 640x480 is chosen, and if nothing qualifies sizes[0] is used.
        android.util.Size size = Arrays.stream(sizes)
                .filter(candidate -> candidate.getWidth() >= 320 && candidate.getHeight() >= 240)
                .min(Comparator.comparingLong(candidate -> (long) candidate.getWidth() * candidate.getHeight()))
                .orElse(sizes[0]);
        // camera_max_size swaps the choice for the size with the largest area.
        if (getIntent().getBooleanExtra("camera_max_size", false)) {
            size = Arrays.stream(sizes)
                    .max(Comparator.comparingLong(candidate ->
                            (long) candidate.getWidth() * candidate.getHeight()))
                    .orElse(sizes[0]);
        }
        // Either dimension may be given alone; the other falls back to the size chosen above, for
        // example camera_width=1280 with a chosen 640x480 gives 1280x480.
        if (getIntent().hasExtra("camera_width") || getIntent().hasExtra("camera_height")) {
            int requestedWidth = getIntent().getIntExtra("camera_width", size.getWidth());
            int requestedHeight = getIntent().getIntExtra("camera_height", size.getHeight());
            size = new android.util.Size(requestedWidth, requestedHeight);
            // The requested size must match an advertised output size exactly, or the probe fails
            // before the camera is opened.
            if (!Arrays.asList(sizes).contains(size)) {
                throw new IllegalArgumentException("Unsupported still size=" + size);
            }
        }
        final android.util.Size captureSize = size;
        CameraProbeControls.orientation(getIntent());
        // Every camera callback and the image listener run on this one thread, so they never run
        // at the same time as one another.
        HandlerThread thread = new HandlerThread("andvm-probe-camera");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // frameLatch is released by the first frame or by any failure path, so the worker wakes on
        // whichever comes first.
        CountDownLatch frameLatch = new CountDownLatch(1);
        CountDownLatch cameraClosed = new CountDownLatch(1);
        AtomicReference<CameraDevice> camera = new AtomicReference<>();
        AtomicReference<CameraCaptureSession> session = new AtomicReference<>();
        AtomicReference<String> frame = new AtomicReference<>();
        AtomicReference<byte[]> rawPixels = new AtomicReference<>();
        AtomicReference<String> jpegDetail = new AtomicReference<>("");
        AtomicReference<TotalCaptureResult> captureResult = new AtomicReference<>();
        CountDownLatch resultLatch = new CountDownLatch(1);
        // compareAndSet from null keeps only the first failure, so later callbacks triggered by
        // closing cannot overwrite the root cause.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Up to two images can be held at once; acquireLatestImage below drops older ones so the
        // queue does not fill during a repeating request.
        ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                imageFormat, 2);
        reader.setOnImageAvailableListener(imageReader -> {
            // try-with-resources closes each image, which returns its buffer to the reader even
            // when a check below throws.
            try (Image image = imageReader.acquireLatestImage()) {
                if (image == null) return;
                if (imageFormat == ImageFormat.RAW_SENSOR &&
                        getIntent().getBooleanExtra("camera_raw_dng", false)) {
                    Image.Plane plane = image.getPlanes()[0];
                    // RAW16 stores one 16-bit value per pixel, so any pixel stride other than 2
                    // breaks the row copy below.
                    if (plane.getPixelStride() != 2) {
                        throw new IllegalStateException("Unexpected RAW16 pixel stride");
                    }
                    // Copy RAW16 rows without any row padding.
                    byte[] raw = new byte[image.getWidth() * image.getHeight() * 2];
                    // duplicate gives the copy its own position, so moving it does not disturb the
                    // plane buffer that the checksum reads later.
                    ByteBuffer source = plane.getBuffer().duplicate();
                    // Rows can be padded, so each source row starts at row * rowStride; for a
                    // width of 4000 and a rowStride of 8064, row 1 is read from 8064 into offset
                    // 8000 of the packed array.
                    for (int row = 0; row < image.getHeight(); row++) {
                        ((Buffer) source).position(row * plane.getRowStride());
                        source.get(raw, row * image.getWidth() * 2, image.getWidth() * 2);
                    }
                    rawPixels.set(raw);
                }
                // Rejects an image whose format differs from the one the reader was created with.
                if (image.getFormat() != imageFormat) {
                    throw new IllegalStateException("Wrong image format");
                }
                // The JPEG plane holds the whole encoded file, so all of its remaining bytes are
                // saved and then given to CameraJpegProbe.inspect along with the expected size.
                if (imageFormat == ImageFormat.JPEG) {
                    ByteBuffer source = image.getPlanes()[0].getBuffer().duplicate();
                    byte[] jpeg = new byte[source.remaining()];
                    source.get(jpeg);
                    // camera-native.jpg is overwritten on each JPEG run; the inspection result is
                    // kept as a string for the detail.
                    File nativeJpeg = new File(getFilesDir(), "camera-native.jpg");
                    try (FileOutputStream output = new FileOutputStream(nativeJpeg)) {
                        output.write(jpeg);
                    }
                    jpegDetail.set(CameraJpegProbe.inspect(nativeJpeg, captureSize,
                            getIntent(), getFilesDir()).toString());
                }
                // With a repeating YUV request, the frame check means only the first frame is
                // converted and saved as camera-frame.jpg.
                if (imageFormat == ImageFormat.YUV_420_888
                        && getIntent().getBooleanExtra("capture_camera_frame", false)
                        && frame.get() == null) {
                    // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes; for
                    // 640x480 that is 460800 bytes in all.
                    int w = image.getWidth(), h = image.getHeight();
                    // Repack the YUV_420_888 planes as NV21: full Y plane, then interleaved V/U.
                    byte[] nv21 = new byte[w * h * 3 / 2];
                    // Plane 0 is Y, plane 1 is U and plane 2 is V, and each is read through its
                    // own row and pixel stride.
                    for (int p = 0; p < 3; p++) {
                        Image.Plane plane = image.getPlanes()[p];
                        ByteBuffer buffer = plane.getBuffer().duplicate();
                        // Chroma planes are sampled at half width and half height, so each chroma
                        // row writes pw pairs, which is exactly w bytes.
                        int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2;
                        for (int row = 0; row < ph; row++) {
                            for (int col = 0; col < pw; col++) {
                                // For w=4 and h=2, chroma pixel (0,1) puts V at 8+0+2=10 and U at
                                // 11, giving the V-then-U order that NV21 expects.
                                int dst = p == 0 ? row * w + col : w * h + row * w + col * 2 + (p == 1 ? 1 : 0);
                                // An absolute get from the buffer's own position leaves that
                                // position unchanged, so the reads do not depend on each other.
                                nv21[dst] = buffer.get(buffer.position() + row * plane.getRowStride() + col * plane.getPixelStride());
                            }
                        }
                    }
                    // compressToJpeg returns false when encoding fails, and that is turned into a
                    // failure instead of leaving a partial file unreported.
                    try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), "camera-frame.jpg"))) {
                        if (!new YuvImage(nv21, ImageFormat.NV21, w, h, null)
                                .compressToJpeg(new Rect(0, 0, w, h), 95, output)) {
                            throw new IllegalStateException("Camera diagnostic JPEG encoding failed");
                        }
                    }
                }
                // Plane 0 is read in every format, which covers the Y plane, the RAW plane and the
                // JPEG bytes alike.
                ByteBuffer y = image.getPlanes()[0].getBuffer();
                int bytes = y.remaining();
                long checksum = 0;
                int inspected = Math.min(bytes, 4096);
                // Adds up to the first 4096 bytes as unsigned values, so the checksum ranges from
                // 0 to 4096*255 = 1044480.
                for (int index = 0; index < inspected; index++) {
                    checksum += y.get(y.position() + index) & 0xff;
                }
                frame.set("cameraId=" + selectedCameraId + " format=" + imageFormat +
                        " size=" + captureSize.getWidth() + "x" +
                        captureSize.getHeight() + " yBytes=" + bytes +
                        " checksum=" + checksum);
                // The frame detail is set before the latch is released, so the worker always sees
                // it once await returns without a failure.
                frameLatch.countDown();
            } catch (Throwable throwable) {
                // Any error in the listener is recorded and wakes the worker rather than being
                // lost on the handler thread.
                failure.compareAndSet(null, throwable);
                frameLatch.countDown();
            }
        }, handler);
        try {
            // The camera opens asynchronously, and the session is configured inside onOpened, so
            // no capture can start before the device is ready.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    camera.set(opened);
                    try {
                        // The reader's surface is the only output, so every frame this session
                        // produces reaches the listener above.
                        List<Surface> surfaces = List.of(reader.getSurface());
                        opened.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession configured) {
                                session.set(configured);
                                try {
                                    // YUV uses the preview template for a repeating stream, while
                                    // JPEG and RAW use the still capture template for a single
                                    // shot.
                                    CaptureRequest.Builder request = opened.createCaptureRequest(
                                            imageFormat == ImageFormat.YUV_420_888
                                                    ? CameraDevice.TEMPLATE_PREVIEW
                                                    : CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    request.addTarget(reader.getSurface());
                                    CameraProbeControls.apply(request,
                                            manager.getCameraCharacteristics(selectedCameraId),
                                            getIntent());
                                    CameraCaptureSession.CaptureCallback resultCallback =
                                            new CameraCaptureSession.CaptureCallback() {
                                                @Override public void onCaptureCompleted(
                                                        CameraCaptureSession session,
                                                        CaptureRequest request,
                                                        TotalCaptureResult result) {
                                                    captureResult.set(result);
                                                    resultLatch.countDown();
                                                }
                                            };
                                    // A repeating YUV request keeps frames arriving until the
                                    // session is closed in finally; the first completed result
                                    // releases resultLatch.
                                    if (imageFormat == ImageFormat.YUV_420_888) {
                                        configured.setRepeatingRequest(request.build(),
                                                resultCallback, handler);
                                    } else {
                                        // JPEG and RAW send one capture, so exactly one image and
                                        // one capture result are expected.
                                        configured.capture(request.build(), resultCallback, handler);
                                    }
                                } catch (Throwable throwable) {
                                    // Failures during session setup wake the worker at once
                                    // instead of letting it run out the 15 second wait.
                                    failure.compareAndSet(null, throwable); frameLatch.countDown();
                                }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession configured) {
                                failure.compareAndSet(null, new IllegalStateException(
                                        "Camera session configuration failed"));
                                frameLatch.countDown();
                            }
                        }, handler);
                    } catch (Throwable throwable) {
                        failure.compareAndSet(null, throwable); frameLatch.countDown();
                    }
                }
                @Override public void onDisconnected(CameraDevice device) {
                    failure.compareAndSet(null, new IllegalStateException("Camera disconnected"));
                    frameLatch.countDown();
                }
                @Override public void onError(CameraDevice device, int error) {
                    failure.compareAndSet(null, new IllegalStateException("Camera error=" + error));
                    frameLatch.countDown();
                }
                @Override public void onClosed(CameraDevice device) { cameraClosed.countDown(); }
            }, handler);
            // The first check only proves that some callback arrived; the failure and frame checks
            // below decide whether that callback was a real frame.
            if (!frameLatch.await(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                throw new IllegalStateException("Timed out waiting for a camera frame");
            // The failure is rethrown with its described text, so the original exception class
            // shows up in the detail.
            if (failure.get() != null) throw new IllegalStateException(describe(failure.get()));
            if (frame.get() == null) throw new IllegalStateException("Camera produced no frame detail");
            // The image and the capture result arrive through separate callbacks, so the result
            // gets its own 15 second wait after the frame.
            if (!resultLatch.await(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IllegalStateException("No capture result");
            }
            // The completed result is given to CameraProbeControls.validate together with the
            // intent, and its output is added to the detail.
            String controlDetail = " controls=" + CameraProbeControls.validate(
                    captureResult.get(), getIntent());
            if (imageFormat == ImageFormat.RAW_SENSOR &&
                    getIntent().getBooleanExtra("camera_raw_dng", false)) {
                if (!resultLatch.await(CALLBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("No RAW capture result");
                }
                if (rawPixels.get() == null) throw new IllegalStateException("No RAW sensor pixels");
                // The DNG is built from the camera characteristics and the capture result, and
                // written with the row-packed pixels copied in the listener.
                try (DngCreator dng = new DngCreator(
                        manager.getCameraCharacteristics(cameraId), captureResult.get());
                     FileOutputStream output = new FileOutputStream(
                             new File(getFilesDir(), "camera-native.dng"))) {
                    // Offset 0 means the packed buffer is read from its start, at captureSize, the
                    // same size the reader was created with.
                    dng.writeByteBuffer(output, captureSize,
                            ByteBuffer.wrap(rawPixels.get()), 0);
                }
                return frame.get() + " dng=written" + controlDetail;
            }
            // The JPEG inspection text is added only when the JPEG path filled it; for YUV and RAW
            // it stays empty.
            return frame.get() + controlDetail +
                    (jpegDetail.get().isEmpty() ? "" : " jpeg=" + jpegDetail.get());
        } finally {
            // Closing the session first stops a repeating YUV request before the device itself is
            // closed.
            if (session.get() != null) session.get().close();
            // Waits up to 3 seconds for onClosed, which runs on the handler thread, so the device
            // is released before that thread is asked to quit.
            if (camera.get() != null) { camera.get().close(); cameraClosed.await(3, TimeUnit.SECONDS); }
            reader.close();
            thread.quitSafely();
            // The reader closes after the device and session, so no image is delivered to a closed
            // reader; join gives the thread at most 2 seconds.
            thread.join(2000);
        }
    }

    /**
     * Only checks the grant and never asks the user for it; the SecurityException is recorded by
     * runProbe as a failed entry.
     */
    private void requirePermission(String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Missing permission " + permission);
        }
    }

    /**
     * Builds the key from type and name, for example "1:Accelerometer", so both the listener and
     * the missing check use the same text for one sensor.
     */
    private static String sensorKey(Sensor sensor) {
        return sensor.getType() + ":" + sensor.getName();
    }

    /**
     * Produces text such as "IllegalStateException: Camera disconnected", and ends just after the
     * colon and space when the message is null.
     */
    private static String describe(Throwable failure) {
        String message = failure.getMessage();
        return failure.getClass().getSimpleName() + ": " + (message == null ? "" : message);
    }
}
