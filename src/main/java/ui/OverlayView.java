/*
 * Draws one bitmap over a background paint, scaled and shifted by zoom and pan fields that its
 * owner sets. onDraw reads every field, so all of them need values before the first frame.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows the denoised image under the paint layer, with the paint layer's zoom and pan.
 */
public final class OverlayView extends View {
    public Bitmap bitmap;
    public Rect srcRect, dstRect;
    public Paint paint, backgroundPaint;
    public int imageWidth, imageHeight, viewWidth, viewHeight;
    public float zoomScale, translateX, translateY;

    public OverlayView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(zoomScale, zoomScale);
        // The scale is applied first, so the translation is in image units. A 40 px shift on
        // screen at zoom 2 takes a translateX of 20.
        canvas.translate(translateX, translateY);
        canvas.drawPaint(backgroundPaint);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        // Restoring undoes the scale and shift, so later drawing on this canvas is not moved.
        canvas.restore();
    }
}
