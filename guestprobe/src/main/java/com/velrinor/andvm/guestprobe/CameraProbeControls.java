/*
 * Translates optional Intent extras into camera2 capture-request settings, checks each one against
 * the camera's reported characteristics, and afterwards compares the capture result with the same
 * extras. apply throws IllegalArgumentException for an unsupported value before setting that extra
 * on the builder. validate records the result fields as JSON evidence and throws
 * IllegalStateException when a requested value falls outside its tolerance. pixelStatistics
 * samples a bitmap on a grid to produce luma summaries and a hash for the JPEG probe. An absent
 * extra changes neither the request nor the validation.
 */
package com.velrinor.andvm.guestprobe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;

import org.json.JSONObject;

final class CameraProbeControls {
    private CameraProbeControls() {}

    /**
     * An absent extra yields the default 0, which passes the check.
     */
    static int orientation(Intent arguments) {
        int value = arguments.getIntExtra("camera_orientation", 0);
        if (value != 0 && value != 90 && value != 180 && value != 270) {
            throw new IllegalArgumentException("camera_orientation must be 0, 90, 180, or 270");
        }
        return value;
    }

    /**
     * Blocks run in order and only when their extra is present, so settings from earlier extras
     * stay on the builder if a later extra throws.
     */
    static void apply(CaptureRequest.Builder request, CameraCharacteristics characteristics,
                      Intent arguments) {
        if (arguments.hasExtra("camera_orientation")) {
            request.set(CaptureRequest.JPEG_ORIENTATION, orientation(arguments));
        }
        if (arguments.hasExtra("camera_zoom_ratio")) {
            float ratio = arguments.getFloatExtra("camera_zoom_ratio", 1f);
            // CONTROL_ZOOM_RATIO needs API level 30 (R), so any requested ratio is rejected on
            // older releases. Range.contains is inclusive at both ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) == null
                    || !characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                    .contains(ratio)) {
                throw new IllegalArgumentException("Unsupported camera_zoom_ratio=" + ratio);
            }
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
        }
        if (arguments.hasExtra("camera_focus_distance")) {
            float distance = arguments.getFloatExtra("camera_focus_distance", 0f);
            Float minimumFocus =
                    characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // camera2 expresses focus in diopters, so 0 means infinity and the minimum focus
            // distance is the upper bound. A camera reporting 0 accepts only 0, and a null value
            // rejects every request.
            if (minimumFocus == null || !Float.isFinite(distance) || distance < 0f
                    || distance > minimumFocus) {
                throw new IllegalArgumentException("Unsupported camera_focus_distance=" + distance);
            }
            // Autofocus is switched off so the lens holds the manual distance.
            request.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            request.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
        }
        if (arguments.hasExtra("camera_exposure_compensation")) {
            int compensation = arguments.getIntExtra("camera_exposure_compensation", 0);
            if (characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) == null
                    || !characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    .contains(compensation)) {
                throw new IllegalArgumentException(
                        "Unsupported camera_exposure_compensation=" + compensation);
            }
            request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
        }
        if (arguments.hasExtra("camera_exposure_time_ns")
                || arguments.hasExtra("camera_sensitivity")) {
            // Auto-exposure is switched off below, which puts both exposure time and sensitivity
            // under manual control, so one extra without the other is rejected.
            if (!arguments.hasExtra("camera_exposure_time_ns")
                    || !arguments.hasExtra("camera_sensitivity")) {
                throw new IllegalArgumentException("Manual exposure needs camera_exposure_time_ns "
                        + "and camera_sensitivity together");
            }
            long exposure = arguments.getLongExtra("camera_exposure_time_ns", 0);
            int sensitivity = arguments.getIntExtra("camera_sensitivity", 0);
            if (characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) == null
                    || !characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
                    .contains(exposure)
                    || characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                    == null
                    || !characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                    .contains(sensitivity)) {
                throw new IllegalArgumentException("Unsupported manual exposure/sensitivity");
            }
            request.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
            request.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
        }
        if (arguments.hasExtra("camera_flash_mode")) {
            int flashMode = arguments.getIntExtra("camera_flash_mode",
                    CaptureRequest.FLASH_MODE_OFF);
            // Accepts the modes from FLASH_MODE_OFF through FLASH_MODE_TORCH. Any mode other than
            // off also needs FLASH_INFO_AVAILABLE to be true, so a null characteristic counts as
            // no flash.
            if (flashMode < CaptureRequest.FLASH_MODE_OFF
                    || flashMode > CaptureRequest.FLASH_MODE_TORCH
                    || (flashMode != CaptureRequest.FLASH_MODE_OFF
                    && !Boolean.TRUE.equals(
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)))) {
                throw new IllegalArgumentException("Unsupported camera_flash_mode=" + flashMode);
            }
            request.set(CaptureRequest.FLASH_MODE, flashMode);
        }
    }

    /**
     * Every reported field goes into the evidence, even when it is null. Zoom is read only on API
     * level 30 (R) and above, so on older releases a zoom extra is not checked.
     */
    static JSONObject validate(CaptureResult result, Intent arguments) throws Exception {
        if (result == null) throw new IllegalStateException("No camera capture result for controls");
        JSONObject evidence = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Float zoom = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
            evidence.put("zoomRatio", zoom);
            if (arguments.hasExtra("camera_zoom_ratio")) {
                // The tolerance is an absolute 0.05, so a requested 2.0 accepts 1.95 through 2.05.
                requireClose("zoom", zoom,
                        arguments.getFloatExtra("camera_zoom_ratio", 1f), 0.05d);
            }
        }
        Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        Integer exposureCompensation =
                result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer flashMode = result.get(CaptureResult.FLASH_MODE);
        evidence.put("focusDistance", focusDistance);
        evidence.put("exposureCompensation", exposureCompensation);
        evidence.put("exposureTimeNs", exposure);
        evidence.put("sensitivity", sensitivity);
        evidence.put("flashMode", flashMode);
        evidence.put("flashState", result.get(CaptureResult.FLASH_STATE));
        evidence.put("afState", result.get(CaptureResult.CONTROL_AF_STATE));
        evidence.put("aeState", result.get(CaptureResult.CONTROL_AE_STATE));
        // The focus tolerance is an absolute 0.1 diopters.
        if (arguments.hasExtra("camera_focus_distance")) {
            requireClose("focus", focusDistance,
                    arguments.getFloatExtra("camera_focus_distance", 0f), 0.1d);
        }
        if (arguments.hasExtra("camera_exposure_compensation")) {
            // A zero tolerance demands an exact match for these integer values.
            requireClose("exposure compensation", exposureCompensation,
                    arguments.getIntExtra("camera_exposure_compensation", 0), 0d);
        }
        if (arguments.hasExtra("camera_exposure_time_ns")) {
            long expected = arguments.getLongExtra("camera_exposure_time_ns", 0L);
            // The tolerance is 10 percent of the request, so 10,000,000 ns accepts 9,000,000
            // through 11,000,000.
            requireClose("exposure", exposure, expected, expected * 0.10d);
        }
        if (arguments.hasExtra("camera_sensitivity")) {
            int expected = arguments.getIntExtra("camera_sensitivity", 0);
            // A floor of 1 keeps small values checkable: a request of 5 gives 0.5, raised to 1, so
            // 4 through 6 pass.
            requireClose("sensitivity", sensitivity, expected, Math.max(1d, expected * 0.10d));
        }
        if (arguments.hasExtra("camera_flash_mode")) {
            requireClose("flash", flashMode, arguments.getIntExtra(
                    "camera_flash_mode", CaptureRequest.FLASH_MODE_OFF), 0d);
        }
        return evidence;
    }

    /**
     * A null actual means the key was missing from the result and always fails. The comparison is
     * strict, so a difference exactly equal to the tolerance passes.
     */
    private static void requireClose(String name, Number actual, double expected, double tolerance) {
        if (actual == null || Math.abs(actual.doubleValue() - expected) > tolerance) {
            throw new IllegalStateException("Capture result " + name + "=" + actual
                    + ", expected=" + expected + " tolerance=" + tolerance);
        }
    }

    static JSONObject pixelStatistics(Bitmap bitmap) throws Exception {
        long luminance = 0, count = 0;
        int min = 255, max = 0;
        // The hash folds in each sampled ARGB value by XOR and then a multiply, so it depends on
        // both the sampled colours and their scan order.
        long hash = 0xcbf29ce484222325L;
        // The steps give about 128 samples per axis: a width of 640 gives step 5 and 128 columns,
        // 700 gives step 5 and 140 columns, and 100 gives step 1 and every column.
        int xStep = Math.max(1, bitmap.getWidth() / 128);
        int yStep = Math.max(1, bitmap.getHeight() / 128);
        for (int y = 0; y < bitmap.getHeight(); y += yStep) {
            for (int x = 0; x < bitmap.getWidth(); x += xStep) {
                int color = bitmap.getPixel(x, y);
                // The integer weights 77, 150 and 29 sum to 256 and approximate BT.601 luma, so
                // the shift by 8 keeps the result within 0-255; white gives 255*256>>>8 = 255.
                int value = (((color >>> 16) & 255) * 77 + ((color >>> 8) & 255) * 150
                        + (color & 255) * 29) >>> 8;
                min = Math.min(min, value);
                max = Math.max(max, value);
                luminance += value;
                count++;
                hash = (hash ^ color) * 0x100000001b3L;
            }
        }
        // The hash is written as unsigned hex so values with the top bit set do not appear
        // negative.
        return new JSONObject()
                .put("meanLuma", (double) luminance / count)
                .put("maxLuma", max)
                .put("lumaRange", max - min)
                .put("pixelHash", Long.toUnsignedString(hash, 16));
    }
}
