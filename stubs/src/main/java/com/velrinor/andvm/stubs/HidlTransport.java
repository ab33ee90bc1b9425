/*
 * Handles HIDL calls in memory within one process. HwBinder.transact hands the request straight to
 * the binder's onTransact. registerService asks the service for its descriptor through that same
 * path and then stores it in a static map that getService reads. Parcels keep values in write
 * order behind a read cursor, and blobs keep little-endian bytes plus child blobs by offset, which
 * readEmbeddedBuffer finds by handle among the parcel's buffers. A reply becomes readable only
 * after send, and verifySuccess then consumes its status before any other value.
 */
package com.velrinor.andvm.stubs;

import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the HIDL transport (libhwbinder and hwservicemanager), whose HwBinder, HwParcel
 * and HwBlob are native and do nothing in Robolectric. In memory and in one process: a parcel
 * keeps its typed values in order, a blob its bytes (little-endian) and its strings and child
 * blobs at their offsets, a transaction is handed to the binder's onTransact, and a registered
 * service is found again by descriptor and name.
 */
public final class HidlTransport {
    static final String BASE = "android.hidl.base@1.0::IBase";
    static final int INTERFACE_DESCRIPTOR = 256136003;

    private HidlTransport() {}

    /**
     * HwBinder: registerService records the service, transact runs onTransact. Registrations
     * live as long as the program's own classes (no reset between tests), as a service
     * registers once per process.
     */
    @Implements(value = HwBinder.class, isInAndroidSdk = false)
    public static class Binder {
        private static final Map<String, IHwBinder> SERVICES = new ConcurrentHashMap<>();
        @RealObject private HwBinder self;

        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected void __constructor__() {}

        @Implementation
        protected void transact(int code, HwParcel request, HwParcel reply, int flags)
                throws RemoteException {
            self.onTransact(code, request, reply, flags);
        }

        /** Registered under the descriptor the service itself reports, as hwservicemanager does. */
        @Implementation
        protected void registerService(String name) throws RemoteException {
            HwParcel request = new HwParcel();
            request.writeInterfaceToken(BASE);
            HwParcel reply = new HwParcel();
            self.transact(INTERFACE_DESCRIPTOR, request, reply, 0);
            reply.verifySuccess();
            SERVICES.put(reply.readString() + "/" + name, self);
        }

        @Implementation
        protected static IHwBinder getService(String descriptor, String name, boolean retry) {
            // The retry flag is ignored, so a service that has not registered yet fails at once,
            // where the platform waits for it when retry is set.
            IHwBinder service = SERVICES.get(descriptor + "/" + name);
            if (service == null) throw new NoSuchElementException(descriptor + "/" + name);
            return service;
        }
    }

    /** HwParcel: typed values in the order written; each read takes the next of its type. */
    @Implements(value = HwParcel.class, isInAndroidSdk = false)
    public static class Parcel {
        private final List<Object[]> values = new ArrayList<>();
        private int next;
        private boolean sent;

        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected void __constructor__() {}

        private void write(String kind, Object value) {
            values.add(new Object[] {kind, value});
        }

        private Object read(String kind) {
            if (next >= values.size()) {
                throw new IllegalStateException("read " + kind + " past the end of the parcel");
            }
            Object[] value = values.get(next++);
            // Each value keeps its kind, so a read of a different kind throws here. The platform's
            // parcel is an untyped stream and makes no such check.
            if (!kind.equals(value[0])) {
                throw new IllegalStateException("read " + kind + " where " + value[0] + " was written");
            }
            return value[1];
        }

        @Implementation protected void writeInterfaceToken(String value) { write("token", value); }
        @Implementation protected void writeStatus(int value) { write("status", value); }
        @Implementation protected void writeBool(boolean value) { write("bool", value); }
        @Implementation protected void writeInt32(int value) { write("int32", value); }
        @Implementation protected void writeString(String value) { write("string", value); }
        @Implementation protected void writeInt8Vector(byte[] value) { write("vec<int8>", value.clone()); }
        @Implementation protected void writeInt32Vector(int[] value) { write("vec<int32>", value.clone()); }
        @Implementation protected void writeStringVector(String[] value) { write("vec<string>", value.clone()); }
        @Implementation protected void writeStrongBinder(IHwBinder value) { write("binder", value); }
        @Implementation protected void writeBuffer(HwBlob value) { write("buffer", value); }

        @Implementation
        protected void enforceInterface(String descriptor) {
            Object token = read("token");
            if (!descriptor.equals(token)) {
                throw new SecurityException("interface " + token + " where " + descriptor + " was expected");
            }
        }

