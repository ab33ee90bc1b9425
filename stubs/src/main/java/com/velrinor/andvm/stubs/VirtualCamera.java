package com.velrinor.andvm.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's camera: {@link #install(int)} adds cameras "0", "1", ... to
 * Robolectric's camera manager, each with the characteristics a back (even id) or front (odd id)
 * camera reports: a stream map with YUV_420_888, JPEG, RAW_SENSOR and PRIVATE sizes (176x144,
 * 640x480, 1280x720, 1920x1080), high-speed video sizes and fps ranges, the control ranges, a
 * flash unit, a sensor orientation and the AE fps ranges. The sessions ({@link
 * VirtualCameraSession}) render a lit scene for each frame into every target Surface.
 *
 * <p>The hook for other stand-ins that own a Surface (a recorder's input surface, ...): {@link
 * #attach(Surface, FrameSink)} registers a consumer; each frame of a request that targets that
 * Surface calls {@link FrameSink#onFrame} on the camera's thread, and the frame renders the scene
 * in the size and layout the consumer asks for. {@link #detach(Surface)} removes it. A target
 * with no consumer loses its buffer (onCaptureBufferLost). ImageReader surfaces attach themselves
 * ({@link VirtualImageReader}).
 */
public final class VirtualCamera {
    /** The consumer behind one output Surface. */
    public interface FrameSink {
        void onFrame(Frame frame);
    }

    static final Size[] SIZES = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480),
            new Size(176, 144)};
    private static final Map<Surface, FrameSink> SINKS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private VirtualCamera() {}

    public static void attach(Surface surface, FrameSink sink) {
        SINKS.put(surface, sink);
    }

    public static void detach(Surface surface) {
        SINKS.remove(surface);
    }

    static FrameSink sink(Surface surface) {
        return SINKS.get(surface);
    }

    /** Adds {@code count} cameras, ids "0" to count-1. */
    public static void install(int count) {
        CameraManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(CameraManager.class);
        ShadowCameraManager shadow = shadowOf(manager);
        for (int id = 0; id < count; id++) {
            try {
                if (!java.util.Arrays.asList(manager.getCameraIdList()).contains(String.valueOf(id))) {
                    shadow.addCamera(String.valueOf(id), characteristics(id));
                }
            } catch (android.hardware.camera2.CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static CameraCharacteristics characteristics(String id) {
        try {
            return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)
                    .getCameraCharacteristics(id);
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static CameraCharacteristics characteristics(int id) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(characteristics);
        // Internal formats: 0x20 RAW16, 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888.
        List<StreamConfiguration> outputs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format = 0x20; format <= 0x23; format++) {
            for (Size size : SIZES) {
                outputs.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(), false));
                durations.add(new StreamConfigurationDuration(format, size.getWidth(),
                        size.getHeight(), 33_333_333L));
            }
        }
        HighSpeedVideoConfiguration[] highSpeed = {
                new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8),
                new HighSpeedVideoConfiguration(1920, 1080, 120, 120, 4),
        };
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                outputs.toArray(none), durations.toArray(noDurations), noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                highSpeed, null, false));
        c.set(CameraCharacteristics.LENS_FACING, id % 2 == 0
                ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, id % 2 == 0 ? 90 : 270);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO});
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(1920, 1080));
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
                new Range<>(100_000L, 200_000_000L));
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(30, 30),
                new Range<>(60, 60)};
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        c.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        c.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        c.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN,
                new BlackLevelPattern(new int[] {64, 64, 64, 64}));
        return characteristics;
    }

    /** One exposure of the scene: what the sensor saw for one request. */
    public static final class Frame {
        public final String cameraId;
        public final CaptureRequest request;
        public final long timestampNs;
        public final long frameNumber;
        private final float gain;
        private final float zoom;

        Frame(String cameraId, CaptureRequest request, long timestampNs, long frameNumber,
                float gain, float zoom) {
            this.cameraId = cameraId;
            this.request = request;
            this.timestampNs = timestampNs;
            this.frameNumber = frameNumber;
            this.gain = gain;
            this.zoom = zoom;
        }

        /**
         * The lit scene as ARGB pixels: a warm gradient wall, a bright window, colour bars along
         * the bottom and a dark box that moves with the frame number; zoom crops the centre and
         * the exposure (time, sensitivity, compensation) scales the brightness.
         */
        public int[] argb(int width, int height) {
            int[] pixels = new int[width * height];
            float box = (frameNumber % 60) / 60f;
            for (int y = 0; y < height; y++) {
                float v = 0.5f + ((y + 0.5f) / height - 0.5f) / zoom;
                for (int x = 0; x < width; x++) {
                    float u = 0.5f + ((x + 0.5f) / width - 0.5f) / zoom;
                    int r = (int) (70 + 150 * u), g = (int) (90 + 110 * v), b = (int) (150 - 90 * v);
                    if (u > 0.6f && u < 0.9f && v > 0.1f && v < 0.45f) r = g = b = 250;
                    if (v > 0.8f) {
                        int bar = (int) (u * 6);
                        r = (bar & 1) != 0 ? 230 : 40;
                        g = (bar & 2) != 0 ? 220 : 50;
                        b = (bar & 4) != 0 ? 210 : 60;
                    }
                    if (Math.abs(u - box) < 0.06f && v > 0.5f && v < 0.7f) r = g = b = 20;
                    pixels[y * width + x] = 0xff000000 | light(r) << 16 | light(g) << 8 | light(b);
                }
            }
            return pixels;
        }

        private int light(int channel) {
            return Math.min(255, Math.round(channel * gain));
        }

        /**
         * YUV 4:2:0 with the layout most devices give: a Y plane and one interleaved chroma
         * buffer, all rows {@code rowStride} bytes long. Returns {y, uv}; U is uv[0, 2, ...] and
         * V is uv[1, 3, ...].
         */
        public byte[][] yuv420(int width, int height, int rowStride) {
            int[] rgb = argb(width, height);
            byte[] y = new byte[rowStride * height];
            byte[] uv = new byte[rowStride * ((height + 1) / 2)];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    y[row * rowStride + col] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int at = (row / 2) * rowStride + col;
                        uv[at] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        uv[at + 1] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            return new byte[][] {y, uv};
        }

        /** RAW16 RGGB Bayer samples, little-endian, black level 64, white level 1023. */
        public byte[] raw16(int width, int height, int rowStride) {
            int[] rgb = argb(width, height);
            byte[] raw = new byte[rowStride * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int shift = (row & 1) == 0 ? ((col & 1) == 0 ? 16 : 8) : ((col & 1) == 0 ? 8 : 0);
                    int value = 64 + ((rgb[row * width + col] >> shift) & 255) * 959 / 255;
                    raw[row * rowStride + col * 2] = (byte) value;
                    raw[row * rowStride + col * 2 + 1] = (byte) (value >> 8);
                }
            }
            return raw;
        }

        /**
         * A JPEG file as the camera's encoder writes it: the scene unrotated, with an EXIF
         * orientation that follows the request's JPEG_ORIENTATION and its JPEG_QUALITY.
         */
        public byte[] jpeg(int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(argb(width, height), width, height,
                    Bitmap.Config.ARGB_8888);
            Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality == null ? 95 : quality,
                    encoded)) {
                throw new IllegalStateException("JPEG encoding failed");
            }
            bitmap.recycle();
            Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
            int exif = orientation == null ? 1 : switch (orientation) {
                case 90 -> 6;
                case 180 -> 3;
                case 270 -> 8;
                default -> 1;
            };
            // An APP1 segment, "Exif\0\0" and a TIFF with the Orientation tag, right after SOI.
            byte[] tiff = new DngWriter.Tiff().add(0x0112, 3, exif).write(new byte[0]);
            byte[] body = encoded.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int length = 2 + 6 + tiff.length;
            out.write(body, 0, 2);
            out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xe1, (byte) (length >> 8),
                    (byte) length, 'E', 'x', 'i', 'f', 0, 0});
            out.writeBytes(tiff);
            out.write(body, 2, body.length - 2);
            return out.toByteArray();
        }
    }
}
