/*
 * One-time layout callback that picks a random pair of background images, one clean and one noisy.
 * It wraps both in horizontal ClipDrawables and places the comparison divider and its handle. The
 * clip levels always add up to 10000, so the clean image shows on one side of the seam and the
 * noisy one on the other. It needs rootView, enhanceView and frame to be laid out, and it sets
 * topClip, bottomClip and enhanceHeight for SliderTouchListener to use.
 */
package app.ui.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import raltara.denoiseit.FullscreenActivity;
import raltara.denoiseit.R;
import ui.DimensionUtils;

public final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FullscreenActivity activity;

    public LayoutReadyListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The handle's height is stored here because the handle offsets below, and in
        // SliderTouchListener, use half of it.
        activity.enhanceHeight = activity.enhanceView.getHeight();

        // Math.random() gives values in [0, 1), so the cast yields 0 to 5 and the id ranges over 1
        // to 6.
        int id = (int) (Math.random() * 6) + 1;
        int resIdTop = activity.getResources().getIdentifier("fondo" + id, "drawable", activity.getPackageName());
        int resIdBottom = activity.getResources().getIdentifier("fondo" + id + "noise", "drawable", activity.getPackageName());

        ImageView background = activity.findViewById(R.id.background);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the resource's own pixel size, with no density scaling, so the intrinsic
        // sizes used below match the image files.
        options.inScaled = false;
        Bitmap topBitmap = BitmapFactory.decodeResource(activity.getResources(), resIdTop, options);
        Bitmap bottomBitmap = BitmapFactory.decodeResource(activity.getResources(), resIdBottom, options);

        BitmapDrawable topDrawable = new BitmapDrawable(activity.getResources(), topBitmap);
        BitmapDrawable bottomDrawable = new BitmapDrawable(activity.getResources(), bottomBitmap);

        // The top clip is anchored right and the bottom clip is anchored left, so a single level
        // split gives one shared seam.
        activity.topClip = new ClipDrawable(topDrawable, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        background.setImageDrawable(activity.topClip);

        ImageView backgroundNoise = activity.findViewById(R.id.backgroundNoise);
        activity.bottomClip = new ClipDrawable(bottomDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        backgroundNoise.setImageDrawable(activity.bottomClip);

        // Compute initial divider position within the visible bitmap width
        int screenWidth = activity.rootView.getWidth();
        int rootScreenHeight = activity.rootView.getHeight();
        // This is the background's width when scaled to the root height. For example, a 1000×2000
        // image on a 1080×2400 root gives 1000*2400/2000 = 1200, and drawableWidth is then
        // max(1080, 1200) = 1200.
        int bgWidth = activity.topClip.getIntrinsicWidth() * rootScreenHeight / activity.topClip.getIntrinsicHeight();
        int drawableWidth = Math.max(screenWidth, bgWidth);

        // Continuing the example with dpToPx giving 975 and 132 px: maxW = 225, initialX = 112.5 +
        // 132 = 244.5, and level = 244.5*10000/1200 = 2037 after truncation.
        float maxW = drawableWidth - DimensionUtils.dpToPx(activity.getApplicationContext(), 325.0f);
        float initialX = maxW / 2 + DimensionUtils.dpToPx(activity.getApplicationContext(), 44.0f);
        int level = (int) (initialX * 10000f / drawableWidth);

        // Matching divider position on screen
        float centeredX = (activity.rootView.getWidth() - DimensionUtils.dpToPx(activity.getApplicationContext(), 325.0f)) / 2.0f
                + DimensionUtils.dpToPx(activity.getApplicationContext(), 44.0f);

        // The top clip takes the remainder, so the two levels always total 10000.
        activity.topClip.setLevel(10000 - level);
        activity.bottomClip.setLevel(level);
        // The on-screen divider uses the root width rather than drawableWidth. It can therefore
        // differ from the seam when the background is wider than the screen.
        activity.frame.setX(centeredX);
        // The handle is shifted left by half of its height, so that it is centred on the divider.
        activity.enhanceView.setX(centeredX - (activity.enhanceHeight / 2f));

        // Unregisters activity.layoutListener so that later layout passes do not pick a new
        // background and move the divider back.
        activity.enhanceView.getViewTreeObserver().removeOnGlobalLayoutListener(activity.layoutListener);
    }
}
