package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrinor.andvm.stubs.DeviceProbeHost;
import com.velrinor.andvm.stubs.DngWriter;
import com.velrinor.andvm.stubs.VirtualCameraDevice;
import com.velrinor.andvm.stubs.VirtualCameraSession;
import com.velrinor.andvm.stubs.VirtualImageReader;
import com.velrinor.andvm.stubs.YuvJpegEncoder;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The camera entry as {@code stubs/andvm device-probe --ez camera_only true --cameras 1} runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VirtualCameraDevice.class, VirtualCameraSession.class,
        VirtualImageReader.class, VirtualImageReader.Image.class, DngWriter.class,
        YuvJpegEncoder.class})
public class CameraProbeTest {
    /** Runs the camera entry with these extras; returns it, "!" before a failed detail. */
    static String camera(String... extras) throws Exception {
        String[] args = new String[extras.length + 5];
        System.arraycopy(new String[] {"--ez", "camera_only", "true", "--cameras", "1"}, 0,
                args, 0, 5);
        System.arraycopy(extras, 0, args, 5, extras.length);
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            DeviceProbeHost.run(args);
        } finally {
            System.setOut(out);
        }
        JSONObject result = new JSONObject(new String(Files.readAllBytes(new File(
                RuntimeEnvironment.getApplication().getFilesDir(), "device-probe.json").toPath()),
                "UTF-8")).getJSONArray("results").getJSONObject(0);
        return (result.getBoolean("passed") ? "" : "!") + result.getString("detail");
    }

    @Test
    public void defaultRunCapturesAYuvFrameAndReportsTheControls() throws Exception {
        String detail = camera();
        assertTrue(detail, detail.matches("cameraId=0 format=35 size=640x480 yBytes=307200"
                + " checksum=[1-9][0-9]* controls=\\{.*\"aeState\":2}"));
    }

    @Test
    public void torchIsConfirmedOnAndOffByItsCallbacks() throws Exception {
        assertEquals("cameraId=0 torch=on,off confirmed", camera("--ez", "camera_torch", "true"));
    }

    @Test
    public void sizeChoiceAndFormatCheck() throws Exception {
        assertTrue(camera("--ez", "camera_max_size", "true").contains(" size=1920x1080 "));
        assertTrue(camera("--ei", "camera_height", "1080", "--ei", "camera_width", "1920")
                .contains(" size=1920x1080 "));
        assertEquals("!IllegalArgumentException: Unsupported still size=123x480",
                camera("--ei", "camera_width", "123"));
        assertEquals("!IllegalArgumentException: Unsupported camera probe format",
                camera("--ei", "camera_format", "17"));
    }
}
