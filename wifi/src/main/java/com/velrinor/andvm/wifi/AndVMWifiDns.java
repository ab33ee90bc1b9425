/*
 * Chooses the DNS servers for the synthetic static link: valid IPv4 host servers are used as
 * given, and only when none remain are public fallback servers tried, each checked by a live
 * query. A candidate that is null, empty or not a numeric address fails the whole selection with
 * an IOException. The Probe interface lets callers replace the network check; the default probe
 * sends one UDP DNS query and accepts only a reply that passes validResponse.
 */
package com.velrinor.andvm.wifi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

final class AndVMWifiDns {
    interface Probe {
        boolean reachable(InetAddress server);
    }

    private static final List<String> FALLBACK_SERVERS = Arrays.asList(
            "1.1.1.1", "8.8.8.8");
    private static final int PROBE_TIMEOUT_MILLIS = 1200;

    private AndVMWifiDns() {
    }

    static List<InetAddress> select(List<String> candidates) throws IOException {
        // Logs which source won by rerunning the IPv4 filter; if the candidates were invalid, the
        // select call above has already thrown and nothing is logged.
        List<InetAddress> selected = select(candidates, AndVMWifiDns::probe);
        System.out.println("ANDVM_UMK_WIFI_DNS state=ready source="
                + (ipv4Servers(candidates).isEmpty()
                ? "verified-ipv4-fallback"
                : "host-ipv4")
                + " input_count=" + candidates.size()
                + " selected_count=" + selected.size());
        return selected;
    }

    static List<InetAddress> select(List<String> candidates, Probe probe)
            throws IOException {
        List<InetAddress> hostServers = ipv4Servers(candidates);
        if (!hostServers.isEmpty()) {
            return hostServers;
        }

        // Fallbacks are tried in list order and the first reachable one is returned alone; an
        // empty or all-filtered candidate list reaches this loop.
        for (String value : FALLBACK_SERVERS) {
            InetAddress fallback = InetAddress.getByName(value);
            if (probe.reachable(fallback)) {
                List<InetAddress> result = new ArrayList<>();
                result.add(fallback);
                return result;
            }
        }

        throw new IOException(
                "No usable IPv4 DNS for the synthetic static link: Host DNS count="
                        + candidates.size() + "; IPv4 fallback DNS probes failed");
    }

    private static List<InetAddress> ipv4Servers(List<String> candidates)
            throws IOException {
        List<InetAddress> result = new ArrayList<>();
        for (String value : candidates) {
            if (value == null || value.isEmpty() || !value.matches(
                    value.indexOf(':') >= 0 ? "[0-9a-fA-F:.]+" : "[0-9.]+")) {
                throw new IOException("Non-numeric DNS address in synthetic network configuration");
            }
            InetAddress address = InetAddress.getByName(value);
            if (address instanceof Inet4Address && !address.isAnyLocalAddress()
                    && !address.isLoopbackAddress() && !address.isLinkLocalAddress()
                    && !address.isMulticastAddress() && !result.contains(address)) {
                result.add(address);
            }
        }
        return result;
    }

    private static boolean probe(InetAddress server) {
        try {
            return probe(server, 53, PROBE_TIMEOUT_MILLIS);
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean probe(InetAddress server, int port, int timeoutMillis)
            throws IOException {
        int transactionId = ThreadLocalRandom.current().nextInt(0x10000);
        // Recursive query with one question: root name, type SOA, class IN.
        byte[] query = {
                (byte) (transactionId >>> 8), (byte) transactionId,
                0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x06, 0x00, 0x01
        };
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting the socket means only datagrams from that server and port are received; a
            // single receive waits at most timeoutMillis.
            socket.connect(server, port);
            socket.setSoTimeout(timeoutMillis);
            socket.send(new DatagramPacket(query, query.length));
            byte[] response = new byte[4096];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            socket.receive(packet);
            return validResponse(query, response, packet.getLength());
        }
    }

    // Accepts a matching answer whose first record is a root SOA with plausible data length.
    static boolean validResponse(byte[] query, byte[] response, int length) {
        // Header checks: the reply must be at least as long as the query, echo its ID, pass the
        // flag mask test, carry a zero response code, exactly one question and at least one
        // answer.
        if (length < query.length || response[0] != query[0] || response[1] != query[1]
                || (response[2] & 0xfa) != 0x80 || (response[3] & 0x0f) != 0
                || response[4] != 0 || response[5] != 1
                || (response[6] == 0 && response[7] == 0)) {
            return false;
        }
        // The question section from byte 12 onward must be echoed byte for byte.
        for (int index = 12; index < query.length; index++) {
            if (response[index] != query[index]) {
                return false;
            }
        }

        int offset = query.length;
        if (length <= offset) return false;
        // The answer name is either the root label or a compression pointer back to offset 12, the
        // question's own root name.
        if (response[offset] == 0) {
            offset++;
        } else {
            if (length <= offset + 1
                    || (response[offset] & 0xff) != 0xc0
                    || response[offset + 1] != 12) {
                return false;
            }
            offset += 2;
        }
        if (length < offset + 10 || response[offset] != 0 || response[offset + 1] != 6
                || response[offset + 2] != 0 || response[offset + 3] != 1) {
            return false;
        }
        // Reads the data length after the 4-byte TTL. Example: with a root name the answer starts
        // at 17, the length sits at bytes 26 and 27, and a length of 50 needs at least 78 received
        // bytes.
        int rdLength = ((response[offset + 8] & 0xff) << 8)
                | (response[offset + 9] & 0xff);
        // 22 is the smallest SOA data: two one-byte root names plus five 4-byte fields.
        return rdLength >= 22 && offset + 10 + rdLength <= length;
    }
}
