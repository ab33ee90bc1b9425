/*
 * Backs LocalSocket with a non-blocking JDK Unix-domain SocketChannel. Its streams wait on one
 * selector for reads and one for writes, and each call goes through open(), which rejects a closed
 * or unconnected socket.
 */
package com.velrinor.andvm.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the device's {@code LocalSocket}, whose native half does nothing in Robolectric
 * ("socket not created"): a stream socket over the JDK's Unix-domain {@link SocketChannel},
 * connected to the filesystem path the code names. {@code setSoTimeout} (before or after connect)
 * bounds each blocking read, which then throws {@link SocketTimeoutException}; a read at end of
 * stream returns -1.
 */
@Implements(LocalSocket.class)
public class UnixLocalSocket {
    private SocketChannel channel;
    private Selector readable;
    private Selector writable;
    private volatile int timeoutMillis;
    private boolean closed;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (this) {
            if (channel != null) throw new IOException("already connected");
            if (closed) throw new IOException("socket closed");
            // Android's LocalSocket also connects to ABSTRACT and RESERVED names; this stub
            // rejects both with an IOException.
            if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
                throw new IOException("only FILESYSTEM names are served: " + endpoint.getName());
            }
            SocketChannel opened = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
            opened.configureBlocking(false);
            readable = Selector.open();
            writable = Selector.open();
            opened.register(readable, SelectionKey.OP_READ);
            opened.register(writable, SelectionKey.OP_WRITE);
            channel = opened;
        }
    }

    @Implementation
    protected void setSoTimeout(int n) {
        // Android's LocalSocket hands the value to its socket as SO_TIMEOUT; this stub only keeps
        // it here for the read loop's wait.
        timeoutMillis = n;
    }

    @Implementation
    protected int getSoTimeout() {
        return timeoutMillis;
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return channel != null && !closed;
    }

    @Implementation
    protected synchronized boolean isClosed() {
        return closed;
    }

    @Implementation
    protected synchronized void close() throws IOException {
        closed = true;
        if (channel == null) return;
        channel.close();
        readable.close();
        writable.close();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        open().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        open().shutdownOutput();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        open();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (length == 0) return 0;
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                synchronized (readable) {
                    while (true) {
                        int read = open().read(buffer);
                        if (read != 0) return read;
                        int timeout = timeoutMillis;
                        if (readable.select(timeout) == 0 && timeout > 0) {
                            throw new SocketTimeoutException("read timed out after " + timeout + " ms");
                        }
                        readable.selectedKeys().clear();
                    }
                }
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        open();
        return new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                synchronized (writable) {
                    while (buffer.hasRemaining()) {
                        if (open().write(buffer) == 0) {
                            writable.select();
                            writable.selectedKeys().clear();
                        }
                    }
                }
            }
        };
    }

    private synchronized SocketChannel open() throws IOException {
        if (closed) throw new IOException("socket closed");
        if (channel == null) throw new IOException("socket not connected");
        return channel;
    }
}
