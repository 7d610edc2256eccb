package app.ui.handlers;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import raltara.denoiseit.FullscreenActivity;

/**
 * The fragment manager is fetched at click time, so it matches the activity's state when the user
 * clicks.
 */
public final class ShowPremiumDialogClickListener implements View.OnClickListener {
    public final FullscreenActivity activity;

    public ShowPremiumDialogClickListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fm = activity.getSupportFragmentManager();
        T5.k_2 pd = T5.k_2.a_2.a();
        pd.m.f(fm, -1, null, null);
    }
}
