/*
 * Decodes a captured JPEG, checks its decoded size against the configured stream size, and applies
 * the EXIF orientation tag to build an upright bitmap. If a camera_orientation extra was given, it
 * also checks that bitmap against the requested orientation. It then gathers luma statistics
 * through CameraProbeControls.pixelStatistics, saves the oriented image as camera-oriented.jpg in
 * the output directory, and rejects near-black or uniform frames. Both bitmaps are recycled in the
 * finally block, so only the JSON result outlives the call.
 */
package com.velrinor.andvm.guestprobe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

final class CameraJpegProbe {
    private CameraJpegProbe() {}

    /**
     * Every failure is an IllegalStateException, except an invalid camera_orientation value, which
     * comes from CameraProbeControls. The oriented JPEG is written before the brightness check, so
     * a rejected dark frame still leaves an image on disk to inspect.
     */
    static JSONObject inspect(File source, Size expected, Intent arguments, File outputDirectory)
            throws Exception {
        Bitmap encoded = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (encoded == null) throw new IllegalStateException("JPEG cannot be decoded");
        // Starts as the same object as the decoded bitmap and is replaced only when a non-identity
        // EXIF transform is applied. The finally block compares references so one bitmap is never
        // recycled twice.
        Bitmap oriented = encoded;
        try {
            boolean exactSize = encoded.getWidth() == expected.getWidth()
                    && encoded.getHeight() == expected.getHeight();
            // A swapped size is also accepted; for example, a 640x480 stream may decode as 480x640
            // when the device wrote the pixels already rotated.
            boolean deviceRotatedSize = encoded.getWidth() == expected.getHeight()
                    && encoded.getHeight() == expected.getWidth();
            if (!exactSize && !deviceRotatedSize) {
                throw new IllegalStateException("JPEG decoded size differs from configured stream");
            }
            ExifInterface exif = new ExifInterface(source.getAbsolutePath());
            // A missing orientation tag reads as ORIENTATION_NORMAL, which leaves the matrix at
            // identity so no copy is made.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix rotation = new Matrix();
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> rotation.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> rotation.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> rotation.setRotate(270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotation.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotation.setScale(1, -1);
                // Transpose and transverse are built as a rotation followed by a horizontal
                // mirror; postScale applies the mirror after the rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    rotation.setRotate(90);
                    rotation.postScale(-1, 1);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    rotation.setRotate(270);
                    rotation.postScale(-1, 1);
                }
                // Normal and undefined values keep the identity matrix.
                default -> {
                }
            }
            if (!rotation.isIdentity()) {
                // The copy takes the rotated bounds, so 90 or 270 turns a 640x480 bitmap into
                // 480x640; the final true enables filtering.
                oriented = Bitmap.createBitmap(encoded, 0, 0, encoded.getWidth(),
                        encoded.getHeight(), rotation, true);
            }
            // Returns 0 when the extra is absent and throws for values other than 0, 90, 180 or
            // 270; the value is reported in the statistics either way.
            int requestedOrientation = CameraProbeControls.orientation(arguments);
            if (arguments.hasExtra("camera_orientation")) {
                // For 90 or 270 the expected upright size is the stream size with its sides
                // swapped: a 640x480 stream requested at 90 must yield a 480x640 oriented bitmap.
                boolean sideways = requestedOrientation == 90 || requestedOrientation == 270;
                int effectiveWidth = sideways ? expected.getHeight() : expected.getWidth();
                int effectiveHeight = sideways ? expected.getWidth() : expected.getHeight();
                if (oriented.getWidth() != effectiveWidth
                        || oriented.getHeight() != effectiveHeight) {
                    throw new IllegalStateException(
                            "JPEG effective pixel dimensions do not match requested orientation="
                                    + requestedOrientation);
                }
            }
            JSONObject statistics = CameraProbeControls.pixelStatistics(oriented)
                    .put("encodedWidth", encoded.getWidth())
                    .put("encodedHeight", encoded.getHeight())
                    .put("orientedWidth", oriented.getWidth())
                    .put("orientedHeight", oriented.getHeight())
                    .put("exifOrientation", exifOrientation)
                    .put("requestedOrientation", requestedOrientation)
                    .put("orientationValidation", "decoded dimensions and applied EXIF; "
                            + "known upright scene required to distinguish 0 from 180 degrees");
            try (FileOutputStream output =
                    new FileOutputStream(new File(outputDirectory, "camera-oriented.jpg"))) {
                if (!oriented.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                    throw new IllegalStateException("Cannot save oriented JPEG");
                }
            }
            // The thresholds apply to the sampled 0-255 luma: a maximum of 4 or less, or a
            // max-minus-min range of 3 or less, counts as black or uniform.
            if (statistics.getInt("maxLuma") <= 4 || statistics.getInt("lumaRange") <= 3) {
                throw new IllegalStateException(
                        "Decoded JPEG is black/uniform; keep a lit scene in view");
            }
            return statistics;
        } finally {
            if (oriented != encoded) oriented.recycle();
            encoded.recycle();
        }
    }
}
