/*
 * Robolectric tests of what a user without premium meets on the main screen, and of the rating
 * dialog on exit. Each test drives the activity with taps and clicks, then reads the newest dialog
 * through Robolectric's shadows. The tests change state that reaches past one screen:
 * PremiumStatus is switched on, and the AppManager singleton's backHandler is replaced.
 */
package raltara.denoiseit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import premium.AppManager;
import premium.PremiumStatus;
import rate.RateHelper;

public class PremiumTest extends AppTest {

    @Test
    public void removingTheWatermarkWithoutPremiumOpensTheUpgradeDialog() throws Exception {
        skipTutorials();
        denoise();
        tap(activity.findViewById(R.id.watermarkBtn));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // No watermark count is stored yet, so the dialog hides its report entry. The second half
        // stores a count of 1 and then uses that entry.
        assertEquals(View.GONE, upgrade.findViewById(R.id.report).getVisibility());
        click(upgrade.findViewById(R.id.upgrade));
        // The upgrade button closes this dialog and opens the premium offer tagged with this
        // source, and the watermarked image stays on screen.
        assertOffer("watermark-remove-become-premium");
        assertFalse(upgrade.isShowing());
        assertSame(activity.watermarkedBitmap, shown(activity.imageView));

        // With a stored count the dialog also offers the rating; no closes it.
        controller.pause();
        activity.prefs.edit().putInt("numWatsDone", 1).commit();
        controller.resume();
        tap(activity.findViewById(R.id.watermarkBtn));
        upgrade = ShadowDialog.getLatestDialog();
        // Report opens the rating dialog while the upgrade dialog is still showing, so its no
        // button can still be clicked below.
        click(upgrade.findViewById(R.id.report));
        assertRatingShown();
        click(upgrade.findViewById(R.id.no));
        assertFalse(upgrade.isShowing());
    }

    @Test
    public void saveWithoutPremiumOffersPremium() throws Exception {
        skipTutorials();
        denoise();
        tap(activity.saveBtn);
        // The negative button of the save dialog leads to the offer; SaveShareTest uses the
        // positive one to save.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertOffer("save-image-become-premium");
    }

    @Test
    public void formatsShowForPremiumAndTheChosenOneGoesFirst() throws Exception {
        skipTutorials();
        denoise();
        tap(activity.formatText);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // Without premium, tapping the format label opens the upgrade dialog with the formats
        // message instead of the list.
        assertEquals(activity.getString(R.string.subscribe_now_to_enjoy_formats),
                ((TextView) upgrade.findViewById(R.id.tutorialStep)).getText().toString());
        assertEquals(View.GONE, activity.formats.getVisibility());

        // Once premium status is on, the same tap opens the format list.
        PremiumStatus.setActive(true);
        tap(activity.formatText);
        assertEquals(View.VISIBLE, activity.formats.getVisibility());
        // Picking the third entry, WEBP, makes it the label and the first entry, moves JPG and PNG
        // down to second and third, and closes the list.
        tap(activity.findViewById(R.id.thirdFormat));
        assertEquals("WEBP", activity.formatText.getText().toString());
        assertEquals("WEBP", ((TextView) activity.findViewById(R.id.firstFormat)).getText().toString());
        assertEquals("JPG", ((TextView) activity.findViewById(R.id.secondFormat)).getText().toString());
        assertEquals("PNG", ((TextView) activity.findViewById(R.id.thirdFormat)).getText().toString());
        assertEquals(View.GONE, activity.formats.getVisibility());
    }

    @Test
    public void subscribeOpensTheOffer() {
        // The first photo's fact overlay leaves the main screen's controls where they were.
        tap(activity.findViewById(R.id.pick));
        tap(activity.findViewById(R.id.doneSee));
        tap(activity.findViewById(R.id.getFull));
        assertOffer("home-toolbar-become-premium");
    }

    @Test
    public void backExitsAfterTheRatingDialogWhenTheConfigAsksForIt() {
        // With rating on exit enabled and mode ALL, back shows the rating dialog first, and the
        // activity finishes only after its positive button.
        setConfig("rate_on_exit", true);
        setConfig("rate_mode", RateHelper.RateMode.ALL);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog rating = assertRatingShown();
        click(rating.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRatingOnExitNeedsAPositiveIntentAndTheBackHandlerMayRefuse() {
        setConfig("rate_on_exit", true);
        AppManager app = AppManager.Companion.getInstance();
        // A refusing back handler with no stored rate intent makes back do nothing: no dialog and
        // no finish.
        app.backHandler = a -> false;
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        // Once the stored rate intent is positive the dialog appears, but after its positive click
        // the refusing handler still keeps the activity open.
        app.rateHelper.preferences.prefs.edit().putString("rate_intent", "positive").commit();
        activity.onBackPressed();
        click(assertRatingShown().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(activity.isFinishing());

        app.backHandler = a -> true;
        setConfig("rate_on_exit", false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenTheInfoScreenWhoseControlOpensTheRatingDialog() {
        tap(activity.findViewById(R.id.settings));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Builds the info screen from the same intent that the settings tap started.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        assertEquals(activity.getString(R.string.app_name), info.getTitle().toString());
        tap(info.findViewById(R.id.rate));
        assertRatingShown();
    }

    /**
     * The newest AlertDialog must be showing, and its message must contain source, the tag that
     * tells which entry opened the offer.
     */
    static void assertOffer(String source) {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertTrue(shadowOf(offer).getMessage().toString().contains(source));
    }

    /**
     * Finds the rating dialog by its literal title and returns it so callers can click its
     * buttons.
     */
    static AlertDialog assertRatingShown() {
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        assertEquals("Rate the app", shadowOf(rating).getTitle().toString());
        return rating;
    }
}
