/*
 * Click handler that opens the premium offer with a watermark-removal tag, then closes its dialog
 * and hides the activity's system UI.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import raltara.denoiseit.FullscreenActivity;
import ui.PremiumUtils;

public final class PremiumWatermarkClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;
    public final Dialog dialog;

    public PremiumWatermarkClickListener(FullscreenActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The string only tags where the offer was opened from. It is passed unchanged to
        // PremiumUtils.
        PremiumUtils.showPremiumOffer(activity, "watermark-remove-become-premium");
        dialog.dismiss();
        activity.hideSystemUi();
    }
}
