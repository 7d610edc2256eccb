/*
 * Tests the denoising path from the main screen. A picked or shared photo is sent to the server
 * address in the config. The result's smoothness and size are then compared with the scaled input.
 * The error, unreachable, no-address and offline cases are checked through the dialogs they raise
 * and the buttons they leave clickable. AppTest.launch sets the working address before each test,
 * so a test that points it elsewhere changes only itself.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DenoiseTest extends AppTest {

    @Test
    public void aPickedPhotoIsDenoisedAndShownWithTheWatermark() throws Exception {
        denoise();
        assertEquals(View.VISIBLE, activity.bigImageContainer.getVisibility());
        // The noisy photo adds up to ±20 to a gradient that rises 2 per column. Neighbours
        // therefore differ far more than the gradient alone would make them, and halving that mean
        // difference shows the noise was removed.
        assertTrue(roughness(activity.resultBitmap) < roughness(activity.scaledBitmap) / 2);
        // Equal widths show the result comes back at the size of the scaled input.
        assertEquals(activity.scaledBitmap.getWidth(), activity.resultBitmap.getWidth());
        // The estimated strength reaches the bar.
        assertNotEquals(0, activity.strengthBar.getProgress());
        // The label shows progress plus one, so a progress of 3 reads "4".
        assertEquals(activity.strengthBar.getProgress() + 1 + "", activity.strengthNum.getText().toString());
        assertSame(activity.watermarkedBitmap, shown(activity.imageView));
        // The watermark must change pixel (12, 75), near the lower left of the 120 × 90 photo.
        assertNotEquals(activity.originalBitmap.getPixel(12, 75), activity.watermarkedBitmap.getPixel(12, 75));
    }

    @Test
    public void aSharedPhotoWaitsForAConnectionThenIsDenoised() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network is kept so it can be restored after the device is made to look
        // offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Uri photo = Uri.fromFile(noisyPhoto());
        // The photo arrives as a share intent with EXTRA_STREAM instead of through the picker.
        ActivityController<FullscreenActivity> shared = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)).setup();
        activity = shared.get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connectWarning), shadowOf(warning).getMessage().toString());
        // While offline, the denoise is only marked pending and no task is created.
        assertTrue(activity.pendingDenoise);
        assertNull(activity.denoiseTask);

        // The connection comes back before the warning's button is clicked, so the check that
        // follows finds it.
        shadowOf(cm).setActiveNetworkInfo(online);
        click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        // This is the first denoise, so the fact overlay still comes up and has to be dismissed
        // before waiting for the task.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fakeResult).getVisibility());
        tap(activity.findViewById(R.id.doneSee));
        waitForTask();
        // The activity keeps the shared Uri itself as its image.
        assertEquals(photo, activity.imageUri);
        assertTrue(roughness(activity.resultBitmap) < roughness(activity.scaledBitmap) / 2);

        // Back from the share chooser or the settings, the shared photo is not sent again.
        FullscreenActivity.DenoiseTask task = activity.denoiseTask;
        shared.pause().resume();
        assertSame(task, activity.denoiseTask);
    }

    @Test
    public void releasingTheStrengthBarAtANewValueDenoisesAgainWithThatStrength() throws Exception {
        skipTutorials();
        denoise();
        Bitmap first = activity.resultBitmap;
        // A finger down in the middle of the bar, released at its right end.
        SeekBar bar = activity.strengthBar;
        // The finger goes down in the middle of the bar and is lifted at its right end.
        touchOnScreen(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertTrue("covered", bar.isPressed());
        touchOnScreen(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f);
        waitForTask();
        // A different bitmap object shows that a second task ran.
        assertNotSame(first, activity.resultBitmap);
        // The lift at the right end sets the strength to 9.
        assertEquals(9, activity.denoiseStrength);
        // The stronger setting must come out smoother than the first result.
        assertTrue(roughness(activity.resultBitmap) < roughness(first));
    }

    @Test
    public void aServerErrorOffersARetryThatRunsTheTaskAgain() throws Exception {
        // This path exists on no server route, so the request reaches the server and gets an error
        // reply instead of failing to connect.
        setConfig("denoise_it_server_url", "http://localhost:" + server.port() + "/missing/denoise");
        pick(noisyPhoto());
        waitForTask();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.errorDuringDen), shadowOf(error).getTitle().toString());
        // After the failure, the result container stays hidden.
        assertEquals(View.GONE, activity.bigImageContainer.getVisibility());

        // The working address is restored before Retry is clicked. The rerun can then succeed,
        // which shows that the positive button starts the task again.
        setConfig("denoise_it_server_url", "http://localhost:" + server.port() + "/denoise");
        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForTask();
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
    }

    @Test
    public void anUnreachableServerGivesTheErrorDialogWhoseNoRestoresTheScreen() throws Exception {
        // Port 1 on localhost has nothing listening, so the connection fails before any request is
        // made.
        setConfig("denoise_it_server_url", "http://localhost:1/denoise");
        pick(noisyPhoto());
        waitForTask();
        // While the error dialog is up, save is not clickable. No must make both save and share
        // clickable again.
        assertFalse(activity.saveBtn.isClickable());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        click(error.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.saveBtn.isClickable() && activity.shareBtn.isClickable());
    }

    @Test
    public void withNoServerAddressTheTaskGivesUpWithTheTimeoutDialog() throws Exception {
        // With an empty address the task ends flagged as timed out, and the timeout dialog appears
        // instead of the error one.
        setConfig("denoise_it_server_url", "");
        pick(noisyPhoto());
        waitForTask();
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.timeout_message_title), shadowOf(timeout).getTitle().toString());
        assertTrue(activity.denoiseTask.timedOut);
        assertTrue(activity.saveBtn.isClickable());
    }
}
