/*
 * Click handler that passes the dialog's premium_activate view to the activity's subscribe method.
 * It then closes the dialog and hides the system UI.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;
import raltara.denoiseit.R;

public final class SubscribeClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;
    public final Dialog dialog;

    public SubscribeClickListener(FullscreenActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The view is looked up before dismiss, while the dialog is still showing.
        activity.subscribe(dialog.findViewById(R.id.premium_activate));
        dialog.dismiss();
        activity.hideSystemUi();
    }
}
