/*
 * Drives the vibrator facade end to end. main registers an IVibratorManager, setup takes vibrator
 * 1 from it, and each test starts a host on the facade's socket before calling through the binder.
 * VibratorDaemon acts as a complete host built from a capabilities table. ScriptedHost instead
 * decodes each 24-byte little-endian request header and answers with bytes the test builds, so a
 * reply can be made to disagree with its request. connect must run after each new host so that the
 * facade reconnects before any assertion.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.vibrator.CompositeEffect;
import android.hardware.vibrator.IVibrator;
import android.hardware.vibrator.IVibratorCallback;
import android.hardware.vibrator.IVibratorManager;
import android.os.ServiceManager;

import com.velrinor.andvm.stubs.BinderTransactions;
import com.velrinor.andvm.stubs.RealTimeClock;
import com.velrinor.andvm.stubs.ServiceRegistry;
import com.velrinor.andvm.stubs.UnixLocalSocket;
import com.velrinor.andvm.stubs.UnixSocketHost;
import com.velrinor.andvm.stubs.VibratorDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** The vibrator facade through its main and the registered binders, against a host on the socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistry.class, RealTimeClock.class, BinderTransactions.class,
        UnixLocalSocket.class})
public class AndVMLegacyVibratorServiceTest {
    // Capability table handed to VibratorDaemon. The tests rely only on what the facade reports
    // back from it: 39 as capabilities, effects 0, 1, 2, 5 and primitives 0, 1, 7.
    private static final int[] CAPABILITIES = {39, 39, 0, 12, 0, 0, 0, 0, 0, 8, 0};
    private AutoCloseable host;
    private IVibrator vibrator;

    @Before
    public void start() {
        AndVMLegacyVibratorService.main(new String[0]);
        IVibratorManager manager = IVibratorManager.Stub.asInterface(
                ServiceManager.getService("android.hardware.vibrator.IVibratorManager/default"));
        try {
            assertArrayEquals(new int[] {1}, manager.getVibratorIds());
            vibrator = manager.getVibrator(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() throws Exception {
        // Stays null if building the host threw before connect could store it.
        if (host != null) host.close();
    }

    @Test
    public void forwardsCapabilitiesAndCallsBackWhenTheHostDurationEnds() throws Exception {
        connect(new VibratorDaemon(CAPABILITIES));
        assertEquals(39, vibrator.getCapabilities());
        assertArrayEquals(new int[] {0, 1, 2, 5}, vibrator.getSupportedEffects());
        assertArrayEquals(new int[] {0, 1, 7}, vibrator.getSupportedPrimitives());
        CountDownLatch done = new CountDownLatch(1);
        long start = System.nanoTime();
        // The callback must fire no sooner than the 300 ms requested, so the facade is waiting out
        // the duration rather than completing at once.
        vibrator.on(300, callback(done::countDown));
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
        assertThrows(IllegalArgumentException.class, () -> vibrator.on(0, null));
    }

    @Test
    public void newerRequestDropsTheOlderCallback() throws Exception {
        connect(new VibratorDaemon(CAPABILITIES));
        AtomicInteger first = new AtomicInteger();
        CountDownLatch second = new CountDownLatch(1);
        // The second request replaces the first. After 400 ms, well past the first request's 200
        // ms, the first callback must still not have run.
        vibrator.on(200, callback(first::incrementAndGet));
        vibrator.on(50, callback(second::countDown));
        assertTrue(second.await(1, TimeUnit.SECONDS));
        Thread.sleep(400);
        assertEquals(0, first.get());
    }

    @Test
    public void rejectsRepliesThatDoNotMatchTheRequest() throws Exception {
        ScriptedHost scripted = new ScriptedHost();
        connect(scripted);
        // Each row spoils one reply field: a wrong magic, operation + 1, a declared length of 6 or
        // 52 against the 8 body bytes actually sent, or sequence + 1.
        int[][] faults = {{0x12345678, 0, 8, 0}, {0x42564941, 1, 8, 0},
                {0x42564941, 0, 6, 0}, {0x42564941, 0, 52, 0}, {0x42564941, 0, 8, 1}};
        for (int[] fault : faults) {
            scripted.reply = request -> reply(fault[0], request.operation + fault[1],
                    request.sequence + fault[3], fault[2], 0, 500);
            IllegalStateException failure = assertThrows(IllegalStateException.class,
                    () -> vibrator.on(500, null));
            assertEquals("Host vibrator transport failed", failure.getMessage());
        }
        // A matching reply afterwards must succeed, so none of the faults left the facade unable
        // to talk to the host.
        scripted.reply = request -> reply(0x42564941, request.operation, request.sequence, 8, 0, 500);
        vibrator.on(500, null);
    }

    @Test
    public void mapsHostStatuses() throws Exception {
        ScriptedHost scripted = new ScriptedHost();
        connect(scripted);
        // These replies carry a single 4-byte status. -1 maps to UnsupportedOperationException, -2
        // to IllegalArgumentException, and 7 to IllegalStateException.
        scripted.reply = request -> reply(0x42564941, request.operation, request.sequence, 4, -1);
        assertThrows(UnsupportedOperationException.class, () -> vibrator.perform(3, (byte) 1, null));
        scripted.reply = request -> reply(0x42564941, request.operation, request.sequence, 4, -2);
        assertThrows(IllegalArgumentException.class, () -> vibrator.setAmplitude(0.5f));
        scripted.reply = request -> reply(0x42564941, request.operation, request.sequence, 4, 7);
        assertThrows(IllegalStateException.class, vibrator::off);
    }

    @Test
    public void composeSendsPrimitiveScaleDelayInTheHostOrder() throws Exception {
        ScriptedHost scripted = new ScriptedHost();
        connect(scripted);
        scripted.reply = request -> reply(0x42564941, request.operation, request.sequence, 8, 0, 30);
        CompositeEffect effect = new CompositeEffect();
        effect.delayMs = 40;
        effect.primitive = 7;
        effect.scale = 0.5f;
        vibrator.compose(new CompositeEffect[] {effect}, null);
        // For one effect with delay 40, primitive 7 and scale 0.5, operation 5 carries 1, 7, 0.5f,
        // 40. That is the count first, then primitive, scale and delay, 4 bytes each,
        // little-endian.
        ByteBuffer body = ByteBuffer.wrap(scripted.lastBody).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(5, scripted.lastOperation);
        assertEquals(1, body.getInt());
        assertEquals(7, body.getInt());
        assertEquals(0.5f, body.getFloat(), 0f);
        assertEquals(40, body.getInt());
    }

    /** Starts the host, then lets the facade drop any connection to an earlier one. */
    private void connect(AutoCloseable started) {
        // Stored before the probing request so that stop closes it whatever off does.
        host = started;
        try {
            vibrator.off();
        } catch (Exception reconnecting) {
            // The first request after a host change fails on the old connection.
        }
    }

    // Only the binder returned by asBinder reaches the facade, so onComplete is implemented on
    // that Stub rather than on the Default wrapper.
    private static IVibratorCallback callback(Runnable onComplete) {
        return new IVibratorCallback.Default() {
            final IVibratorCallback.Stub stub = new IVibratorCallback.Stub() {
                @Override
                public void onComplete() {
                    onComplete.run();
                }

                @Override
                public int getInterfaceVersion() {
                    return VERSION;
                }

                @Override
                public String getInterfaceHash() {
                    return HASH;
                }
            };

            @Override
            public android.os.IBinder asBinder() {
                return stub;
            }
        };
    }

    // Builds a reply with a 24-byte header: magic, version 2, header size 24, the operation with
    // its top bit set, declared body length, sequence and a zero int. The body ints follow. Length
    // is written as given rather than derived, so tests can make it wrong. For example, length 8
    // with body {0, 500} yields 32 bytes.
    private static byte[] reply(int magic, int operation, int sequence, int length, int... body) {
        ByteBuffer reply = ByteBuffer.allocate(24 + 4 * body.length).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(magic).putShort((short) 2).putShort((short) 24)
                .putInt(operation | 0x80000000).putInt(length).putInt(sequence).putInt(0);
        for (int value : body) reply.putInt(value);
        return reply.array();
    }

    private static final class Request {
        int operation;
        int sequence;
    }

    /** A host that answers each request with the bytes the test scripts. */
    private static final class ScriptedHost extends UnixSocketHost {
        /**
         * Default reply: a 4-byte status 0 echoing whatever operation and sequence came in.
         */
        volatile Function<Request, byte[]> reply =
                request -> reply(0x42564941, request.operation, request.sequence, 4, 0);
        /**
         * Written by serve and read by the test thread, hence volatile.
         */
        volatile int lastOperation;
        volatile byte[] lastBody;

        ScriptedHost() throws IOException {
            super(VibratorDaemon.SOCKET);
            listen("scripted-vibrator-host");
        }

        @Override
        protected void serve(SocketChannel client) throws IOException {
            // Answers requests one after another on one connection until a read reaches end of
            // stream and throws.
            while (true) {
                ByteBuffer header = read(client, 24);
                Request request = new Request();
                // Skips the magic and the two shorts; operation, body length and sequence sit at
                // offsets 8, 12 and 16.
                header.position(8);
                request.operation = header.getInt();
                int length = header.getInt();
                request.sequence = header.getInt();
                // The body must be consumed before replying, or its bytes would be read as the
                // next header.
                lastBody = read(client, length).array();
                lastOperation = request.operation;
                client.write(ByteBuffer.wrap(reply.apply(request)));
            }
        }

        /**
         * Loops until exactly the requested count is read, and throws if the peer closes first. A
         * count of 0 returns an empty buffer without reading. flip leaves the buffer readable from
         * offset 0.
         */
        private static ByteBuffer read(SocketChannel client, int bytes) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.hasRemaining()) {
                if (client.read(buffer) < 0) throw new IOException("closed");
            }
            return buffer.flip();
        }
    }
}
