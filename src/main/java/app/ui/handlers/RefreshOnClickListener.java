/*
 * Click handler whose only action is to hide the activity's system UI again after the click.
 */
package app.ui.handlers;

import android.view.View;

import raltara.denoiseit.FullscreenActivity;

public final class RefreshOnClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;

    public RefreshOnClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideSystemUi();
    }
}
