// Stand-in for the TouchImageView library: an ImageView that keeps its zoom limits and its zoom,
// without the pinch gestures.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private float maxZoom = 3f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to zoom 1, within the zoom limit. */
    public void resetZoom() {
        float zoom = Math.min(1f, maxZoom);
        setScaleX(zoom);
        setScaleY(zoom);
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public float getMinZoom() {
        return 1f;
    }
}