        /** A reply is readable once the callee has sent it; a non-zero transport status throws. */
        @Implementation
        protected void verifySuccess() {
            if (!sent) throw new IllegalStateException("no reply was sent");
            int status = (Integer) read("status");
            if (status != 0) throw new IllegalStateException("transport status " + status);
        }

        @Implementation protected void send() { sent = true; }
        @Implementation protected boolean readBool() { return (Boolean) read("bool"); }
        @Implementation protected int readInt32() { return (Integer) read("int32"); }
        @Implementation protected String readString() { return (String) read("string"); }
        @Implementation protected byte[] readInt8VectorAsArray() { return (byte[]) read("vec<int8>"); }
        @Implementation protected int[] readInt32VectorAsArray() { return (int[]) read("vec<int32>"); }
        @Implementation protected String[] readStringVectorAsArray() { return (String[]) read("vec<string>"); }
        @Implementation protected IHwBinder readStrongBinder() { return (IHwBinder) read("binder"); }

        @Implementation
        protected HwBlob readBuffer(long size) {
            return Blob.sized((HwBlob) read("buffer"), size);
        }

        /** The child blob that the blob with handle parentHandle holds at offset. */
        @Implementation
        protected HwBlob readEmbeddedBuffer(long size, long parentHandle, long offset, boolean nullable) {
            for (Object[] value : values) {
                HwBlob parent = "buffer".equals(value[0]) ? Blob.find((HwBlob) value[1], parentHandle) : null;
                if (parent == null) continue;
                HwBlob child = ((Blob) Shadow.extract(parent)).children.get(offset);
                if (child == null && nullable) return null;
                if (child == null) throw new IllegalStateException("no buffer at offset " + offset);
                return Blob.sized(child, size);
            }
            throw new IllegalStateException("no buffer with handle " + parentHandle);
        }
    }

    /**
     * HwBlob: its bytes, plus what a pointer in it refers to, by offset. A hidl_string (16 bytes)
     * holds its length at offset 8 and its UTF-8 bytes and NUL as a child blob.
     */
    @Implements(value = HwBlob.class, isInAndroidSdk = false)
    public static class Blob {
        private static final AtomicLong HANDLES = new AtomicLong();
        private final long handle = HANDLES.incrementAndGet();
        private final Map<Long, HwBlob> children = new HashMap<>();
        private ByteBuffer bytes;

        @Implementation
        protected static void __staticInitializer__() {}

        @Implementation
        protected void __constructor__(int size) {
            bytes = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        }

        static HwBlob sized(HwBlob blob, long size) {
            int actual = ((Blob) Shadow.extract(blob)).bytes.capacity();
            if (actual != size) {
                throw new IllegalStateException("buffer of " + actual + " bytes read as " + size);
            }
            return blob;
        }

        static HwBlob find(HwBlob blob, long handle) {
            Blob shadow = Shadow.extract(blob);
            if (shadow.handle == handle) return blob;
            for (HwBlob child : shadow.children.values()) {
                HwBlob found = find(child, handle);
                if (found != null) return found;
            }
            return null;
        }

        @Implementation protected long handle() { return handle; }
        @Implementation protected void putBool(long offset, boolean value) { bytes.put((int) offset, (byte) (value ? 1 : 0)); }
        @Implementation protected boolean getBool(long offset) { return bytes.get((int) offset) != 0; }
        @Implementation protected void putInt32(long offset, int value) { bytes.putInt((int) offset, value); }
        @Implementation protected int getInt32(long offset) { return bytes.getInt((int) offset); }
        @Implementation protected void putInt64(long offset, long value) { bytes.putLong((int) offset, value); }
        @Implementation protected long getInt64(long offset) { return bytes.getLong((int) offset); }
        @Implementation protected void putInt8Array(long offset, byte[] value) { bytes.put((int) offset, value); }

        @Implementation
        protected void copyToInt8Array(long offset, byte[] target, int size) {
            bytes.get((int) offset, target, 0, size);
        }

        @Implementation
        protected void putBlob(long offset, HwBlob child) {
            children.put(offset, child);
        }

        @Implementation
        protected void putString(long offset, String value) {
            byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_8);
            HwBlob data = new HwBlob(text.length);
            data.putInt8Array(0, text);
            children.put(offset, data);
            bytes.putInt((int) offset + 8, text.length - 1);
        }

        @Implementation
        protected String getString(long offset) {
            byte[] text = new byte[bytes.getInt((int) offset + 8)];
            children.get(offset).copyToInt8Array(0, text, text.length);
            return new String(text, StandardCharsets.UTF_8);
        }
    }
}
