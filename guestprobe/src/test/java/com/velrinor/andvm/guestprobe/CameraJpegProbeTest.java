package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The JPEG inspection: decoded size, EXIF orientation applied, requested orientation, luma. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJpegProbeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A 64x48 JPEG, a gradient (or black), tagged with this EXIF orientation. */
    private File jpeg(boolean lit, int exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) bitmap.setPixel(x, y, lit ? 0xff000000 | x * 4 << 16 | y * 5 << 8 : 0xff000000);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    private static Intent orientation(int degrees) {
        return new Intent().putExtra("camera_orientation", degrees);
    }

    @Test
    public void exifRotatedFileIsInspectedUpright() throws Exception {
        JSONObject statistics = CameraJpegProbe.inspect(jpeg(true, 6), new Size(64, 48),
                orientation(90), folder.getRoot());
        assertEquals(48, statistics.getInt("orientedWidth"));
        assertEquals(64, statistics.getInt("orientedHeight"));
        assertEquals(6, statistics.getInt("exifOrientation"));
        assertEquals(true, statistics.getInt("lumaRange") > 3);
        assertEquals(true, new File(folder.getRoot(), "camera-oriented.jpg").length() > 0);
    }

    @Test
    public void mismatchesFail() throws Exception {
        assertEquals("JPEG effective pixel dimensions do not match requested orientation=90",
                assertThrows(IllegalStateException.class, () -> CameraJpegProbe.inspect(
                        jpeg(true, 1), new Size(64, 48), orientation(90), folder.getRoot()))
                        .getMessage());
        assertEquals("JPEG decoded size differs from configured stream",
                assertThrows(IllegalStateException.class, () -> CameraJpegProbe.inspect(
                        jpeg(true, 1), new Size(640, 480), new Intent(), folder.getRoot()))
                        .getMessage());
        assertEquals("Decoded JPEG is black/uniform; keep a lit scene in view",
                assertThrows(IllegalStateException.class, () -> CameraJpegProbe.inspect(
                        jpeg(false, 1), new Size(64, 48), new Intent(), folder.getRoot()))
                        .getMessage());
    }
}
