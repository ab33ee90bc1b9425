/*
 * Checks how AndVMWifiScanSource reads a binary scan response from a Unix socket and what it makes
 * of it: which headers and records it rejects, the capabilities and information elements it
 * builds, and how strongestBssid picks a match. serve() packs a 16-byte little-endian header and
 * 64-byte records into one response. The single UnixSocketHost made per test replays that response
 * to every client. Each test calls serve before reading, and stop closes the host and restores SDK
 * 35 after every test.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.velrinor.andvm.stubs.ScanRecordServer;
import com.velrinor.andvm.stubs.UnixLocalSocket;
import com.velrinor.andvm.stubs.UnixSocketHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/** AndVMWifiScanSource's rules, against raw responses served on wificond.sock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnixLocalSocket.class)
public class AndVMWifiScanSourceTest {
    private static final Path SOCKET = Path.of(ScanRecordServer.SOCKET_PATH);
    private static final byte[] A = {2, 0, 0, 0, 0, 10};
    private static final byte[] B = {2, 0, 0, 0, 0, 11};
    private UnixSocketHost server;
    /**
     * Volatile so that a response replaced on the test thread is seen by the host's serve method,
     * which reads it for each client.
     */
    private volatile byte[] response;

    @After
    public void stop() throws IOException {
        if (server != null) server.close();
        ShadowSystemProperties.override("ro.build.version.sdk", "35");
    }

    private void serve(ByteBuffer header, byte[]... records) throws IOException {
        // header.array() copies all 16 header bytes whatever the buffer's position, and record()
        // always returns 64 bytes, so the buffer is filled exactly.
        ByteBuffer all = ByteBuffer.allocate(16 + 64 * records.length).put(header.array());
        for (byte[] record : records) all.put(record);
        response = all.array();
        // Only the first call creates the host. Later calls only swap the response, so one socket
        // path is bound per test.
        if (server != null) return;
        server = new UnixSocketHost(SOCKET) {
            {
                listen("scan-record-responses");
            }

            @Override
            protected void serve(SocketChannel client) throws IOException {
                // The 8-byte request is read and dropped before replying; its contents are not
                // checked.
                client.read(ByteBuffer.allocate(8));
                client.write(ByteBuffer.wrap(response));
            }
        };
    }

    /**
     * Layout: magic int, version short, header size short, record size short, a filler short, then
     * the record count int, which comes to 4+2+2+2+2+4 = 16 bytes.
     */
    private static ByteBuffer header(int magic, int version, int headerBytes, int recordBytes, int count) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(magic)
                .putShort((short) version).putShort((short) headerBytes)
                .putShort((short) recordBytes).putShort((short) 0x7777).putInt(count);
    }

    /**
     * The accepted header: this magic, version 1, a 16-byte header and 64-byte records.
     */
    private static ByteBuffer header(int count) {
        return header(0x52464957, 1, 16, 64, count);
    }

    /**
     * Fields by offset: frequency at 0, signal at 4, security at 8, a zero int at 12, tsf at 16,
     * the 6-byte bssid at 24, the ssid length at 30 and the ssid bytes from 32; whatever is not
     * written stays zero.
     */
    private static byte[] record(int frequency, int signal, int security, long tsf, byte[] bssid,
            int ssidLength, String ssid) {
        return ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(frequency)
                .putInt(signal).putInt(security).putInt(0).putLong(tsf).put(bssid)
                .putShort((short) ssidLength).put(ssid.getBytes()).array();
    }

    @Test
    public void badHeaderOrCountRejectsTheResponse() throws IOException {
        // Each header differs from the accepted one in a single field. Counts 65 and -1 are
        // rejected, while a count of 0 gives an empty array.
        ByteBuffer[] bad = {header(0x52464958, 1, 16, 64, 0), header(0x52464957, 2, 16, 64, 0),
                header(0x52464957, 1, 8, 64, 0), header(0x52464957, 1, 16, 32, 0),
                header(65), header(-1)};
        for (ByteBuffer header : bad) {
            serve(header);
            assertThrows(IOException.class, AndVMWifiScanSource::readScanResults);
        }
        serve(header(0));
        assertEquals(0, AndVMWifiScanSource.readScanResults().length);
    }

    @Test
    public void recordOutOfBoundsRejectsTheResponse() throws IOException {
        byte[] good = record(2412, -5000, 0, 0, A, 1, "a");
        // An ssid length of 33 is one more than the 32 bytes left after offset 32.
        serve(header(2), good, record(2412, -5000, 0, 0, A, 33, "a"));
        assertThrows(IOException.class, AndVMWifiScanSource::readScanResults);
        // The header announces 3 records but only 2 are sent, so the stream ends early.
        serve(header(3), good, good);
        assertThrows(EOFException.class, AndVMWifiScanSource::readScanResults);
        // Frequency 2299, signal 1, signal -12701 and security 3 each fail on their own, after a
        // valid first record.
        byte[][] bad = {record(2299, -5000, 0, 0, A, 1, "a"), record(2412, 1, 0, 0, A, 1, "a"),
                record(2412, -12701, 0, 0, A, 1, "a"), record(2412, -5000, 3, 0, A, 1, "a")};
        for (byte[] record : bad) {
            serve(header(2), good, record);
            assertThrows(IllegalArgumentException.class, AndVMWifiScanSource::readScanResults);
        }
    }

    @Test
    public void recordsBecomeCapabilitiesAndElements() throws IOException {
        // The ssid length of 2 keeps only "ab" of the text, and a tsf of -5 is expected to come
        // back as 0.
        serve(header(3), record(2484, -4000, 0, -5, A, 2, "ab-ignored"),
                record(5180, -5000, 1, 7, B, 1, "c"), record(2437, -6000, 2, 0, A, 1, "d"));
        AndVMWifiScanSource.Record[] records = AndVMWifiScanSource.readScanResults();
        assertArrayEquals("ab".getBytes(), records[0].ssid);
        assertEquals(0, records[0].tsf);
        assertEquals(0x1, records[0].capability);
        // SSID element (id 0, length 2), an eight-byte element with id 1, then element id 3
        // carrying channel 14 for 2484 MHz.
        assertArrayEquals(new byte[] {0, 2, 'a', 'b', 1, 8, (byte) 130, (byte) 132, (byte) 139,
                (byte) 150, 12, 18, 24, 36, 3, 1, 14}, records[0].infoElement);
        assertEquals(0x11, records[1].capability);
        byte[] ie = records[1].infoElement;
        // 3 bytes of SSID plus 10 bytes of id-1 element, followed directly at index 13 by a
        // 22-byte RSN element (id 48), with no channel element for 5180 MHz.
        assertEquals(3 + 10 + 22, ie.length);
        assertEquals(48, ie[13]);
        assertEquals(2, ie[ie.length - 3]);
        ie = records[2].infoElement;
        // At 2437 MHz an element with id 3 carrying channel 6 sits before the RSN element.
        assertArrayEquals(new byte[] {3, 1, 6, 48}, java.util.Arrays.copyOfRange(ie, 13, 17));
        // With security 2 on SDK 35, the RSN element ends with AKM type 8 followed by a byte of
        // 0xc0.
        assertArrayEquals(new byte[] {8, (byte) 0xc0}, java.util.Arrays.copyOfRange(ie, ie.length - 3, ie.length - 1));
        // Lowered to 32 here; stop restores 35 after the test.
        ShadowSystemProperties.override("ro.build.version.sdk", "32");
        ie = AndVMWifiScanSource.readScanResults()[2].infoElement;
        assertArrayEquals(new byte[] {2, 0}, java.util.Arrays.copyOfRange(ie, ie.length - 3, ie.length - 1));
        assertEquals(0x11, AndVMWifiScanSource.readScanResults()[2].capability);
    }

    @Test
    public void strongestBssidTakesTheFirstOfEqualMatches() throws IOException {
        byte[] c = {2, 0, 0, 0, 0, 12};
        // Three records share ssid "a". A and B tie at -5000, and the stronger -1000 record is
        // ssid "ab", so it does not match.
        serve(header(4), record(2412, -6000, 0, 0, c, 1, "a"), record(2412, -5000, 0, 0, A, 1, "a"),
                record(2412, -5000, 0, 0, B, 1, "a"), record(2412, -1000, 0, 0, c, 2, "ab"));
        assertArrayEquals(A, AndVMWifiScanSource.strongestBssid("a".getBytes()));
        assertNull(AndVMWifiScanSource.strongestBssid("b".getBytes()));
        // With no host listening, strongestBssid returns null instead of throwing.
        stop();
        assertNull(AndVMWifiScanSource.strongestBssid("a".getBytes()));
    }
}
