package com.velrinor.andvm.stubs;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for ImageReader's native buffer queue, which Robolectric's shadows leave without
 * pixels: the reader's Surface is attached to the camera ({@link VirtualCamera#attach}), each
 * frame the camera writes is queued as an image in the reader's format and size (YUV_420_888
 * planes with their strides, a JPEG file, RAW16), the listener is told as the native side would,
 * and acquire/close hand out and take back at most maxImages images.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class VirtualImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    /**
     * Every reader this stand-in made stays reachable: the finalizer's close would otherwise run
     * ImageReader's native close in a later test's configuration, on a reader that has no native
     * side, and crash the JVM.
     */
    private static final java.util.List<ImageReader> KEPT =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    @RealObject private ImageReader reader;
    private final ArrayDeque<Buffer> queued = new ArrayDeque<>();
    private Object weakReader;
    private Surface surface;
    private int acquired;

    /** One image's content: its format, size, timestamp and planes. */
    record Buffer(int format, int width, int height, long timestamp, ByteBuffer[] planes,
            int[] rowStrides, int[] pixelStrides) {}

    @Implementation
    protected void nativeInit(Object weakSelf, int width, int height, int maxImages, long usage,
            int hardwareBufferFormat, int dataSpace) {
        weakReader = weakSelf;
        KEPT.add(reader);
    }

    @Implementation
    protected synchronized Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface();
            VirtualCamera.attach(surface, this::write);
        }
        return surface;
    }

    @Implementation
    protected synchronized void nativeClose() {
        if (surface != null) VirtualCamera.detach(surface);
        queued.clear();
    }

    @Implementation
    protected synchronized int nativeImageSetup(android.media.Image image) {
        if (acquired >= reader.getMaxImages()) return ACQUIRE_MAX_IMAGES;
        Buffer buffer = queued.poll();
        if (buffer == null) return ACQUIRE_NO_BUFS;
        acquired++;
        ((Image) Shadow.extract(image)).buffer = buffer;
        ReflectionHelpers.setField(image, "mTimestamp", buffer.timestamp());
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(android.media.Image image) {
        acquired--;
        ((Image) Shadow.extract(image)).buffer = null;
    }

    @Implementation
    protected void nativeDiscardFreeBuffers() {}

    /** Writes one camera frame as the next image; the oldest waiting image makes room. */
    private void write(VirtualCamera.Frame frame) {
        int width = reader.getWidth(), height = reader.getHeight(), format = reader.getImageFormat();
        Buffer buffer;
        if (format == ImageFormat.YUV_420_888) {
            int stride = (width + 63) & ~63;
            byte[][] yuv = frame.yuv420(width, height, stride);
            int chroma = yuv[1].length - 1;
            buffer = new Buffer(format, width, height, frame.timestampNs, new ByteBuffer[] {
                    ByteBuffer.wrap(yuv[0]), ByteBuffer.wrap(yuv[1], 0, chroma).slice(),
                    ByteBuffer.wrap(yuv[1], 1, chroma).slice()},
                    new int[] {stride, stride, stride}, new int[] {1, 2, 2});
        } else if (format == ImageFormat.JPEG) {
            buffer = new Buffer(format, width, height, frame.timestampNs,
                    new ByteBuffer[] {ByteBuffer.wrap(frame.jpeg(width, height))},
                    new int[] {0}, new int[] {0});
        } else if (format == ImageFormat.RAW_SENSOR) {
            buffer = new Buffer(format, width, height, frame.timestampNs,
                    new ByteBuffer[] {ByteBuffer.wrap(frame.raw16(width, height, width * 2))},
                    new int[] {width * 2}, new int[] {2});
        } else {
            throw new IllegalArgumentException("Camera cannot write format " + format);
        }
        synchronized (this) {
            queued.add(buffer);
            while (queued.size() > reader.getMaxImages()) queued.poll();
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakReader));
    }

    /** The image side: planes, size and format come from the buffer the reader handed out. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image {
        @RealObject private Object image;
        private volatile Buffer buffer;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage)
                throws ClassNotFoundException {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, buffer.rowStrides()[i]),
                        ClassParameter.from(int.class, buffer.pixelStrides()[i]),
                        ClassParameter.from(ByteBuffer.class, buffer.planes()[i].duplicate())));
            }
            return planes;
        }

        @Implementation
        protected int nativeGetWidth() {
            return buffer.width();
        }

        @Implementation
        protected int nativeGetHeight() {
            return buffer.height();
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return buffer.format();
        }
    }
}
