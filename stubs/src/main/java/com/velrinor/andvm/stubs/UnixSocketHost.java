package com.velrinor.andvm.stubs;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The VM host's end of a Unix-domain socket that the guest connects to: binds the path (a stale
 * socket file is removed first), accepts one connection at a time on a thread of its own and hands
 * it to {@link #serve}; closing ends the connection and removes the socket file, so the guest's
 * connects fail again.
 */
public abstract class UnixSocketHost implements AutoCloseable {
    private final Path socket;
    private final ServerSocketChannel server;
    private volatile SocketChannel client;

    protected UnixSocketHost(Path socket) throws IOException {
        this.socket = socket;
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
    }

    /** Starts accepting; a subclass calls it once its own fields are set. */
    protected final void listen(String threadName) {
        Thread thread = new Thread(() -> {
            while (server.isOpen()) {
                try (SocketChannel accepted = server.accept()) {
                    client = accepted;
                    serve(accepted);
                } catch (IOException e) {
                    if (server.isOpen()) failed(e);
                }
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /** Serves one connection; returning or throwing ends it. */
    protected abstract void serve(SocketChannel connection) throws IOException;

    /** A connection that failed while the host was still open; the client going away, mostly. */
    protected void failed(IOException e) {}

    @Override
    public void close() throws IOException {
        server.close();
        SocketChannel connected = client;
        if (connected != null) connected.close();
        Files.deleteIfExists(socket);
    }
}
