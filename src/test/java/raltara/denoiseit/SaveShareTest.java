/*
 * Robolectric tests of saving and sharing the denoised result. Saving goes through a confirm
 * dialog and a storage permission request, and the test reads the stored image back from
 * MediaStore. Sharing starts a chooser that carries a PNG content Uri. When the chooser's result
 * sender reports a picked app and the user returns, the watermark is gone.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

public class SaveShareTest extends AppTest {

    /**
     * Every test starts on a denoised result with the tutorials already skipped.
     */
    @Before
    public void result() throws Exception {
        skipTutorials();
        denoise();
    }

    @Test
    public void saveAsksForThePermissionThenStoresTheImageOnScreen() throws Exception {
        // This first attempt comes before the permission is granted, so confirming asks for write
        // access and stores nothing.
        tap(activity.saveBtn);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.htd), shadowOf(offer).getTitle().toString());
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, saved().getCount());

        // With the permission granted, the same tap and confirm store the image, and its first row
        // is read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(activity.saveBtn);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Cursor row = saved();
        row.moveToFirst();
        assertEquals("Pictures/raltaRa/Denoise it", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Appending the row's _id to the images collection Uri gives the stored file. Decoding it
        // fills options.outMimeType, which must be JPEG, and the width must match the result
        // bitmap.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(row.getColumnIndexOrThrow("_id"))))) {
            Bitmap image = BitmapFactory.decodeStream(in, null, options);
            assertEquals(activity.resultBitmap.getWidth(), image.getWidth());
        }
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The null projection and selection return every column of every image row in external
     * storage.
     */
    Cursor saved() {
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void shareHandsThePngToThePickedAppWhoseReportDropsTheWatermark() throws Exception {
        tap(activity.shareBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM is the file Uri
        // from the app's provider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://raltara.denoiseit.provider/images/enhanced.png", uri.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding through the content resolver checks that the shared file has the result's
        // height and is PNG encoded.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(activity.resultBitmap.getHeight(), BitmapFactory.decodeStream(in, null, options).getHeight());
        }
        assertEquals("image/png", options.outMimeType);

        // The chooser reports the picked app, then the user comes back.
        PackageInfo picked = new PackageInfo();
        picked.packageName = "com.example.photos";
        shadowOf(activity.getPackageManager()).installPackage(picked);
        // Android reports the chosen app through this IntentSender with EXTRA_CHOSEN_COMPONENT.
        // Here the test fires it by hand, then idles the main looper so the delivery runs.
        IntentSender report = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        report.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.photos", "com.example.photos.Share")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertSame(activity.originalBitmap, shown(activity.imageView));
        assertEquals(false, activity.watermark);
    }
}
