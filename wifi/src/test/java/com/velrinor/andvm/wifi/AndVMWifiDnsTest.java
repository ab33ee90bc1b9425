/*
 * Covers how AndVMWifiDns chooses servers, judges a response and probes a live server. The helper
 * select passes a probe lambda that records each address asked about and answers true only for one
 * reachable address, so tests see both the choice and the probe order. answer builds a minimal
 * reply to a root SOA query, which the validation test damages one byte at a time.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndVMWifiDnsTest {
    private static List<String> select(List<String> candidates, List<String> probed,
            String reachable) throws IOException {
        List<String> selected = new ArrayList<>();
        for (InetAddress server : AndVMWifiDns.select(candidates, server -> {
            probed.add(server.getHostAddress());
            return server.getHostAddress().equals(reachable);
        })) {
            selected.add(server.getHostAddress());
        }
        return selected;
    }

    @Test
    public void hostIpv4ServersAreKeptWithoutProbingAndOthersFallBack() throws IOException {
        List<String> probed = new ArrayList<>();
        assertEquals(List.of("10.0.2.3", "192.168.7.53"), select(List.of("127.0.0.1", "10.0.2.3",
                "fe80::1", "169.254.1.1", "224.0.0.1", "0.0.0.0", "10.0.2.3", "192.168.7.53"),
                probed, null));
        assertEquals(List.of(), probed);
        // No usable host server: the fallbacks are probed in order through the seam.
        assertEquals(List.of("8.8.8.8"), select(List.of("::1", "127.0.0.53"), probed, "8.8.8.8"));
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), probed);
        probed.clear();
        assertEquals(List.of("1.1.1.1"), select(List.of("fe80::1"), probed, "1.1.1.1"));
        assertEquals(List.of("1.1.1.1"), probed);
        try {
            select(List.of("::1"), probed, null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("No usable IPv4 DNS"));
        }
        for (String bad : new String[] {"dns.example", ""}) {
            try {
                // One non-numeric or empty entry fails the whole list, even after a usable server.
                select(Arrays.asList("10.0.2.3", bad), probed, null);
                fail(bad);
            } catch (IOException e) {
                assertEquals("Non-numeric DNS address in synthetic network configuration",
                        e.getMessage());
            }
        }
    }

    /** An answer to {@code query}: a root SOA record named by the pointer to the question. */
    private static byte[] answer(byte[] query) {
        byte[] response = Arrays.copyOf(query, query.length + 12 + 22);
        // Flags 0x8180 mark a response with recursion desired and available and no error. Byte 7
        // sets the answer count to 1.
        response[2] = (byte) 0x81;
        response[3] = (byte) 0x80;
        response[7] = 1;
        int at = query.length;
        // Name pointer 0xc00c to the question at offset 12, type 6 (SOA), class 1 (IN), TTL 3600,
        // data length 22; the 22 data bytes stay zero.
        byte[] record = {(byte) 0xc0, 12, 0, 6, 0, 1, 0, 0, 0x0e, 0x10, 0, 22};
        System.arraycopy(record, 0, response, at, record.length);
        return response;
    }

    /**
     * Id 0x1234, recursion desired, one root-name question of type SOA and class IN. At 17 bytes,
     * the answer record starts at offset 17.
     */
    private static final byte[] QUERY = {
            0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x06, 0x00, 0x01};

    private static boolean valid(int index, int value, int length) {
        byte[] response = answer(QUERY);
        if (index >= 0) response[index] = (byte) value;
        return AndVMWifiDns.validResponse(QUERY, response, length);
    }

    @Test
    public void validResponseNeedsTheMatchingRootSoaAnswer() {
        int full = QUERY.length + 12 + 22;
        assertTrue(valid(-1, 0, full));
        byte[] rootName = answer(QUERY);
        // Replaces the two-byte pointer with a one-byte root name and shifts the rest left, giving
        // a valid response one byte shorter.
        rootName[17] = 0;
        System.arraycopy(rootName, 19, rootName, 18, rootName.length - 19);
        assertTrue(AndVMWifiDns.validResponse(QUERY, rootName, full - 1));
        assertFalse(valid(1, 0x35, full)); // another id
        assertFalse(valid(2, 0x83, full)); // truncated
        assertFalse(valid(2, 0x01, full)); // a query, not a response
        assertFalse(valid(3, 0x83, full)); // NXDOMAIN
        assertFalse(valid(7, 0, full)); // no answer
        assertFalse(valid(14, 1, full)); // another question
        // Offset 17 is the answer name's first byte, 20 the low byte of its type, 28 the low byte
        // of its data length, and 14 the low byte of the question type.
        assertFalse(valid(17, 5, full)); // a name that is neither root nor the pointer
        assertFalse(valid(20, 1, full)); // an A record
        assertFalse(valid(28, 21, full)); // SOA data too short
        assertFalse(valid(-1, 0, full - 1)); // SOA data cut off
        assertFalse(valid(-1, 0, QUERY.length)); // no answer bytes
    }

    @Test
    public void probeAsksTheServerAndChecksItsAnswer() throws Exception {
        for (boolean sameId : new boolean[] {true, false}) {
            try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                Thread responder = new Thread(() -> {
                    try {
                        DatagramPacket query = new DatagramPacket(new byte[512], 512);
                        server.receive(query);
                        byte[] response = answer(Arrays.copyOf(query.getData(), query.getLength()));
                        // Bumping the second id byte makes the answer's id differ from the
                        // query's.
                        if (!sameId) response[1]++;
                        server.send(new DatagramPacket(response, response.length,
                                query.getSocketAddress()));
                    } catch (IOException ignored) {
                        // The probe then times out.
                    }
                });
                responder.start();
                assertEquals(sameId, AndVMWifiDns.probe(InetAddress.getLoopbackAddress(),
                        server.getLocalPort(), 2000));
                responder.join();
            }
        }
    }
}
