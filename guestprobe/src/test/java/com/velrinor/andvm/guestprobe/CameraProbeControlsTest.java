package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.util.Range;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/** The controls: checked against the camera's ranges, then against the result's values. */
@RunWith(RobolectricTestRunner.class)
public class CameraProbeControlsTest {
    private static CameraCharacteristics characteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        return characteristics;
    }

    private static String applyFails(Intent extras) {
        CaptureRequest.Builder request = new CaptureRequest.Builder(new CameraMetadataNative(),
                false, -1, "0", null);
        return assertThrows(IllegalArgumentException.class,
                () -> CameraProbeControls.apply(request, characteristics(), extras)).getMessage();
    }

    @Test
    public void requestsOutsideTheCameraRangesFail() {
        assertEquals("Unsupported camera_zoom_ratio=99.0",
                applyFails(new Intent().putExtra("camera_zoom_ratio", 99f)));
        assertEquals("Manual exposure needs camera_exposure_time_ns and camera_sensitivity together",
                applyFails(new Intent().putExtra("camera_exposure_time_ns", 10_000_000L)));
        assertEquals("Unsupported manual exposure/sensitivity", applyFails(new Intent()
                .putExtra("camera_exposure_time_ns", 10_000_000L).putExtra("camera_sensitivity", 50)));
        assertEquals("camera_orientation must be 0, 90, 180, or 270",
                applyFails(new Intent().putExtra("camera_orientation", 45)));
    }

    @Test
    public void resultValuesAreComparedWithinTheirTolerances() throws Exception {
        Intent extras = new Intent().putExtra("camera_zoom_ratio", 2f)
                .putExtra("camera_exposure_time_ns", 10_000_000L).putExtra("camera_sensitivity", 5);
        JSONObject evidence = CameraProbeControls.validate(TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_ZOOM_RATIO, 2.04f)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_900_000L)
                .set(CaptureResult.SENSOR_SENSITIVITY, 6).build(), extras);
        assertEquals(10_900_000L, evidence.getLong("exposureTimeNs"));
        assertEquals("Capture result exposure=11100000, expected=1.0E7 tolerance=1000000.0",
                assertThrows(IllegalStateException.class, () -> CameraProbeControls.validate(
                        TotalCaptureResultBuilder.newBuilder()
                                .set(CaptureResult.CONTROL_ZOOM_RATIO, 2f)
                                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 11_100_000L)
                                .set(CaptureResult.SENSOR_SENSITIVITY, 5).build(), extras)).getMessage());
        assertEquals("Capture result sensitivity=7, expected=5.0 tolerance=1.0",
                assertThrows(IllegalStateException.class, () -> CameraProbeControls.validate(
                        TotalCaptureResultBuilder.newBuilder()
                                .set(CaptureResult.CONTROL_ZOOM_RATIO, 2f)
                                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L)
                                .set(CaptureResult.SENSOR_SENSITIVITY, 7).build(), extras)).getMessage());
        assertEquals("Capture result zoom=null, expected=2.0 tolerance=0.05",
                assertThrows(IllegalStateException.class, () -> CameraProbeControls.validate(
                        TotalCaptureResultBuilder.newBuilder().build(), extras)).getMessage());
    }
}
