package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import denoiseserver.DenoiseServer;
import premium.AppManager;
import premium.PremiumStatus;

/**
 * Starts the app as its launcher does, against the denoise server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static DenoiseServer server;
    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = DenoiseServer.start(0);
    }

    @After
    public void notPremium() {
        PremiumStatus.setActive(false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() {
        setConfig("denoise_it_server_url", "http://localhost:" + server.port() + "/denoise");
        controller = Robolectric.buildActivity(FullscreenActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
    }

    static void setConfig(String key, Object value) {
        AppManager.Companion.getInstance().config.values.put(key, value);
    }

    /** A photo with noise on a smooth gradient, as a JPEG file. */
    File noisyPhoto() throws IOException {
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                int v = Math.max(0, Math.min(255, x * 2 + random.nextInt(41) - 20));
                bitmap.setPixel(x, y, 0xff000000 | v << 16 | v << 8 | v);
            }
        }
        File file = new File(activity.getCacheDir(), "noisy.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Picks the photo through the main button, the fact overlay the first time, and the system picker. */
    void pick(File photo) {
        tap(activity.findViewById(R.id.pick));
        if (activity.findViewById(R.id.fakeResult).isShown()) {
            tap(activity.findViewById(R.id.doneSee));
        }
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Denoises a picked photo and waits for the result on screen. */
    void denoise() throws IOException {
        pick(noisyPhoto());
        waitForTask();
        assertNotNull(activity.resultBitmap);
    }

    void waitForTask() {
        waitFor(() -> activity.denoiseTask != null && activity.denoiseTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Mean difference between horizontal neighbours' red values. */
    static double roughness(Bitmap bitmap) {
        long sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 1; x < bitmap.getWidth(); x++) {
                sum += Math.abs((bitmap.getPixel(x, y) >> 16 & 255) - (bitmap.getPixel(x - 1, y) >> 16 & 255));
            }
        }
        return (double) sum / (bitmap.getHeight() * (bitmap.getWidth() - 1));
    }

    static Bitmap shown(android.widget.ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Marks the fact overlay and both tutorials as seen, as the app stores them, and resumes. */
    void skipTutorials() {
        activity.prefs.edit().putBoolean("firstDenoise", false).putBoolean("firstTime", false)
                .putBoolean("firstTimeEdit", false).commit();
        controller.pause().resume();
    }

    /** Robolectric draws no frames: this draws one of the window, as the screen would. */
    void drawFrame() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A finger's touch at x, y in the view, sent through its window: the view must lie whole on the
     * screen.
     */
    static void touchOnScreen(View view, int action, float x, float y) {
        Rect shown = new Rect();
        assertTrue("off screen", view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
    }

    /**
     * Taps the middle of a control as a finger would: it must take the touch itself (a pressed
     * parent presses only children that are not clickable).
     */
    static void tap(View view) {
        touchOnScreen(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue("covered or not clickable", view.isClickable() && view.isPressed());
        touchOnScreen(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and runs what the click posted, as dialog buttons do. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
