package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrinor.andvm.stubs.DngWriter;
import com.velrinor.andvm.stubs.Movie;
import com.velrinor.andvm.stubs.MovieRecorder;
import com.velrinor.andvm.stubs.VirtualCameraDevice;
import com.velrinor.andvm.stubs.VirtualCameraSession;
import com.velrinor.andvm.stubs.VirtualImageReader;
import com.velrinor.andvm.stubs.YuvJpegEncoder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reconfigure and video entries as {@code stubs/andvm device-probe --ez camera_only true
 * --cameras 1 --ez camera_reconfigure/camera_video true ...} run them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VirtualCameraDevice.class, VirtualCameraSession.class,
        VirtualImageReader.class, VirtualImageReader.Image.class, DngWriter.class,
        YuvJpegEncoder.class, MovieRecorder.class, Movie.Extractor.class, Movie.Retriever.class})
public class CameraVideoProbeTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(files, name).toPath()),
                "UTF-8"));
    }

    @Test
    public void videoWithAudioAndRotationIsRecordedAndReadBack() throws Exception {
        String detail = CameraProbeTest.camera("--ez", "camera_video", "true",
                "--ei", "camera_video_seconds", "5",
                "--ez", "camera_video_audio", "true", "--ei", "camera_orientation", "90");
        assertTrue(detail, !detail.startsWith("!"));
        JSONObject report = read("camera-video-report.json");
        assertTrue(report.toString(), report.getBoolean("passed"));
        // The frames the camera delivered are the movie's samples, 5 s at 30 fps.
        assertEquals(report.getInt("captureFrames"), report.getInt("encodedFrames"));
        assertTrue(report.toString(), report.getInt("encodedFrames") >= 130
                && report.getInt("encodedFrames") <= 170);
        assertEquals(90, report.getInt("rotation"));
        assertTrue(report.getInt("audioSamples") > 200);
        JSONArray decoded = report.getJSONArray("decodedFrames");
        assertEquals(1280, decoded.getJSONObject(1).getInt("width"));
        for (String name : new String[] {"first", "middle", "last"}) {
            assertTrue(new File(files, "camera-video-" + name + ".jpg").length() > 0);
        }
        assertEquals("!IllegalArgumentException: Video duration must be 5..30 seconds",
                CameraProbeTest.camera("--ez", "camera_video", "true",
                        "--ei", "camera_video_seconds", "3"));
        assertEquals("!IllegalArgumentException: Invalid video fps=240",
                CameraProbeTest.camera("--ez", "camera_video", "true",
                        "--ei", "camera_fps", "240"));
    }

    @Test
    public void reconfigureRunsEachStageAndTheJpegInTheMiddle() throws Exception {
        String detail = CameraProbeTest.camera("--ez", "camera_reconfigure", "true");
        assertTrue(detail, !detail.startsWith("!"));
        JSONObject report = read("camera-reconfigure-report.json");
        JSONArray stages = report.getJSONArray("stages");
        assertEquals(4, stages.length());
        long previous = 0;
        for (int stage = 0; stage < stages.length(); stage++) {
            JSONObject entry = stages.getJSONObject(stage);
            assertTrue(entry.getInt("matchedTimestamps") >= 20);
            assertTrue(entry.getLong("firstTimestamp") > previous);
            previous = entry.getLong("lastTimestamp");
        }
        assertEquals("reopened with old references retained",
                stages.getJSONObject(3).getString("name"));
        assertEquals(640, report.getJSONObject("jpeg").getInt("encodedWidth"));
    }
}
