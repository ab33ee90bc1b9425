/*
 * Registers binder services for the vibrator and vibrator-manager AIDL interfaces and carries out
 * their calls by exchanging fixed-format little-endian packets with a host process over a
 * filesystem Unix socket. main registers both binders, writes a ready marker and then serves
 * transactions on the binder thread pool. All interface calls and the delayed completion callbacks
 * run under one shared lock, which guards the lazily opened socket, the request sequence counter
 * and the pending-callback state. Calls that start a vibration go through execute, which schedules
 * the caller's completion callback after the duration the host reports; a newer request or a
 * transport failure cancels it.
 */
package com.velrinor.andvm.wifi;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.os.BinderInternal;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AndVMLegacyVibratorService {
    /**
     * Created empty, or truncated, only after both services are registered, so its presence
     * signals that they are reachable.
     */
    private static final String READY_MARKER = "/dev/.andvm-vibrator-ready";

    private static final String MANAGER_SERVICE =
        "android.hardware.vibrator.IVibratorManager/default";
    private static final String VIBRATOR_SERVICE =
        "android.hardware.vibrator.IVibrator/default";
    private static final String MANAGER_DESCRIPTOR =
        "android.hardware.vibrator.IVibratorManager";
    private static final String VIBRATOR_DESCRIPTOR =
        "android.hardware.vibrator.IVibrator";
    private static final String TAG = "AndVM-LegacyVibrator";
    private static final String SOCKET_PATH =
        "/data/andvm-display/vibrator.sock";

    /**
     * The only vibrator id the manager lists and accepts.
     */
    private static final int VIBRATOR_ID = 1;
    /**
     * Upper bound in milliseconds, both for requested on-durations and for any duration the host
     * returns.
     */
    private static final int MAX_DURATION = 60000;
    /**
     * Size of both the request and the reply header; the reply header is read back into the
     * request's header array.
     */
    private static final int PACKET_BYTES = 24;

    /**
     * Serializes every interface call with the scheduled callbacks, so socket I/O, sequence,
     * pendingCallback and generation are never touched concurrently.
     */
    private static final Object LOCK = new Object();
    /**
     * One thread runs all delayed completion callbacks, in schedule order.
     */
    private static final ScheduledExecutorService completion =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Opened on first request and set back to null after any transport failure, so the next
     * request reconnects.
     */
    private static LocalSocket socket;
    /**
     * Incremented per request; the reply must echo it exactly, and wrapping past the int maximum
     * does not change the check.
     */
    private static int sequence;
    private static ScheduledFuture<?> pendingCallback;
    /**
     * Bumped by every cancelCallback; a scheduled callback fires only if this still equals the
     * value captured when it was scheduled.
     */
    private static long generation;

    private AndVMLegacyVibratorService() {}

    public static void main(String[] arguments) {
        try {
            var vibrator = new VibratorBinder();
            ServiceManager.addService(VIBRATOR_SERVICE, vibrator);
            // The manager wraps the same vibrator instance, so its vibrator lookup hands out the
            // binder registered above.
            ServiceManager.addService(MANAGER_SERVICE, new ManagerBinder(vibrator));

            // The marker is written only after both registrations, and sync forces it to storage
            // before readiness is reported.
            try (var marker = new FileOutputStream(READY_MARKER, false)) {
                marker.getFD().sync();
            }

            System.out.println("ANDVM_UMK_LEGACY_VIBRATOR state=registered services="
                + VIBRATOR_SERVICE + "," + MANAGER_SERVICE);
            // Blocks, serving incoming transactions on this thread.
            BinderInternal.joinThreadPool();
        } catch (Throwable failure) {
            // Any startup failure, including a failed stability mark or registration, ends the
            // process with status 1.
            Log.e(TAG, "Unable to start Android 12 vibrator facade", failure);
            failure.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Serves the vibrator interface: each call is validated locally, then turned into one host
     * request whose reply fills the Parcel.
     */
    private static final class VibratorBinder extends StableBinder {
        VibratorBinder() {
            super(VIBRATOR_DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            // The lock is held across socket I/O, so a slow host (up to the 250 ms read timeout)
            // delays every other call.
            synchronized (LOCK) {
                switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                    case 0 -> {
                        reply.writeNoException();
                        // Returns the first of the eleven values in the host's capability reply.
                        reply.writeInt(capabilities()[0]);
                    }
                    case 1 -> {
                        // Stopping drops any pending completion callback before sending host
                        // operation 2 with an empty payload.
                        cancelCallback();
                        request(2, new byte[0]);
                        reply.writeNoException();
                    }
                    case 2 -> {
                        var milliseconds = data.readInt();
                        // The duration must be 1..60000 ms; execute() applies the same upper bound
                        // to the host's reply.
                        if (milliseconds < 1 || milliseconds > MAX_DURATION) {
                            throw new IllegalArgumentException("Invalid duration");
                        }
                        // A null callback is allowed; execute then schedules nothing.
                        var callback = data.readStrongBinder();
                        execute(1, buffer(Integer.BYTES).putInt(milliseconds).array(), callback);
                        reply.writeNoException();
                    }
                    case 3 -> {
                        var effectId = data.readInt();
                        var strength = data.readInt();
                        // Only strength is checked here; the effect id goes to the host unchecked,
                        // and the host can refuse it with status -1 or -2.
                        if (strength < 0 || strength > 2) {
                            throw new IllegalArgumentException("Invalid strength");
                        }
                        var callback = data.readStrongBinder();
                        // The host-reported effect duration is returned to the caller.
                        var duration = execute(4,
                            buffer(Integer.BYTES * 2).putInt(effectId).putInt(strength).array(),
                            callback);
                        reply.writeNoException();
                        reply.writeInt(duration);
                    }
                    case 4, 9 -> {
                        var caps = capabilities();
                        var supported = new ArrayList<Integer>();
                        if (code - IBinder.FIRST_CALL_TRANSACTION == 4) {
                            // Supported effects come as a bit mask.
                            for (var id = 0; id <= 21; id++) {
                                if ((caps[1] & (1 << id)) != 0) supported.add(id);
                            }
                        } else {
                            // Primitive durations start at index 2; primitive 0 is always listed.
                            for (var id = 0; id <= 8; id++) {
                                // Values 2..10 hold durations for primitives 0..8; for example a
                                // positive value at index 5 lists primitive 3.
                                if (id == 0 || caps[id + 2] > 0) supported.add(id);
                            }
                        }
                        var result = new int[supported.size()];
                        for (var index = 0; index < result.length; index++) {
                            result[index] = supported.get(index);
                        }
                        reply.writeNoException();
                        reply.writeIntArray(result);
                    }
                    case 5 -> {
                        var amplitude = data.readFloat();
                        // Amplitude must lie in (0, 1]; NaN and infinities are rejected.
                        if (!Float.isFinite(amplitude) || amplitude <= 0 || amplitude > 1) {
                            throw new IllegalArgumentException("Invalid amplitude");
                        }
                        request(3, buffer(Float.BYTES).putFloat(amplitude).array());
                        reply.writeNoException();
                    }
                    case 7, 8 -> {
                        reply.writeNoException();
                        // These fixed limits match the checks in case 11: delay at most 1000 and
                        // at most 256 primitives.
                        reply.writeInt(code - IBinder.FIRST_CALL_TRANSACTION == 7 ? 1000 : 256);
                    }
                    case 10 -> {
                        var primitive = data.readInt();
                        var caps = capabilities();
                        // Primitive 0 passes even when its reported duration is zero, and that
                        // zero is returned.
                        if (primitive < 0 || primitive > 8
                                || (primitive != 0 && caps[primitive + 2] <= 0)) {
                            throw new UnsupportedOperationException("Primitive unavailable");
                        }
                        reply.writeNoException();
                        reply.writeInt(caps[primitive + 2]);
                    }
                    case 11 -> {
                        var size = data.readInt();
                        if (size < 1 || size > 256) {
                            throw new IllegalArgumentException("Invalid composition size");
                        }
                        // Payload is a count followed by 12 bytes per primitive; size 2 gives 4 +
                        // 24 = 28 bytes.
                        var payload = buffer(Integer.BYTES + size * 12).putInt(size);
                        for (var index = 0; index < size; index++) {
                            // Each array element starts with a non-null marker that must be 1.
                            if (data.readInt() != 1) throw new IllegalArgumentException("Null primitive");
                            var position = data.dataPosition();
                            var byteSize = data.readInt();
                            // byteSize counts its own int plus the three fields, hence at least
                            // 16, and must not run past the end of the Parcel.
                            if (byteSize < 16 || byteSize > data.dataSize() - position) {
                                throw new IllegalArgumentException("Invalid parcelable size");
                            }
                            var delay = data.readInt();
                            var primitive = data.readInt();
                            var scale = data.readFloat();
                            if (delay < 0 || delay > 1000 || primitive < 0 || primitive > 8
                                    || !Float.isFinite(scale) || scale < 0 || scale > 1) {
                                throw new IllegalArgumentException("Invalid primitive");
                            }
                            // Jumps to the element's end so any trailing fields are skipped.
                            data.setDataPosition(position + byteSize);
                            // Host order is primitive, scale, delay, unlike the Parcel order
                            // delay, primitive, scale.
                            payload.putInt(primitive).putFloat(scale).putInt(delay);
                        }
                        var callback = data.readStrongBinder();
                        execute(5, payload.array(), callback);
                        reply.writeNoException();
                    }
                    case 12, 22 -> {
                        // Both calls answer with an empty list and never reach the host.
                        reply.writeNoException();
                        reply.writeIntArray(new int[0]);
                    }
                    default -> throw new UnsupportedOperationException(
                        "Vibrator operation unavailable: " + (code - IBinder.FIRST_CALL_TRANSACTION));
                }
            }
            return true;
        }
    }

    /**
     * Serves the manager interface with a single vibrator; only its stop call reaches the host.
     */
    private static final class ManagerBinder extends StableBinder {
        private final IBinder vibrator;

        ManagerBinder(IBinder vibrator) {
            super(MANAGER_DESCRIPTOR);
            this.vibrator = vibrator;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            synchronized (LOCK) {
                switch (code - IBinder.FIRST_CALL_TRANSACTION) {
                    case 0 -> {
                        reply.writeNoException();
                        // Reports no manager capabilities.
                        reply.writeInt(0);
                        return true;
                    }
                    case 1 -> {
                        reply.writeNoException();
                        reply.writeIntArray(new int[] {VIBRATOR_ID});
                        return true;
                    }
                    case 2 -> {
                        // Any id other than 1 is rejected.
                        if (data.readInt() != VIBRATOR_ID) {
                            throw new IllegalArgumentException("Unknown vibrator");
                        }
                        reply.writeNoException();
                        reply.writeStrongBinder(vibrator);
                        return true;
                    }
                    case 3, 4 -> throw new UnsupportedOperationException(
                        "Synchronized vibration unavailable");
                    case 5 -> {
                        // Same stop path as the vibrator: cancel the callback, then host operation
                        // 2.
                        cancelCallback();
                        request(2, new byte[0]);
                        reply.writeNoException();
                        return true;
                    }
                    default -> {
                        // Other codes fall through to Binder's own handling, still under the lock.
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }
        }
    }

    /**
     * Marks each binder VINTF-stable and answers the interface token, version and hash
     * transactions that both services share.
     */
    private abstract static class StableBinder extends Binder {
        /**
         * 16777215 is 0x00FFFFFF, the highest user transaction code; the hash code sits one below
         * it.
         */
        static final int TRANSACTION_GET_INTERFACE_VERSION = 16777215;
        static final int TRANSACTION_GET_INTERFACE_HASH = 16777214;
        private final String descriptor;

        StableBinder(String descriptor) {
            this.descriptor = descriptor;
            try {
                // markVintfStability is reached by reflection; if it fails, construction throws
                // and main exits.
                Binder.class.getDeclaredMethod("markVintfStability").invoke(this);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(
                    "Unable to mark legacy Vibrator Binder stable", failure);
            }
            // With a null owner, queryLocalInterface yields null while the descriptor is still
            // recorded for the binder.
            attachInterface(null, descriptor);
        }

        /**
         * Returns true when the call is fully answered; false leaves dispatch to the subclass.
         * Codes in the user range must carry this descriptor's token or enforceInterface throws.
         */
        final boolean handleStableTransaction(int code, Parcel data, Parcel reply) {
            if (code >= FIRST_CALL_TRANSACTION && code <= TRANSACTION_GET_INTERFACE_VERSION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code == TRANSACTION_GET_INTERFACE_VERSION) {
                reply.writeNoException();
                // Interface version is always 1.
                reply.writeInt(1);
                return true;
            }
            if (code == TRANSACTION_GET_INTERFACE_HASH) {
                reply.writeNoException();
                reply.writeString("andvm-android12-vibrator-v2");
                return true;
            }
            return false;
        }
    }

    /**
     * Every packet field is little-endian, both outgoing and incoming.
     */
    private static ByteBuffer buffer(int bytes) {
        return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * generation is bumped even with nothing pending; cancel(false) does not interrupt a task
     * already running, which then blocks on LOCK and exits on the generation mismatch.
     */
    private static void cancelCallback() {
        generation++;
        if (pendingCallback != null) pendingCallback.cancel(false);
        pendingCallback = null;
    }

    /**
     * Cancels the previous callback, sends the request, checks that the reply is exactly one
     * duration in 0..60000 ms, then schedules the callback after that duration and returns it.
     */
    private static int execute(int operation, byte[] parameter, IBinder callback) {
        cancelCallback();
        var duration = request(operation, parameter);
        if (duration.length != 1 || duration[0] < 0 || duration[0] > MAX_DURATION) {
            throw new IllegalStateException("Invalid Host duration");
        }
        // Captured after cancelCallback and the request, so this call owns the current generation.
        var requestGeneration = generation;
        if (callback != null) {
            // Notify the callback once the host-reported duration has elapsed,
            // unless a newer request superseded this one.
            pendingCallback = completion.schedule(() -> {
                synchronized (LOCK) {
                    if (generation != requestGeneration) return;
                    var data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("android.hardware.vibrator.IVibratorCallback");
                        // One-way transaction with no reply Parcel, sent while LOCK is held.
                        callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null,
                            IBinder.FLAG_ONEWAY);
                    } catch (RemoteException failure) {
                        Log.w(TAG, "Vibrator callback disconnected", failure);
                    } finally {
                        data.recycle();
                        // Reached only for the current generation, so it never clears a newer
                        // request's future.
                        pendingCallback = null;
                    }
                }
            }, duration[0], TimeUnit.MILLISECONDS);
        }
        return duration[0];
    }

    private static int[] capabilities() {
        var reply = request(0, new byte[0]);
        // Eleven values means a 48-byte body (status plus 11 ints), the largest reply request
        // accepts.
        if (reply.length != 11) throw new IllegalStateException("Invalid Host capabilities");
        return reply;
    }

    private static int[] request(int operation, byte[] parameter) {
        try {
            // The 250 ms read timeout makes a silent host raise an IOException, which closes the
            // connection.
            if (socket == null) {
                socket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                socket.setSoTimeout(250);
                socket.connect(new LocalSocketAddress(
                    SOCKET_PATH, LocalSocketAddress.Namespace.FILESYSTEM));
            }

            // Header: magic, version, header size, operation, payload length, sequence, reserved.
            var requestId = ++sequence;
            // Header is 4 + 2 + 2 + 4 × 4 = 24 bytes; the magic is 0x42564941 and the version is
            // 2.
            var header = buffer(PACKET_BYTES).putInt(0x42564941).putShort((short) 2)
                .putShort((short) PACKET_BYTES).putInt(operation).putInt(parameter.length)
                .putInt(requestId).putInt(0).array();
            socket.getOutputStream().write(header);
            socket.getOutputStream().write(parameter);
            socket.getOutputStream().flush();

            // The reply header must repeat the magic, version and size, with the operation's top
            // bit set: operation 4 comes back as 0x80000004.
            readFully(socket.getInputStream(), header);
            var reply = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (reply.getInt() != 0x42564941 || reply.getShort() != 2
                    || reply.getShort() != PACKET_BYTES
                    || reply.getInt() != (operation | 0x80000000)) {
                throw new IOException("Invalid Host reply");
            }
            var replyLength = reply.getInt();
            // Body length must be 4..48 and a multiple of 4; the sequence must match and the
            // reserved field must be zero.
            if (replyLength < Integer.BYTES || replyLength > Integer.BYTES * 12
                    || replyLength % Integer.BYTES != 0
                    || reply.getInt() != requestId || reply.getInt() != 0) {
                throw new IOException("Invalid Host reply length/sequence");
            }
            var body = new byte[replyLength];
            readFully(socket.getInputStream(), body);
            var bodyBuffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            var status = bodyBuffer.getInt();
            // Statuses -1 and -2 throw without closing the socket because they are not
            // IOExceptions; any other nonzero status closes it.
            if (status == -1) throw new UnsupportedOperationException("Host vibrator effect unavailable");
            if (status == -2) throw new IllegalArgumentException("Host rejected vibrator arguments");
            if (status != 0) throw new IOException("Host vibrator unavailable");
            // Status is dropped from the result: replyLength 8 yields one int.
            var ints = new int[replyLength / Integer.BYTES - 1];
            for (var index = 0; index < ints.length; index++) ints[index] = bodyBuffer.getInt();
            return ints;
        } catch (IOException failure) {
            // On transport failure the pending callback is dropped and the socket is discarded,
            // then a runtime exception reaches the binder caller.
            cancelCallback();
            if (socket != null) try { socket.close(); } catch (IOException ignored) {}
            socket = null;
            throw new IllegalStateException("Host vibrator transport failed", failure);
        }
    }

    /**
     * read may return fewer bytes than asked, so it loops until the array is full; end of stream
     * throws instead.
     */
    private static void readFully(InputStream input, byte[] output) throws IOException {
        for (var offset = 0; offset < output.length;) {
            var read = input.read(output, offset, output.length - offset);
            if (read < 0) throw new EOFException("Host vibrator disconnected");
            offset += read;
        }
    }
}
