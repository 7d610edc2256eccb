package app.ui.handlers;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import premium.AppManager;

import raltara.denoiseit.InfoActivity;

/**
 * Same as ShowPremiumDialogClickListener, but the fragment manager comes from InfoActivity.
 */
public final class ShowPremiumDialogInfoClickListener implements View.OnClickListener {
    public final InfoActivity infoActivity;

    public ShowPremiumDialogInfoClickListener(InfoActivity activity) {
        this.infoActivity = activity;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = infoActivity.getSupportFragmentManager();
        AppManager pd = AppManager.Companion.getInstance();
        pd.rateHelper.showRateDialog(fm, -1, null, null);
    }
}
