// Stand-in for the tutorial overlay library's drawer: outlines the target of a step.
package showcase;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ShowcaseDrawer {
    private final Paint paint = new Paint();

    public ShowcaseDrawer(Resources resources) {
        paint.setColor(0xffffeb3b);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * resources.getDisplayMetrics().density);
    }

    void draw(Canvas canvas, Rect target) {
        canvas.drawRect(target, paint);
    }
}
