package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CompatibilityProbeProtocolTest {
    private static final String CHALLENGE = "00112233445566778899aabbccddeeff";

    private static Map<String, Object> extras(String phase) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("instance_id", "vm-7");
        extras.put("run_started_at_epoch_millis", 1_700_000_000_000L);
        extras.put("trial_nonce", "0123456789abcdef");
        extras.put("challenge_nonce", CHALLENGE);
        extras.put("phase", phase);
        extras.put("network_host", "localhost");
        extras.put("network_port", 4242);
        return extras;
    }

    private static String rejection(Map<String, Object> extras) {
        return assertThrows(IllegalArgumentException.class,
                () -> CompatibilityProbeProtocol.parse(extras)).getMessage();
    }

    @Test
    public void parseAcceptsAValidRequestAndNamesAMissingOrInvalidExtra() {
        CompatibilityProbeProtocol.Request request =
                CompatibilityProbeProtocol.parse(extras("initial"));
        assertEquals("vm-7", request.instanceId);
        assertEquals(1_700_000_000_000L, request.runStartedAtEpochMillis);
        assertEquals(4242, request.networkPort);

        for (String key : CompatibilityProbeProtocol.EXTRA_KEYS) {
            Map<String, Object> missing = extras("initial");
            missing.remove(key);
            assertEquals("missing extra " + key, rejection(missing));
        }
        Object[][] invalid = {
                {"phase", "later"}, {"network_port", 70_000}, {"network_port", "4242"},
                {"run_started_at_epoch_millis", 0L}, {"trial_nonce", "ABCDEF0123456789"},
                {"challenge_nonce", "00ff"}, {"instance_id", "vm 7"}, {"network_host", "a\nb"},
        };
        for (Object[] bad : invalid) {
            Map<String, Object> request2 = extras("initial");
            request2.put((String) bad[0], bad[1]);
            assertEquals("invalid extra " + bad[0], rejection(request2));
        }
    }

    @Test
    public void networkReplyReturnsTheServerNonceOnlyForTheMatchingAck() {
        CompatibilityProbeProtocol.Request request =
                CompatibilityProbeProtocol.parse(extras("initial"));
        assertEquals("ANDVM-COMPAT/1 PROBE vm-7 initial " + CHALLENGE + "\n",
                new String(CompatibilityProbeProtocol.networkRequest(request),
                        StandardCharsets.UTF_8));
        String nonce = "feedfacecafebeef";
        assertEquals(nonce, CompatibilityProbeProtocol.networkReply(request,
                ("ANDVM-COMPAT/1 ACK vm-7 " + CHALLENGE + " " + nonce + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
        String[] wrong = {
                "ANDVM-COMPAT/1 ACK vm-8 " + CHALLENGE + " " + nonce + "\n",
                "ANDVM-COMPAT/1 ACK vm-7 ffffffffffffffff " + nonce + "\n",
                "ANDVM-COMPAT/1 NAK vm-7 " + CHALLENGE + " " + nonce + "\n",
                "ANDVM-COMPAT/1 ACK vm-7 " + CHALLENGE + " " + nonce,
                "ANDVM-COMPAT/1 ACK vm-7 " + CHALLENGE + " nonce\n",
                "ANDVM-COMPAT/1 ACK vm-7 " + CHALLENGE + "  " + nonce + "\n",
        };
        for (String reply : wrong) {
            assertThrows(reply, IllegalArgumentException.class,
                    () -> CompatibilityProbeProtocol.networkReply(request,
                            reply.getBytes(StandardCharsets.UTF_8)));
        }
        assertThrows(IllegalArgumentException.class, () -> CompatibilityProbeProtocol.networkReply(
                request, new byte[] {(byte) 0xc3, '\n'}));
    }

    @Test
    public void tonePcmIsLittleEndianMonoOfTheRequestedLengthAndPeak() {
        byte[] pcm = CompatibilityProbeProtocol.tonePcm(16_000, 16_000, 750, 6_000);
        assertEquals(32_000, pcm.length);
        int peak = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        assertTrue(String.valueOf(peak), peak <= 6_000 && peak > 5_900);
        // Sample 4 at 4 kHz/1 kHz is a quarter period: sin = 1, so 1000 = 0x03e8, low byte first.
        byte[] quarter = CompatibilityProbeProtocol.tonePcm(4_000, 2, 1_000, 1_000);
        assertArrayEquals(new byte[] {0, 0, (byte) 0xe8, 0x03}, quarter);
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
                CompatibilityProbeProtocol.sha256("hello".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void persistenceWritesOnTheInitialPhaseAndALaterPhaseMustFindIt() {
        Map<String, String> preferences = new HashMap<>();
        CompatibilityProbeProtocol.SentinelStore store = new CompatibilityProbeProtocol.SentinelStore() {
            @Override public boolean contains() { return preferences.containsKey("sentinel"); }
            @Override public String read() { return preferences.get("sentinel"); }
            @Override public boolean commit(String value) {
                preferences.put("sentinel", value);
                return true;
            }
        };
        CompatibilityProbeProtocol.Request later =
                CompatibilityProbeProtocol.parse(extras("relaunch"));
        assertThrows(IllegalStateException.class,
                () -> CompatibilityProbeProtocol.persistence(later, store));

        CompatibilityProbeProtocol.PersistenceResult first = CompatibilityProbeProtocol.persistence(
                CompatibilityProbeProtocol.parse(extras("initial")), store);
        assertFalse(first.existed);
        assertTrue(first.commitAttempted);
        CompatibilityProbeProtocol.PersistenceResult found =
                CompatibilityProbeProtocol.persistence(later, store);
        assertTrue(found.existed);
        assertFalse(found.commitAttempted);
        assertEquals(first.sentinelSha256, found.sentinelSha256);

        Map<String, Object> other = extras("relaunch");
        other.put("instance_id", "vm-8");
        assertThrows(IllegalStateException.class, () -> CompatibilityProbeProtocol.persistence(
                CompatibilityProbeProtocol.parse(other), store));
        // A commit that reports success but reads back something else is no persistence.
        assertThrows(IllegalStateException.class, () -> CompatibilityProbeProtocol.persistence(
                CompatibilityProbeProtocol.parse(extras("initial")),
                new CompatibilityProbeProtocol.SentinelStore() {
                    @Override public boolean contains() { return false; }
                    @Override public String read() { return "torn"; }
                    @Override public boolean commit(String value) { return true; }
                }));
    }
}
