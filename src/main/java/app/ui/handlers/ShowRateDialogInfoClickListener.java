/*
 * Opens the rating dialog from the info screen. Each click reads that screen's fragment manager
 * and hands it to the app-wide rate helper.
 */
package app.ui.handlers;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import premium.AppManager;

import raltara.denoiseit.InfoActivity;

/**
 * Same as ShowRateDialogClickListener, but the fragment manager comes from InfoActivity.
 */
public final class ShowRateDialogInfoClickListener implements View.OnClickListener {
    public final InfoActivity infoActivity;

    public ShowRateDialogInfoClickListener(InfoActivity activity) {
        this.infoActivity = activity;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = infoActivity.getSupportFragmentManager();
        // The arguments match the call in ShowRateDialogClickListener, so both screens open the
        // dialog the same way.
        AppManager.Companion.getInstance().rateHelper.showRateDialog(fm, -1, null, null);
    }
}
