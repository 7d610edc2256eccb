// Stand-in for the tutorial overlay library: a plain overlay over the activity that shows a step's
// title and text by its target, blocks touches to the screen under it while asked to, and hides on
// a touch outside the target when asked to.
package showcase;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import target.ViewTarget;

public class Showcase extends FrameLayout {
    private final Activity activity;
    private final LinearLayout texts;
    private final TextView title, text;
    private ViewTarget target;
    private ShowcaseDrawer drawer;
    private OnShowcaseEventListener listener;
    private boolean blocksTouches, hideOnTouchOutside;

    public static class Builder {
        public final Showcase showcase;

        public Builder(Activity activity) {
            showcase = new Showcase(activity);
        }

        public Showcase build() {
            ViewGroup content = showcase.activity.findViewById(android.R.id.content);
            content.addView(showcase, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return showcase;
        }
    }

    Showcase(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        text = new TextView(activity);
        texts.addView(title);
        texts.addView(text);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static void setDrawer(Showcase showcase, ShowcaseDrawer drawer) {
        showcase.drawer = drawer;
    }

    public static void setEndButton(Showcase showcase, Button button) {
        button.setOnClickListener(v -> showcase.hide());
        showcase.texts.addView(button);
    }

    public void setTarget(ViewTarget target) {
        this.target = target;
    }

    public void setStyle(int style) {
        TypedArray a = activity.obtainStyledAttributes(style,
                new int[]{android.R.attr.background, android.R.attr.textColor});
        setBackgroundColor(a.getColor(0, 0xcc000000));
        title.setTextColor(a.getColor(1, 0xffffffff));
        text.setTextColor(a.getColor(1, 0xffffffff));
        a.recycle();
    }

    public void setContentTitle(CharSequence value) {
        title.setText(value);
    }

    public void setContentText(CharSequence value) {
        text.setText(value);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        this.listener = listener;
    }

    public void setBlocksTouches(boolean blocks) {
        blocksTouches = blocks;
    }

    public void setHideOnTouchOutside(boolean hide) {
        hideOnTouchOutside = hide;
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
            if (listener != null) {
                listener.onShowcaseHidden();
            }
        }
    }

    /** The target's bounds in this overlay's coordinates. */
    private Rect targetBounds() {
        Rect bounds = new Rect();
        if (target != null && target.view != null) {
            target.view.getGlobalVisibleRect(bounds);
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            bounds.offset(-origin[0], -origin[1]);
        }
        return bounds;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The texts go below the target, or above it when the target is in the lower half.
        Rect bounds = targetBounds();
        int y = bounds.centerY() < getHeight() / 2 ? bounds.bottom : bounds.top - texts.getHeight();
        texts.setY(Math.max(0, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer != null) {
            drawer.draw(canvas, targetBounds());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && hideOnTouchOutside
                && !targetBounds().contains((int) event.getX(), (int) event.getY())) {
            hide();
            return true;
        }
        return blocksTouches;
    }
}
