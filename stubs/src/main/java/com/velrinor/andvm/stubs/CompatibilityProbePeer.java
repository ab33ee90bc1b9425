package com.velrinor.andvm.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for the VM host's end of the compatibility probe's loopback TCP check: a server on
 * 127.0.0.1 that reads the request line {@code ANDVM-COMPAT/1 PROBE <instance> <phase>
 * <challenge>} and answers {@code ANDVM-COMPAT/1 ACK <instance> <challenge> <server nonce>},
 * with a fresh random nonce each time. A malformed request is closed without a reply.
 */
public final class CompatibilityProbePeer implements AutoCloseable {
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public CompatibilityProbePeer() throws Exception {
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "andvm-compat-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(15_000);
                String[] fields = readLine(socket.getInputStream()).split(" ", -1);
                if (fields.length != 5 || !fields[0].equals("ANDVM-COMPAT/1")
                        || !fields[1].equals("PROBE")) {
                    continue;
                }
                byte[] nonce = new byte[16];
                random.nextBytes(nonce);
                StringBuilder reply = new StringBuilder("ANDVM-COMPAT/1 ACK ")
                        .append(fields[2]).append(' ').append(fields[4]).append(' ');
                for (byte value : nonce) reply.append(String.format("%02x", value & 0xff));
                OutputStream output = socket.getOutputStream();
                output.write(reply.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
            } catch (Exception e) {
                if (!server.isClosed()) System.err.println("compatibility peer: " + e);
            }
        }
    }

    private static String readLine(InputStream input) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = input.read()) >= 0 && next != '\n' && line.size() < 256; ) {
            line.write(next);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
