package app.ui.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ui.OverlayView;

/**
 * Touches draw strokes while drawing is true; otherwise one finger pans and a pinch zooms. Strokes
 * are kept as three parallel lists: path, color and width.
 */
public final class PaintCanvasView extends View {

    /** UI Layers */
    public LinearLayout toolbarLayout;
    public LinearLayout secondaryLayout;
    public ImageView undoButton,redoButton;
    public OverlayView overlayView;

    /**
     * Offsets are in unzoomed units and are applied after the scale. committedScale is the zoom at
     * the end of the last pinch, and onScale uses it as its base.
     */
    public float zoomScale,translateX,translateY,committedScale;
    public boolean resetZoomPending,zoomResetDone;
    /**
     * touchMode is 0 with no finger down, 1 with one finger (pan) and 2 once a second finger
     * lands.
     */
    public int touchMode,viewWidth,viewHeight,imageWidth,imageHeight;
    public float translateStartX,translateStartY,pointerStartX,pointerStartY;

    /** Drawing */
    public float lastX, lastY;
    public Canvas bitmapCanvas;
    public Paint strokePaint;
    public Paint backgroundPaint, borderPaint;

    /**
     * Index i in paths, pathColors and pathWidths is the same stroke, and onDraw reads all three
     * by that index. Add to and clear them together; the undone lists follow the same rule.
     */
    public ArrayList<Path> paths;
    public ArrayList<Integer> pathColors;
    public ArrayList<Float> pathWidths;
    public Path currentPath;

    public ArrayList<Path> undonePaths;
    public ArrayList<Integer> undoneColors;
    public ArrayList<Float> undoneWidths;

    public boolean drawing,layoutsHidden;

    /** Constructor */
    public PaintCanvasView(Context context) {
        super(context);
    }

    /**
     * Helper method to prevent panning out of bounds.
     */
    public final float clampOffset(float offset, int size) {
        // The content may not be moved right of / below the origin.
        float clamped = Math.min(offset, 0.0f);

        // Nor so far left / up that the visible window leaves the content.
        if (size / zoomScale - clamped > size) {
            // This is the lowest allowed offset. At size 1000 and zoom 2 it is -500, so an offset
            // of -700 is pulled back to -500. At zoom 1 the only allowed offset is 0.
            return (1.0f / zoomScale - 1.0f) * size;
        }
        return clamped;
    }

