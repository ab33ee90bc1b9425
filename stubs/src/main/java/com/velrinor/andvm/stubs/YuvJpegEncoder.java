/*
 * Handles YuvImage's native JPEG step by converting each NV21 or YUY2 pixel to ARGB and
 * compressing that bitmap with Bitmap.compress, so the JPEG is built from RGB rather than encoded
 * from the YUV planes directly.
 */
package com.velrinor.andvm.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stand-in for YuvImage's native JPEG encoder, which Robolectric leaves empty (compressToJpeg
 * returns false): converts the NV21 or YUY2 pixels to RGB and hands them to Robolectric's own
 * JPEG encoder through Bitmap.compress.
 */
@Implements(value = YuvImage.class, isInAndroidSdk = false)
public class YuvJpegEncoder {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y, u, v;
                if (format == ImageFormat.NV21) {
                    y = yuv[offsets[0] + row * strides[0] + col] & 255;
                    int chroma = offsets[1] + (row / 2) * strides[1] + (col & ~1);
                    v = yuv[chroma] & 255;
                    u = yuv[chroma + 1] & 255;
                } else if (format == ImageFormat.YUY2) {
                    int pair = offsets[0] + row * strides[0] + (col & ~1) * 2;
                    y = yuv[pair + (col & 1) * 2] & 255;
                    u = yuv[pair + 1] & 255;
                    v = yuv[pair + 3] & 255;
                } else {
                    return false;
                }
                int r = clamp(y + (359 * (v - 128) >> 8));
                int g = clamp(y - ((88 * (u - 128) + 183 * (v - 128)) >> 8));
                int b = clamp(y + (454 * (u - 128) >> 8));
                argb[row * width + col] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            bitmap.recycle();
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
