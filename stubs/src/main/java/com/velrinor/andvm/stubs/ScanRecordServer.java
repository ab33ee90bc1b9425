package com.velrinor.andvm.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VM host's scan-record server on {@code wificond.sock}: answers each 8-byte
 * request (magic "WIFQ", version 1, length 8, little-endian) with a 16-byte header (magic "WIFR",
 * version 1, header size 16, record size 64, 0, record count) and one 64-byte record per line of
 * the records file, and logs each request on stdout.
 *
 * <p>Records file: one record a line, {@code SSID BSSID FREQUENCY SIGNAL SECURITY ASSOCIATED};
 * the last five fields are split off at whitespace from the right, so the SSID (UTF-8) may hold
 * spaces. BSSID is {@code aa:bb:cc:dd:ee:ff}, FREQUENCY in MHz, SIGNAL in mBm, SECURITY 0 open,
 * 1 WPA2-PSK, 2 WPA3-SAE, ASSOCIATED 0 or 1. Blank lines and lines starting with '#' are skipped.
 * Values go on the wire as given (an SSID over 32 bytes keeps its length, with its first 32
 * bytes), so the guest's own checks judge them; the timestamp is the host's uptime in µs.
 */
public final class ScanRecordServer extends UnixSocketHost {
    public static final String SOCKET_PATH = "/data/andvm-display/wifi/wificond.sock";
    private static final int REQUEST_MAGIC = 0x51464957;
    private static final int RESPONSE_MAGIC = 0x52464957;
    private static final long START_NANOS = System.nanoTime();

    private final List<byte[]> records;

    private ScanRecordServer(List<byte[]> records, Path socket) throws IOException {
        super(socket);
        this.records = records;
        listen("andvm-host-scan-records");
        log("listening on " + socket + " records=" + records.size());
    }

    /** Serves the lines of a records file (see the class comment) on {@link #SOCKET_PATH}. */
    public static ScanRecordServer start(Path recordsFile) throws IOException {
        return start(Files.readAllLines(recordsFile, StandardCharsets.UTF_8));
    }

    public static ScanRecordServer start(List<String> lines) throws IOException {
        List<byte[]> records = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank() && !line.strip().startsWith("#")) records.add(encode(line.strip()));
        }
        return new ScanRecordServer(records, Path.of(SOCKET_PATH));
    }

    private static byte[] encode(String line) {
        String[] fields = line.split("\\s+(?=(\\S+\\s+){0,4}\\S+$)");
        if (fields.length != 6) throw new IllegalArgumentException("records file: need 6 fields: " + line);
        String[] octets = fields[1].split(":");
        if (octets.length != 6) throw new IllegalArgumentException("records file: bad BSSID: " + line);
        byte[] ssid = fields[0].getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(Integer.parseInt(fields[2])).putInt(Integer.parseInt(fields[3]))
                .putInt(Integer.parseInt(fields[4])).putInt(Integer.parseInt(fields[5])).putLong(0);
        for (String octet : octets) record.put((byte) Integer.parseInt(octet, 16));
        record.putShort((short) ssid.length).put(ssid, 0, Math.min(32, ssid.length));
        return record.array();
    }

    @Override
    protected void serve(SocketChannel client) throws IOException {
        ByteBuffer request = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        while (request.hasRemaining() && client.read(request) >= 0) { }
        request.flip();
        if (request.remaining() < 8) {
            log("request ended after " + request.remaining() + " bytes");
            return;
        }
        int magic = request.getInt();
        int version = Short.toUnsignedInt(request.getShort());
        int length = Short.toUnsignedInt(request.getShort());
        boolean valid = magic == REQUEST_MAGIC && version == 1 && length == 8;
        log(String.format("request magic=0x%08x version=%d length=%d -> %s", magic, version,
                length, valid ? "records=" + records.size() : "rejected"));
        if (!valid) return;
        ByteBuffer response = ByteBuffer.allocate(16 + 64 * records.size())
                .order(ByteOrder.LITTLE_ENDIAN).putInt(RESPONSE_MAGIC).putShort((short) 1)
                .putShort((short) 16).putShort((short) 64).putShort((short) 0)
                .putInt(records.size());
        long uptimeMicros = (System.nanoTime() - START_NANOS) / 1000;
        for (byte[] record : records) {
            int at = response.position();
            response.put(record).putLong(at + 16, uptimeMicros);
        }
        response.flip();
        while (response.hasRemaining()) client.write(response);
    }

    @Override
    protected void failed(IOException e) {
        log("connection failed: " + e);
    }

    private static void log(String message) {
        System.out.println("HOST wificond.sock " + message);
    }
}
