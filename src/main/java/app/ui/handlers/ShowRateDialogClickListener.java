/*
 * Click handler that shows the rate dialog from the shared AppManager instance, using the
 * activity's support FragmentManager as the host.
 */
package app.ui.handlers;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import premium.AppManager;

import raltara.denoiseit.FullscreenActivity;

public final class ShowRateDialogClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;

    public ShowRateDialogClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The arguments -1, null and null are passed as they stand.
        AppManager.Companion.getInstance().rateHelper.showRateDialog(fm, -1, null, null);
    }
}
