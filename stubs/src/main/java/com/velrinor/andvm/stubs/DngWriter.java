/*
 * Copies the RAW16 pixels row by row into one contiguous strip, then writes a one-strip
 * little-endian DNG whose tags come from the characteristics kept by nativeInit and the
 * orientation from nativeSetOrientation. nativeInit must therefore run before nativeWriteImage.
 */
package com.velrinor.andvm.stubs;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.BlackLevelPattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DngCreator's native writer, which writes nothing in Robolectric: the RAW16 pixels
 * go into a DNG, a little-endian TIFF with one uncompressed CFA strip of the given size, tagged
 * with the camera's colour filter arrangement, black and white levels and orientation.
 */
@Implements(value = DngCreator.class, isInAndroidSdk = false)
public class DngWriter {
    private CameraMetadataNative characteristics;
    private int orientation = 1;

    @Implementation
    protected void nativeInit(CameraMetadataNative characteristics, CameraMetadataNative result,
            String captureTime) {
        // Only the characteristics are kept. The capture result and capture time are ignored here,
        // whereas the platform's writer takes tags such as the capture date and time from them.
        this.characteristics = characteristics;
    }

    @Implementation
    protected void nativeSetOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Implementation
    protected void nativeWriteImage(OutputStream out, int width, int height, ByteBuffer pixels,
            int rowStride, int pixelStride, long offset, boolean isDirect) throws IOException {
        byte[] strip = new byte[width * height * 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int at = (int) offset + row * rowStride + col * pixelStride;
                strip[(row * width + col) * 2] = pixels.get(at);
                strip[(row * width + col) * 2 + 1] = pixels.get(at + 1);
            }
        }
        Integer arrangement = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        // CFA colours: 0 red, 1 green, 2 blue, for RGGB, GRBG, GBRG and BGGR.
        int[][] patterns = {{0, 1, 1, 2}, {1, 0, 2, 1}, {1, 2, 0, 1}, {2, 1, 1, 0}};
        int[] cfa = patterns[arrangement == null || arrangement > 3 ? 0 : arrangement];
        BlackLevelPattern black = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        Integer white = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        out.write(new Tiff()
                .add(254, 4, 0)
                .add(256, 4, width)
                .add(257, 4, height)
                .add(258, 3, 16)
                .add(259, 3, 1)
                .add(262, 3, 32803)
                .ascii(271, "AndVM")
                .ascii(272, "AndVM virtual camera")
                .add(273, 4, Tiff.STRIP)
                .add(274, 3, orientation)
                .add(277, 3, 1)
                .add(278, 4, height)
                .add(279, 4, strip.length)
                .add(284, 3, 1)
                .add(33421, 3, 2, 2)
                .add(33422, 1, cfa)
                .add(50706, 1, 1, 4, 0, 0)
                .ascii(50708, "AndVM virtual camera")
                .add(50714, 4, black == null ? 0 : black.getOffsetForIndex(0, 0))
                .add(50717, 4, white == null ? 65535 : white)
                .write(strip));
    }

    /** A little-endian TIFF with one IFD (entries added in tag order) followed by its data. */
    static final class Tiff {
        /** The value of a StripOffsets entry: the offset of the data given to {@link #write}. */
        static final int STRIP = -1;
        private final List<int[]> entries = new ArrayList<>();
        private final List<byte[]> values = new ArrayList<>();

        /** Types: 1 BYTE, 2 ASCII, 3 SHORT, 4 LONG. */
        Tiff add(int tag, int type, int... items) {
            int size = type == 3 ? 2 : type == 4 ? 4 : 1;
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (int item : items) for (int b = 0; b < size; b++) value.write(item >> (8 * b));
            entries.add(new int[] {tag, type, items.length, items[0]});
            values.add(value.toByteArray());
            return this;
        }

        Tiff ascii(int tag, String text) {
            byte[] value = (text + "\0").getBytes(StandardCharsets.US_ASCII);
            entries.add(new int[] {tag, 2, value.length, 0});
            values.add(value);
            return this;
        }

        byte[] write(byte[] data) {
            int extra = 8 + 2 + entries.size() * 12 + 4;
            int end = extra;
            for (byte[] value : values) if (value.length > 4) end += (value.length + 1) & ~1;
            ByteBuffer out = ByteBuffer.allocate(end + data.length)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            out.put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short) entries.size());
            for (int i = 0; i < entries.size(); i++) {
                int[] entry = entries.get(i);
                byte[] value = entry[3] == STRIP && entry[0] == 273
                        ? new byte[] {(byte) end, (byte) (end >> 8), (byte) (end >> 16),
                                (byte) (end >> 24)}
                        : values.get(i);
                out.putShort((short) entry[0]).putShort((short) entry[1]).putInt(entry[2]);
                if (value.length > 4) {
                    out.putInt(extra);
                    out.put(extra, value);
                    extra += (value.length + 1) & ~1;
                } else {
                    out.put(value).put(new byte[4 - value.length]);
                }
            }
            out.putInt(0);
            out.put(end, data);
            return out.array();
        }
    }
}
