/*
 * Checks the two bitmap helpers on generated bitmaps. scaleDown's size arithmetic is tested on a
 * wide input, a tall input and one already within the limit. applyOrientation is tested with a
 * real EXIF orientation tag written into a JPEG file.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import ui.DimensionUtils;

@RunWith(RobolectricTestRunner.class)
public class DimensionUtilsTest {

    @Test
    public void scaleDownCapsTheLongestSideAndKeepsTheRatio() {
        // The ratio is 1760 / 4000 = 0.44, so the 3000 px height becomes 1320.
        Bitmap wide = DimensionUtils.scaleDown(1760, Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888));
        assertEquals(1760, wide.getWidth());
        assertEquals(1320, wide.getHeight());
        // The longest side is 2560, so the ratio is 0.5 and the 960 px width halves to 480.
        Bitmap tall = DimensionUtils.scaleDown(1280, Bitmap.createBitmap(960, 2560, Bitmap.Config.ARGB_8888));
        assertEquals(480, tall.getWidth());
        Bitmap small = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // 800 is under 1280, so the ratio is at least 1 and the same object comes back rather than
        // a copy.
        assertSame(small, DimensionUtils.scaleDown(1280, small));
    }

    @Test
    public void applyOrientationTurnsThePhotoUprightByItsExif() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is added to the saved file. The stream read back therefore carries ROTATE_90,
        // while the bitmap passed in stays 40 × 30.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (InputStream in = new FileInputStream(file)) {
            // A 90° turn swaps the sides, so 40 × 30 becomes 30 × 40.
            Bitmap upright = DimensionUtils.applyOrientation(photo, in);
            assertEquals(30, upright.getWidth());
            assertEquals(40, upright.getHeight());
        }
    }
}
