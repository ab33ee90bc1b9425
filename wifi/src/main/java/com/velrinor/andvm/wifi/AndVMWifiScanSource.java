/*
 * Reads Wi-Fi scan records from a local stream socket and exposes them to the rest of the package.
 * AndVMWifiScanSource is the entry point. WifiTransport sends a fixed 8-byte request, then
 * validates and parses a 16-byte header followed by 64-byte records. ScanResultBuilder then
 * range-checks each record and turns it into a Record, adding capability bits and synthesized
 * information elements. Every call opens a new connection, so no state is shared between calls.
 */
package com.velrinor.andvm.wifi;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemProperties;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each scan call reconnects and parses again, and nothing is cached between calls.
 */
final class AndVMWifiScanSource {
    static final int MAXIMUM_RECORDS = WifiTransport.MAXIMUM_RECORDS;

    static Record[] readScanResults() throws IOException {
        return WifiTransport.readScanResults();
    }

    /**
     * Returns true for null, and for any array with no nonzero byte, including an empty one.
     */
    static boolean isAnyBssid(byte[] bssid) {
        if (bssid == null) {
            return true;
        }
        for (byte value : bssid) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy of the BSSID of the matching SSID with the highest signalMbm, or null. With
     * equal signals the record seen first wins, because the comparison is strict. Any IOException
     * or RuntimeException from the read or parse also yields null rather than propagating.
     */
    static byte[] strongestBssid(byte[] ssid) {
        try {
            Record selected = null;
            for (Record record : readScanResults()) {
                if (Arrays.equals(record.ssid, ssid)
                        && (selected == null || record.signalMbm > selected.signalMbm)) {
                    selected = record;
                }
            }
            return selected == null ? null : selected.bssid.clone();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Plain holder filled only by ScanResultBuilder.build. signalMbm lies in -12700..0, and tsf is
     * never negative.
     */
    static final class Record {
        byte[] ssid;
        byte[] bssid;
        int frequency;
        int signalMbm;
        int capability;
        boolean associated;
        long tsf;
        byte[] infoElement;
    }

    private static final class WifiTransport {
        static final int MAXIMUM_RECORDS = 64;

        private static final String SOCKET_PATH = "/data/andvm-display/wifi/wificond.sock";
        private static final int REQUEST_MAGIC = 0x51464957;
        private static final int RESPONSE_MAGIC = 0x52464957;
        private static final int VERSION = 1;
        private static final int REQUEST_BYTES = 8;
        private static final int RESPONSE_HEADER_BYTES = 16;
        private static final int RECORD_BYTES = 64;
        private static final int SOCKET_TIMEOUT_MILLISECONDS = 750;

        /**
         * The header is magic (4), version (2), header size (2), record size (2), a skipped short
         * (2) and count (4), which adds up to 16 bytes. The whole response is read into memory
         * before any record is built.
         */
        static Record[] readScanResults() throws IOException {
            byte[] request = ByteBuffer.allocate(REQUEST_BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(REQUEST_MAGIC)
                    .putShort((short) VERSION)
                    .putShort((short) REQUEST_BYTES)
                    .array();
            try (LocalSocket socket = new LocalSocket(LocalSocket.SOCKET_STREAM)) {
                socket.connect(new LocalSocketAddress(
                        SOCKET_PATH, LocalSocketAddress.Namespace.FILESYSTEM));
                // Bounds how long each blocking read waits, so an unresponsive peer makes the call
                // fail instead of hanging.
                socket.setSoTimeout(SOCKET_TIMEOUT_MILLISECONDS);
                socket.getOutputStream().write(request);

                ByteBuffer header = ByteBuffer.wrap(readExactly(socket, RESPONSE_HEADER_BYTES))
                        .order(ByteOrder.LITTLE_ENDIAN);
                if (header.getInt() != RESPONSE_MAGIC
                        || Short.toUnsignedInt(header.getShort()) != VERSION
                        || Short.toUnsignedInt(header.getShort()) != RESPONSE_HEADER_BYTES
                        || Short.toUnsignedInt(header.getShort()) != RECORD_BYTES) {
                    throw new IOException("Invalid Wi-Fi response header");
                }
                // This short is read only to advance past it to the record count.
                header.getShort();
                int recordCount = header.getInt();
                // Capping the count at 64 limits the body read to at most 64 × 64 = 4096 bytes. It
                // also rejects negative counts before the multiplication.
                if (recordCount < 0 || recordCount > MAXIMUM_RECORDS) {
                    throw new IOException("Wi-Fi record count is out of bounds: " + recordCount);
                }

                ByteBuffer records = ByteBuffer.wrap(readExactly(
                        socket, recordCount * RECORD_BYTES)).order(ByteOrder.LITTLE_ENDIAN);
                Record[] parsed = new Record[recordCount];
                for (int index = 0; index < recordCount; index++) {
                    // Each record holds four ints (16 bytes), a long (8), a 6-byte BSSID, a 2-byte
                    // SSID length and a 32-byte SSID field: 16 + 8 + 6 + 2 + 32 = 64.
                    int frequency = records.getInt();
                    int signal = records.getInt();
                    int security = records.getInt();
                    boolean associated = (records.getInt() & 1) != 0;
                    long timestamp = records.getLong();
                    byte[] bssid = new byte[6];
                    records.get(bssid);
                    int ssidLength = Short.toUnsignedInt(records.getShort());
                    byte[] ssidBytes = new byte[32];
                    records.get(ssidBytes);
                    // The full 32-byte field is consumed before this check, so the buffer stays
                    // aligned. The length then trims it, so a length of 5 keeps the first 5 bytes.
                    if (ssidLength > 32) {
                        throw new IOException("Wi-Fi SSID length is out of bounds: " + ssidLength);
                    }
                    // build may throw IllegalArgumentException, which aborts the whole call.
                    // Callers like strongestBssid catch it as a RuntimeException.
                    parsed[index] = ScanResultBuilder.build(Arrays.copyOf(ssidBytes, ssidLength),
                            bssid, frequency, signal, security, associated, timestamp);
                }
                return parsed;
            }
        }

        /**
         * Loops because a single read may return fewer bytes than asked for. A length of 0 returns
         * an empty array without reading, which is the case when recordCount is 0.
         */
        private static byte[] readExactly(LocalSocket socket, int length) throws IOException {
            byte[] bytes = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = socket.getInputStream().read(bytes, offset, length - offset);
                if (read < 0) {
                    throw new EOFException("Wi-Fi stream ended mid-record");
                }
                offset += read;
            }
            return bytes;
        }
    }

    private static final class ScanResultBuilder {
        private static final int BSS_CAPABILITY_ESS = 0x0001;
        private static final int BSS_CAPABILITY_PRIVACY = 0x0010;
        private static final int SECURITY_OPEN = 0;
        private static final int SECURITY_WPA2_PSK = 1;
        private static final int SECURITY_WPA3_SAE = 2;

        static Record build(byte[] ssid, byte[] bssid, int frequency, int signalMbm,
                int security, boolean associated, long timestampMicroseconds) {
            // Rejects values that WifiTransport does not already check, such as frequency, signal
            // and security, with IllegalArgumentException.
            if (ssid.length > 32 || bssid.length != 6) {
                throw new IllegalArgumentException("Invalid Wi-Fi record identity");
            }
            if (frequency < 2300 || frequency > 72000
                    || signalMbm < -12700 || signalMbm > 0) {
                throw new IllegalArgumentException("Invalid Wi-Fi record radio values");
            }
            if (security < SECURITY_OPEN || security > SECURITY_WPA3_SAE) {
                throw new IllegalArgumentException("Invalid Wi-Fi security mode");
            }
            // SAE is reported as WPA2-PSK below API level 33
            if (security == SECURITY_WPA3_SAE
                    && SystemProperties.getInt("ro.build.version.sdk", 0) < 33) {
                security = SECURITY_WPA2_PSK;
            }

            Record record = new Record();
            record.ssid = ssid.clone();
            record.bssid = bssid.clone();
            // Uses the possibly downgraded security, so on older releases the RSN element matches
            // WPA2-PSK.
            record.infoElement = informationElements(ssid, frequency, security);
            record.frequency = frequency;
            record.signalMbm = signalMbm;
            // Clamps negative timestamps to 0.
            record.tsf = Math.max(0, timestampMicroseconds);
            // ESS is always set and privacy is added for any non-open mode, so WPA2-PSK gives
            // 0x0011 and open gives 0x0001.
            record.capability = BSS_CAPABILITY_ESS
                    | (security == SECURITY_OPEN ? 0 : BSS_CAPABILITY_PRIVACY);
            record.associated = associated;
            return record;
        }

        // Builds the SSID, supported rates, DS parameter set and RSN elements
        private static byte[] informationElements(
                byte[] ssid, int frequency, int security) {
            byte[] rates = new byte[]{1, 8, (byte) 130, (byte) 132, (byte) 139,
                    (byte) 150, 12, 18, 24, 36};
            // 2484 MHz maps to channel 14. Frequencies from 2412 to 2472 map to (frequency − 2407)
            // / 5, so 2437 gives 6. Any other frequency, including every 5 GHz value, gets no
            // channel element.
            byte[] channel = frequency == 2484
                    ? new byte[]{3, 1, 14}
                    : frequency >= 2412 && frequency <= 2472
                            ? new byte[]{3, 1, (byte) ((frequency - 2407) / 5)}
                            : new byte[0];
            byte[] rsn = new byte[0];
            if (security != SECURITY_OPEN) {
                rsn = new byte[]{48, 20, 1, 0, 0, 15, (byte) 172, 4, 1, 0, 0, 15, (byte) 172, 4, 1, 0, 0, 15, (byte) 172,
                        (byte) (security == SECURITY_WPA3_SAE ? 8 : 2),
                        (byte) (security == SECURITY_WPA3_SAE ? 0xc0 : 0), 0};
            }
            // Sized exactly for the parts. For example, a 4-byte SSID at 2437 MHz with WPA2-PSK
            // gives 2 + 4 + 10 + 3 + 22 = 41 bytes.
            ByteBuffer elements = ByteBuffer.allocate(2 + ssid.length + rates.length
                    + channel.length + rsn.length);
            elements.put((byte) 0).put((byte) ssid.length).put(ssid);
            elements.put(rates).put(channel).put(rsn);
            return elements.array();
        }
    }
}
