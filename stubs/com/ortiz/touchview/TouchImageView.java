// Stand-in for the TouchImageView library: an ImageView that keeps its zoom limits and its zoom,
// without the pinch gestures.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    /** The zoom that l() resets to. */
    public float f = 1f;
    private float maxZoom = 3f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void l() {
        float zoom = Math.min(f, maxZoom);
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
