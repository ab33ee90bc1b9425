/*
 * Runs the compatibility probe through CompatibilityProbeHost with string and long extras and
 * checks the JSON report it returns. Every probe call in one test shares the same temporary data
 * directory, so a later phase can see what an earlier one persisted. The tests cover a passing
 * initial run and relaunch, a request missing an extra, and a network action whose peer port has
 * no listener.
 */
package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrinor.andvm.stubs.CompatibilityProbeHost;
import com.velrinor.andvm.stubs.PlayingAudioTrack;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The compatibility probe as {@code stubs/andvm compatibility-probe} starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayingAudioTrack.class})
public class GuestCompatibilityProbeActivityTest {
    // A fresh folder is made for each test; within a test all probe calls share its root, which is
    // how the relaunch finds the initial run's sentinel.
    @Rule public TemporaryFolder data = new TemporaryFolder();

    private JSONObject probe(String phase, String challenge, String... more) throws Exception {
        // The fixed extras come in flag, key, value triples: --es for strings and --el for the
        // long start time.
        List<String> args = new ArrayList<>(Arrays.asList(
                "--es", "instance_id", "vm-7",
                "--el", "run_started_at_epoch_millis", "1700000000000",
                "--es", "trial_nonce", "0123456789abcdef",
                "--es", "phase", phase));
        // A null challenge leaves the extra out entirely rather than sending an empty value.
        if (challenge != null) args.addAll(Arrays.asList("--es", "challenge_nonce", challenge));
        // Extra triples such as a network host and port override go after the fixed ones.
        args.addAll(Arrays.asList(more));
        return CompatibilityProbeHost.run(args.toArray(new String[0]), data.getRoot());
    }

    // Throws JSONException if the report has no actions or no entry for this action.
    private static String status(JSONObject report, String action) throws Exception {
        return report.getJSONObject("actions").getJSONObject(action).getString("status");
    }

    @Test
    public void validRequestPassesAndALaterPhaseFindsTheSentinel() throws Exception {
        JSONObject first = probe("initial", "00112233445566778899aabbccddeeff");
        // The indented report is the assertion message, so a failing run shows the whole report.
        assertEquals(first.toString(2), "PASS", first.getString("status"));
        assertEquals("PASS", first.getString("identityStatus"));
        // The path is relative to the working directory, so the test expects the APK to have been
        // built into target first.
        assertEquals(CompatibilityProbeProtocol.sha256(
                Files.readAllBytes(new File("target/guestprobe.apk").toPath())),
                first.getString("sourceApkSha256"));
        JSONObject network = first.getJSONObject("actions").getJSONObject("network")
                .getJSONObject("evidence");
        // Exactly 32 lowercase hex characters, the text form of 16 bytes.
        assertTrue(network.getString("serverNonce").matches("[0-9a-f]{32}"));
        JSONObject written = first.getJSONObject("actions").getJSONObject("persistence")
                .getJSONObject("evidence");
        assertFalse(written.getBoolean("existedBefore"));
        assertTrue(written.getBoolean("commitAttempted"));

        // Same data root, different challenge: the second phase runs against what the first left
        // behind.
        JSONObject later = probe("relaunch", "ffeeddccbbaa99887766554433221100");
        assertEquals(later.toString(2), "PASS", later.getString("status"));
        JSONObject found = later.getJSONObject("actions").getJSONObject("persistence")
                .getJSONObject("evidence");
        assertTrue(found.getBoolean("existedBefore"));
        assertFalse(found.getBoolean("commitAttempted"));
        // Equal hashes show the relaunch read the very sentinel the initial run committed.
        assertEquals(written.getString("sentinelSha256"), found.getString("sentinelSha256"));
        assertFalse(network.getString("serverNonce").equals(later.getJSONObject("actions")
                .getJSONObject("network").getJSONObject("evidence").getString("serverNonce")));
    }

    @Test
    public void missingExtraIsAnInvalidRequestNamingIt() throws Exception {
        JSONObject report = probe("initial", null);
        assertFalse(report.getBoolean("parametersAccepted"));
        assertEquals("INVALID_REQUEST", report.getString("status"));
        // The error message must end with the missing extra's name.
        assertTrue(report.getString("error"), report.getString("error").endsWith("challenge_nonce"));
        assertFalse(report.has("actions"));
    }

    @Test
    public void closedPeerPortFailsTheNetworkActionAndTheRun() throws Exception {
        int closed;
        // Port 0 asks for a free ephemeral port; closing the socket before probing leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JSONObject report = probe("initial", "00112233445566778899aabbccddeeff",
                "--es", "network_host", "127.0.0.1", "--ei", "network_port", String.valueOf(closed));
        assertEquals("FAIL", status(report, "network"));
        // The actions fail independently: one failing action fails the run while complete stays
        // true.
        assertEquals("PASS", status(report, "persistence"));
        assertEquals("FAIL", report.getString("status"));
        assertTrue(report.getBoolean("complete"));
    }
}
