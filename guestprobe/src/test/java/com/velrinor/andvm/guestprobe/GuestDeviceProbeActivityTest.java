/*
 * Drives the device probe through DeviceProbeHost with command-line options and checks each
 * entry's outcome. The probe helper captures what the probe prints, then reads device-probe.json
 * from the application's files directory and flattens its results into a name-to-detail map. Tests
 * compare those details, the overall passed flag and the printed text.
 */
package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrinor.andvm.stubs.DeviceProbeHost;
import com.velrinor.andvm.stubs.GpsProvider;
import com.velrinor.andvm.stubs.SensorHub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device probe as {@code stubs/andvm device-probe} starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsProvider.class, SensorHub.class})
public class GuestDeviceProbeActivityTest {
    // Everything the last probe call printed to stdout.
    private String screen;

    /** Runs the probe; returns each entry's detail by name, with "!" before a failed one. */
    private JSONObject probe(String... args) throws Exception {
        // Stdout is swapped for a buffer; the finally block restores it even when run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            DeviceProbeHost.run(args);
        } finally {
            System.setOut(out);
        }
        screen = printed.toString("UTF-8");
        JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(
                RuntimeEnvironment.getApplication().getFilesDir(), "device-probe.json").toPath()),
                "UTF-8"));
        JSONArray results = report.getJSONArray("results");
        // The overall result sits under "passed" next to the per-entry names.
        JSONObject details = new JSONObject().put("passed", report.getBoolean("passed"));
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            // For example, a failed camera entry becomes "!IllegalStateException: Guest exposes no
            // cameras".
            details.put(result.getString("name"),
                    (result.getBoolean("passed") ? "" : "!") + result.getString("detail"));
        }
        return details;
    }

    @Test
    public void deviceWithoutCameraPassesEveryOtherEntryFromItsOptions() throws Exception {
        // Each --sensor is type id, "=", then comma-separated values; --gps is latitude,longitude.
        JSONObject details = probe("--ez", "camera_only", "false", "--gps", "52.52,13.405",
                "--sensor", "1=0.5,9.75,-0.25", "--sensor", "5=321.5", "--mic-amplitude", "9000",
                "--sensor", "18"); // an idle step detector, which the sensor entry does not wait for
        assertEquals("provider=gps lat=52.52 lon=13.405 accuracy=0.0", details.get("location"));
        // Only the two sensors given values count as registered with events; sensor 18 is left
        // out.
        assertEquals("registered=2 events={1:AndVM android.sensor.accelerometer=0.5,9.75,-0.25,"
                + " 5:AndVM android.sensor.light=321.5}", details.get("sensors"));
        assertEquals("oneShotMs=350 amplitude=180", details.get("vibrator"));
        assertEquals("toneMs=1200 stream=MUSIC", details.get("speaker"));
        assertEquals("samples=24576 peak=9000 sampleRate=16000", details.get("microphone"));
        assertEquals("!IllegalStateException: Guest exposes no cameras", details.get("camera"));
        assertFalse(details.getBoolean("passed"));
        // The printed text starts with the verdict line, then the report JSON with schema 1.
        assertTrue(screen, screen.startsWith("FAIL\n{\"schema\":1,"));
    }

    @Test
    public void missingPermissionAndNoSensorsFailOnlyTheirEntries() throws Exception {
        // Denying fine location fails only location, and giving no --sensor fails only sensors.
        JSONObject details = probe("--gps", "1,2", "--deny", "ACCESS_FINE_LOCATION",
                "--mic-amplitude", "100");
        assertEquals("!SecurityException: Missing permission "
                + "android.permission.ACCESS_FINE_LOCATION", details.get("location"));
        assertEquals("!IllegalStateException: Guest exposes no sensors", details.get("sensors"));
        // The microphone peak follows the --mic-amplitude option.
        assertEquals("samples=24576 peak=100 sampleRate=16000", details.get("microphone"));
        assertEquals("oneShotMs=350 amplitude=180", details.get("vibrator"));
    }
}