    /** Size change */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any resize drops every stroke and the redo history.
        super.onSizeChanged(w, h, oldw, oldh);
        // Fresh canvas for the new size
        bitmapCanvas = new Canvas();
        // Force state to reset after any size change
        clearAll();
    }

    /** Touch events */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // In drawing mode the zoom and pan code below, including scaleDetector, never sees the
        // event.
        if (drawing) {
            float x = event.getX();
            float y = event.getY();

            // === START DRAWING ===
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Adjust touch to zoomed coordinate space
                x /= zoomScale;
                // This inverts onDraw's scale-then-translate. A touch at 400 with zoom 2 and
                // translateX -100 maps to 400/2 + 100 = 300.
                y /= zoomScale;
                x -= translateX;
                y -= translateY;

                toolbarLayout.setVisibility(View.GONE);
                // Remember whether the secondary layout was showing, so ACTION_UP reopens it only
                // in that case.
                layoutsHidden = secondaryLayout.getVisibility() == View.VISIBLE;
                if (layoutsHidden) secondaryLayout.setVisibility(View.GONE);

                currentPath.reset();
                currentPath.moveTo(x, y);
                lastX = x;
                lastY = y;
                invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float x1 = event.getX() / zoomScale - translateX;
                float y1 = event.getY() / zoomScale - translateY;

                float dx = Math.abs(x1 - lastX);
                float dy = Math.abs(y1 - lastY);

                // Moves under 4 units on both axes are skipped, and lastX/lastY stay put, so small
                // moves add up until one passes the threshold. The curve uses the last point as
                // control and ends at the midpoint, which smooths the stroke.
                if (dx >= 4 || dy >= 4) {
                    currentPath.quadTo(lastX, lastY, (x1 + lastX) / 2, (y1 + lastY) / 2);
                    lastX = x1;
                    lastY = y1;
                }
                invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                toolbarLayout.setVisibility(View.VISIBLE);
                if (layoutsHidden) secondaryLayout.setVisibility(View.VISIBLE);
                // Closes the gap from the last midpoint to the last recorded point.
                currentPath.lineTo(lastX, lastY); // Finalize path

                bitmapCanvas.drawPath(currentPath, strokePaint);
                paths.add(currentPath);
                pathColors.add(strokePaint.getColor());
                pathWidths.add(strokePaint.getStrokeWidth());
                // A new stroke empties the redo lists. Undo is shown enabled and redo dimmed at
                // 0.5.
                undonePaths.clear();
                undoneColors.clear();
                undoneWidths.clear();
                undoButton.setAlpha(1f);
                redoButton.setAlpha(0.5f);
                // The old Path object now belongs to paths. Calling reset() on it instead would
                // erase the stored stroke.
                currentPath = new Path(); // Reset path
                invalidate();
            }
            return true;
        }

        // === ZOOM OR PAN MODE ===
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP still
            // match.
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                // -1 means no start point yet. The first MOVE records the start instead of
                // panning, so the content does not jump.
                pointerStartX = pointerStartY = -1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 2;

                // A pan still in progress becomes the base for onScale.
                translateStartX = translateX;
                translateStartY = translateY;
                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;

                // The finished pan becomes the base for the next drag and for onScale.
                translateStartX = translateX;
                translateStartY = translateY;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // After the second finger lifts, the start point is reset so the remaining finger
                // does not cause a jump.
                touchMode = 1;
                pointerStartX = pointerStartY = -1;

                translateStartX = translateX;
                translateStartY = translateY;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    if (pointerStartX == -1) {
                        pointerStartX = event.getX();
                        pointerStartY = event.getY();
                    } else {
                        // The delta is calculated in un-zoomed coordinates
                        float deltaX = (event.getX() - pointerStartX) / zoomScale;
                        float deltaY = (event.getY() - pointerStartY) / zoomScale;
                        translateX = clampOffset(translateStartX + deltaX, viewWidth);
                        translateY = clampOffset(translateStartY + deltaY, viewHeight);
                    }
                }
                break;
        }

        // Every event in this mode also reaches the scale detector, pans included.
        scaleDetector.onTouchEvent(event);
        invalidate();
        // The overlay gets the same zoom and offsets so it stays aligned with the strokes.
        overlayView.zoomScale = zoomScale;
        overlayView.translateX = translateX;
        overlayView.translateY = translateY;
        overlayView.invalidate();
        return true;
    }

    /** Clear all data and reset size */
    public final void clearAll() {
        // Empties stroke and redo lists together and dims both buttons. currentPath is left as is.
        paths.clear();
        pathColors.clear();
        pathWidths.clear();
        undonePaths.clear();
        undoneColors.clear();
        undoneWidths.clear();
        undoButton.setAlpha(0.5f);
        redoButton.setAlpha(0.5f);
    }

    /** Export final bitmap */
    public Bitmap getBitmap() {
        // The render includes the current zoom, pan and borders.
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(result));

        try{
            // The crop is centered: a view 1080 wide with an image 1000 wide starts at x = 40. If
            // the image is larger than the view, the offset is negative, createBitmap throws, and
            // the full render is returned.
            return Bitmap.createBitmap(result,(viewWidth - imageWidth)/2, (viewHeight - imageHeight)/2,imageWidth, imageHeight);}
        catch (Exception e){
            // Cropping failed, fall back to the full view
        }
        return result;
    }

    /** Color & brush size */
    public void setPaintColor(int color) {
        strokePaint.setColor(color);
    }

    public void setPaintSize(int size) {
        strokePaint.setStrokeWidth(size);
    }

    public ScaleGestureDetector scaleDetector;

    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so it multiplies into zoomScale.
            float scaleFactor = detector.getScaleFactor();
            zoomScale *= scaleFactor;

            // Clamp the new zoom scale to a max of 5.0f (500%) and a min of 1.0f (100%)
            zoomScale = Math.max(1.0f, Math.min(zoomScale, 5.0f));

            // Adjust the pan (translateX, translateY) to keep the focal point at the same position on screen.
            // The focus point is in screen coordinates, and it's where the user's fingers are.
            // We're adjusting the pan so the content under the focus point stays "pinned".
            float focusX = -detector.getFocusX();
            float focusY = -detector.getFocusY();

            // Offsets are computed from the state at the last commit. With committed scale 1, zoom
            // 2, focus x 400 and start 0, the offset is 0 - 400 * 0.5 = -200, and content point
            // 200 appears at 2 * (200 - 200 + 400)... that is, the point under x 400 stays at 400.
            translateX = translateStartX + focusX * (1.0f / committedScale - 1.0f / zoomScale);
            translateY = translateStartY + focusY * (1.0f / committedScale - 1.0f / zoomScale);

            // Final clamp to ensure the new offsets are valid, preventing panning out of bounds.
            translateX = clampOffset(translateX, viewWidth);
            translateY = clampOffset(translateY, viewHeight);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector){
            // The base scale moves only when the pinch ends, so onScale always measures from the
            // pinch start.
            committedScale = zoomScale;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Draws the background, the strokes and the borders around the image area.
     */
    @SuppressLint("DrawAllocation")
    @Override
    public final void onDraw(Canvas canvas) {
        // While resetZoomPending is set, every draw forces zoom 1 and zero offsets.
        if (resetZoomPending) {
            zoomScale = 1.0f;
            translateX = translateY = 0;
        }

        super.onDraw(canvas);
        canvas.save();
        
        // Apply zoom and pan
        canvas.scale(zoomScale, zoomScale);
        canvas.translate(translateX, translateY);

        // Draw all paths with their stored colors
        canvas.drawPaint(backgroundPaint);
        // strokePaint is shared. Save the user's color and width, draw each stroke with its own
        // values, then restore them for the stroke in progress.
        int c = strokePaint.getColor();
        float w = strokePaint.getStrokeWidth();
        for (int i = 0; i < paths.size(); i++) {
            strokePaint.setColor(pathColors.get(i));
            strokePaint.setStrokeWidth(pathWidths.get(i));
            canvas.drawPath(paths.get(i), strokePaint);
        }
        strokePaint.setColor(c);
        strokePaint.setStrokeWidth(w);

        // Draw current unfinished path
        canvas.drawPath(currentPath, strokePaint);



        // Bands are drawn after the strokes so they cover anything outside the centered image.
        // View height 2000 and image 1600 give p = 200, with bands at 0–200 and 1800–2000.
        if(viewHeight > imageHeight){
            int p = (viewHeight-imageHeight)/2;
            canvas.drawRect(0,0,viewWidth,p,borderPaint);
            canvas.drawRect(0,imageHeight+p,viewWidth,viewHeight,borderPaint);
        }
        if(viewWidth > imageWidth){
            int p = (viewWidth-imageWidth)/2;
            canvas.drawRect(0,0,p,viewHeight,borderPaint);
            canvas.drawRect(imageWidth+p,0,viewWidth,viewHeight,borderPaint);
        }

        canvas.restore();
        // zoomResetDone is set only after a frame has been drawn with the reset values.
        if (resetZoomPending) zoomResetDone = true;
    }

}
