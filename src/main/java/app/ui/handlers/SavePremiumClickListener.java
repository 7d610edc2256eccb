/*
 * Dialog button listener that opens the premium offer, tagged as coming from image saving; it does
 * not dismiss or touch the system UI itself.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import raltara.denoiseit.FullscreenActivity;
import ui.PremiumUtils;

public final class SavePremiumClickListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity activity;

    public SavePremiumClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PremiumUtils.showPremiumOffer(activity, "save-image-become-premium");
    }
}
