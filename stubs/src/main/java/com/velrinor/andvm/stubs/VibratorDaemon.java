package com.velrinor.andvm.stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

/**
 * Stand-in for the VM host's vibrator daemon on {@code /data/andvm-display/vibrator.sock}: reads
 * each 24-byte request header and its body, answers from the capability row it was given (11
 * ints: capabilities, supported effect bits, durations of primitives 0..8) and logs each request.
 */
public final class VibratorDaemon extends UnixSocketHost {
    public static final Path SOCKET = Path.of("/data/andvm-display/vibrator.sock");
    private static final int MAGIC = 0x42564941;
    private static final int HEADER_BYTES = 24;
    /** How long a performed effect lasts: a base plus a step for each strength level. */
    private static final int EFFECT_MILLIS = 20;

    private final int[] capabilities;

    public VibratorDaemon(int[] capabilities) throws IOException {
        super(SOCKET);
        this.capabilities = capabilities.clone();
        listen("andvm-vibrator-daemon");
    }

    @Override
    protected void serve(SocketChannel client) throws IOException {
        while (answer(client)) {}
    }

    private boolean answer(SocketChannel client) throws IOException {
        ByteBuffer header = read(client, HEADER_BYTES);
        if (header == null) return false;
        int magic = header.getInt();
        header.getShort();
        header.getShort();
        int operation = header.getInt();
        int length = header.getInt();
        int sequence = header.getInt();
        ByteBuffer body = read(client, length);
        if (magic != MAGIC || body == null) return false;
        int[] values = values(operation, body);
        ByteBuffer reply = ByteBuffer.allocate(HEADER_BYTES + 4 * values.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(MAGIC).putShort((short) 2).putShort((short) HEADER_BYTES)
                .putInt(operation | 0x80000000).putInt(4 * values.length).putInt(sequence)
                .putInt(0);
        for (int value : values) reply.putInt(value);
        reply.flip();
        while (reply.hasRemaining()) client.write(reply);
        return true;
    }

    /** The reply body: status, then the values the operation returns. */
    private int[] values(int operation, ByteBuffer body) {
        switch (operation) {
            case 0:
                log("capabilities");
                int[] row = new int[12];
                System.arraycopy(capabilities, 0, row, 1, 11);
                return row;
            case 1:
                int millis = body.getInt();
                log("on " + millis + " ms");
                return new int[] {0, millis};
            case 2:
                log("off");
                return new int[] {0};
            case 3:
                log("amplitude " + body.getFloat());
                return new int[] {0};
            case 4:
                int effect = body.getInt();
                int strength = body.getInt();
                boolean supported = effect >= 0 && effect < 32 && (capabilities[1] & 1 << effect) != 0;
                log("perform effect " + effect + " strength " + strength
                        + (supported ? "" : " unsupported"));
                return supported ? new int[] {0, EFFECT_MILLIS * (strength + 1)} : new int[] {-1};
            case 5:
                int size = body.getInt();
                StringBuilder entries = new StringBuilder();
                int total = 0;
                for (int i = 0; i < size; i++) {
                    int primitive = body.getInt();
                    float scale = body.getFloat();
                    int delay = body.getInt();
                    entries.append(" [primitive ").append(primitive).append(" scale ")
                            .append(scale).append(" delay ").append(delay).append(']');
                    total += delay + capabilities[2 + primitive];
                }
                log("compose" + entries);
                return new int[] {0, total};
            default:
                log("unknown operation " + operation);
                return new int[] {-2};
        }
    }

    private static ByteBuffer read(SocketChannel client, int bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (client.read(buffer) < 0) return null;
        }
        return buffer.flip();
    }

    private static void log(String request) {
        System.out.println("vibrator-daemon: " + request);
    }
}
