/*
 * Tests the result screen once a photo has been denoised with the tutorials marked seen. It covers
 * holding to compare, tapping to toggle the panels, the paint tools with their undo and redo, and
 * pan and zoom shared by the paint layer and the overlay. It also covers the merge that runs when
 * editing ends, including its rerun after a new strength. Helpers build strokes and two-finger
 * pinches as raw MotionEvents. They wait for the merge by polling visibilities and drawing a frame
 * on each poll.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import app.ui.handlers.PaintCanvasView;

public class PaintTest extends AppTest {

    @Before
    public void result() throws Exception {
        // Every test starts from a denoised result with no tutorial shown.
        skipTutorials();
        denoise();
    }

    @Test
    public void holdingTheResultComparesAndATapTogglesThePanels() throws Exception {
        touch(activity.imageView, MotionEvent.ACTION_DOWN, 50, 50);
        // While the finger is down, the view shows the scaled input and the result panel is
        // hidden.
        assertSame(activity.scaledBitmap, shown(activity.imageView));
        assertEquals(View.GONE, activity.resultLayout.getVisibility());
        // The pause turns the first touch into a hold. The quick down and up that follow count as
        // a tap, and the tap hides both panels.
        Thread.sleep(300);
        touch(activity.imageView, MotionEvent.ACTION_UP, 50, 50);
        assertSame(activity.watermarkedBitmap, shown(activity.imageView));
        assertEquals(View.VISIBLE, activity.resultLayout.getVisibility());

        touch(activity.imageView, MotionEvent.ACTION_DOWN, 50, 50);
        touch(activity.imageView, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(View.GONE, activity.resultLayout.getVisibility());
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
    }

    @Test
    public void paintToolsKeepStrokesAndMoveThemBetweenUndoAndRedo() {
        tap(activity.findViewById(R.id.editBtn));
        PaintCanvasView paint = activity.paintView;
        assertEquals(View.VISIBLE, paint.getVisibility());
        assertEquals(View.VISIBLE, activity.editLayout.getVisibility());
        stroke(paint, 200);
        // Each path keeps its colour and width in lists indexed like paths, so entry 0 belongs to
        // the first stroke.
        assertEquals(1, paint.paths.size());
        assertEquals(0xffff0000, (int) paint.pathColors.get(0));
        assertEquals(50f, paint.pathWidths.get(0), 0);

        tap(activity.findViewById(R.id.undo));
        assertEquals(0, paint.paths.size());
        // An alpha of 0.5 marks a button with nothing to act on, and 1 one that can act. After the
        // undo, undo is dimmed and redo is live.
        assertEquals(0.5f, paint.undoButton.getAlpha(), 0);
        assertEquals(1f, paint.redoButton.getAlpha(), 0);
        tap(activity.findViewById(R.id.redo));
        assertEquals(1, paint.paths.size());
        assertEquals(0.5f, paint.redoButton.getAlpha(), 0);

        // Tapping editImg changes the brush colour and its label together.
        tap(activity.editImg);
        assertEquals(0xff00ff00, paint.strokePaint.getColor());
        assertEquals(activity.getString(R.string.green), activity.colorText.getText().toString());

        tap(activity.findViewById(R.id.brushBtn));
        assertEquals(View.VISIBLE, activity.brushLayout.getVisibility());
        // A touch 90 % down the vertical size bar gives fromBottom 0.1. The width that follows is
        // about 10 px, and the label shows it as a whole number.
        touchOnScreen(activity.seekBar, MotionEvent.ACTION_DOWN, 5, activity.seekBar.getHeight() * 0.9f);
        assertEquals(10f, paint.strokePaint.getStrokeWidth(), 1);
        assertEquals((int) paint.strokePaint.getStrokeWidth() + "", activity.brushText.getText().toString());

        tap(activity.findViewById(R.id.enter));
        // The bar moves by animation, so a second of looper time lets it finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // After the first tap on enter, the tag is 1, the brush panel is gone and the bar sits up.
        assertEquals(1, activity.editLayout.getTag());
        assertEquals(View.GONE, activity.brushLayout.getVisibility());
        // Up by the bar's height less the arrow's: the arrow stays on screen to bring the bar back.
        assertEquals(activity.enter.getHeight() - activity.editLayout.getHeight(), activity.editLayout.getY(), 0);
        // A second tap on the arrow brings the bar back to y 0.
        tap(activity.enter);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0f, activity.editLayout.getY(), 0);
    }

    @Test
    public void panAndZoomMoveThePaintLayerAndTheOverlayTogether() {
        tap(activity.findViewById(R.id.editBtn));
        tap(activity.findViewById(R.id.penzoom));
        PaintCanvasView paint = activity.paintView;
        // In pan and zoom mode drawing is off, so a stroke adds no path.
        assertEquals(false, paint.drawing);
        stroke(paint, 200);
        assertEquals(0, paint.paths.size());
        // Pinch out from 200 to 400 px between the fingers.
        touch(paint, MotionEvent.ACTION_DOWN, 60, 200);
        // The second finger goes down at 260, and the spread grows 100, 150, 200. The fingers move
        // from 200 to 400 px apart, a factor of 2, while the test only requires more than 1.2.
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200));
        touch(paint, MotionEvent.ACTION_UP, 60, 200);
        assertTrue(paint.zoomScale > 1.2f);
        // Then a one-finger pan.
        touch(paint, MotionEvent.ACTION_DOWN, 100, 100);
        touch(paint, MotionEvent.ACTION_MOVE, 100, 100);
        touch(paint, MotionEvent.ACTION_MOVE, 60, 100);
        // A 40 px move to the left shifts translateX by 40 / zoom, matching OverlayView's
        // scale-then-translate order.
        assertEquals(paint.translateStartX - 40 / paint.zoomScale, paint.translateX, 0.01);
        // The overlay receives the same zoom and pan, so the two layers stay lined up.
        assertEquals(paint.zoomScale, activity.zoomer.zoomScale, 0);
        assertEquals(paint.translateX, activity.zoomer.translateX, 0);
        assertEquals(paint.translateY, activity.zoomer.translateY, 0);
        // A second finger without lifting the first zooms from where the pan left the content.
        float zoom = paint.zoomScale, underFocus = 160 / zoom - paint.translateX;
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        assertTrue(paint.zoomScale > zoom);
        assertEquals(underFocus, 160 / paint.zoomScale - paint.translateX, 0.01);
        paint.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200));
        touch(paint, MotionEvent.ACTION_UP, 60, 200);

        // Back while editing merges, and leaves the app open.
        activity.onBackPressed();
        // Back in edit mode starts the merge instead of finishing the activity.
        waitForMerge();
        assertFalse(activity.isFinishing() || activity.inEditMode);
    }

    /** Two fingers at 160 ± spread. */
    static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps id 0, so it carries on the touch that touch() began; pointer 1 is the
        // new finger.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 160 - spread;
        coords[1].x = 160 + spread;
        coords[0].y = coords[1].y = 200;
        // The event carries two pointers, with precision 1 on both axes.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void doneMergesRedStrokesFromThePhotoAndKeepsTheRestDenoised() {
        tap(activity.findViewById(R.id.editBtn));
        stroke(activity.paintView, 235);
        // Done ends editing and merges the drawn stroke with the result.
        tap(activity.findViewById(R.id.done));
        waitForMerge();
        assertFalse(Arrays.equals(row(activity.resultBitmap, 26, 45), row(activity.scaledBitmap, 26, 45)));
        assertArrayEquals(row(activity.scaledBitmap, 26, 45), row(activity.originalBitmap, 26, 45));
        assertArrayEquals(row(activity.resultBitmap, 100, 10), row(activity.originalBitmap, 100, 10));
        assertSame(activity.watermarkedBitmap, shown(activity.imageView));
        assertNotEquals(activity.watermarkedBitmap.getPixel(12, 75), activity.originalBitmap.getPixel(12, 75));

        // A new strength merges the mask into the new result.
        Bitmap before = activity.resultBitmap;
        activity.strengthBar.setProgress(activity.denoiseStrength + 1);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly, as a
        // finger lift would call it.
        shadowOf(activity.strengthBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.strengthBar);
        // The test first waits for the new result object and then for the merge that follows it.
        waitFor(() -> activity.resultBitmap != before);
        waitForMerge();
        assertArrayEquals(row(activity.scaledBitmap, 26, 45), row(activity.originalBitmap, 26, 45));
        assertArrayEquals(row(activity.resultBitmap, 100, 10), row(activity.originalBitmap, 100, 10));
    }

    void waitForMerge() {
        waitFor(() -> {
            drawFrame();
            // Done means the paint layer is gone and no loading layout is showing.
            return activity.paintView.getVisibility() == View.GONE && activity.loadingLayout.getVisibility() != View.VISIBLE;
        });
    }

    /** Eight pixels of a row from x. */
    static int[] row(Bitmap bitmap, int x, int y) {
        int[] pixels = new int[8];
        // The stride of 8 and height of 1 read one row of 8 pixels starting at (x, y), so x + 8
        // must stay within the bitmap's width.
        bitmap.getPixels(pixels, 0, 8, x, y, 8, 1);
        return pixels;
    }

    /** A horizontal stroke from x 40 to 120 at height y. */
    static void stroke(View view, float y) {
        touch(view, MotionEvent.ACTION_DOWN, 40, y);
        touch(view, MotionEvent.ACTION_MOVE, 80, y);
        touch(view, MotionEvent.ACTION_MOVE, 120, y);
        touch(view, MotionEvent.ACTION_UP, 120, y);
    }
}
