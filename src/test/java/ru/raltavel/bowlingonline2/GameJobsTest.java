/*
 * Tests how BowlingActivity answers game events: each test launches the game through GameTestBase,
 * posts event bits, then checks dialogs, ad requests and started intents. The consent tests click
 * the consent form's buttons and read the ad requests that the activity's private InterstitialAd
 * has recorded. A consent choice stored by the first launch in a test still applies to a second
 * launch in that same test.
 */
package ru.raltavel.bowlingonline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class GameJobsTest extends GameTestBase {

    /**
     * The market link and the store link must both carry this package id.
     */
    private static final String PACKAGE = "ru.raltavel.bowlingonline2";

    /** Clicks a button of the consent form: positive is personalized, negative is not. */
    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs anything the click posted to the main looper, so the stored choice and the ad load
        // are done before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InterstitialAd ad() {
        // Reads the private field by its name, so renaming interstitialAd in the activity breaks
        // these tests.
        return ReflectionHelpers.getField(activity, "interstitialAd");
    }

    private static boolean nonPersonalized(AdRequest adRequest) {
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        // A request counts as non-personalized only when its AdMob extras hold "npa" set to "1". A
        // request with no extras bundle counts as personalized.
        return extras != null && "1".equals(extras.getString("npa"));
    }

    /** The intent in the chooser that was started, whose title must be that string. */
    private Intent chosen(int titleId) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Checks the chooser's title, then returns the intent wrapped inside the chooser.
        assertEquals(activity.getString(titleId), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void interstitialAdWaitsForConsentThenShowsAndReloads() {
        launch();
        // The list is fetched once and checked again later as it grows, so the test relies on
        // getAdRequests returning the live list.
        List<AdRequest> requests = ad().getAdRequests();
        post(BowlingActivity.NATIVE_EVENT_SHOW_INTERSTITIAL_AD);
        // Before consent is given, a show event loads no ad.
        assertTrue(requests.isEmpty());

        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, requests.size());
        // A personalized choice sends a request without any AdMob extras.
        assertNull(requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class));

        post(BowlingActivity.NATIVE_EVENT_SHOW_INTERSTITIAL_AD);
        // Trace: the first show after the load only shows the ad, so the count stays 1. A show
        // while the ad is on screen adds a request (2), and closing the ad adds another (3).
        assertTrue(ad().isShowing());
        assertEquals(1, requests.size());
        post(BowlingActivity.NATIVE_EVENT_SHOW_INTERSTITIAL_AD);
        assertEquals(2, requests.size());
        ad().close();
        assertEquals(3, requests.size());
    }

    @Test
    public void consentIsAskedInTheEeaAndTheStoredChoiceRulesLaterStarts() {
        launch();
        // The default location here counts as in the EEA or unknown, so the game is told to enable
        // the privacy policy and the form opens.
        assertTrue(game().calls.contains("bowling.setPrivacyPolicyEnabled true"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(nonPersonalized(ad().getAdRequests().get(0)));

        launch();
        // Only the dialog from the first launch was ever shown, so the second launch asked nothing
        // and reused the stored non-personalized choice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(nonPersonalized(ad().getAdRequests().get(0)));
    }

    @Test
    public void outsideTheEeaAdsArePersonalizedWithoutAForm() {
        // Set before launch, so the activity sees a location outside the EEA from its first
        // consent check.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication())
                .setLocationInEeaOrUnknown(false);
        launch();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(game().calls.contains("bowling.setPrivacyPolicyEnabled true"));
        assertFalse(ad().getAdRequests().isEmpty());
        for (AdRequest adRequest : ad().getAdRequests()) {
            assertFalse(nonPersonalized(adRequest));
        }
    }

    @Test
    public void privacyPolicyReopensTheFormAndTheNewChoiceRulesTheNextAd() {
        launch();
        choose(AlertDialog.BUTTON_POSITIVE);

        post(BowlingActivity.NATIVE_EVENT_SHOW_PRIVACY_POLICY);
        // The first dialog comes from the launch and the second from the privacy policy event.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        choose(AlertDialog.BUTTON_NEGATIVE);

        List<AdRequest> requests = ad().getAdRequests();
        // Only the newest request is checked, since it is the one made after the new choice.
        assertTrue(nonPersonalized(requests.get(requests.size() - 1)));
    }

    @Test
    public void twitterOpensThePage() {
        launch();
        post(BowlingActivity.NATIVE_EVENT_JOIN_TWITTER);

        // The join event opens the developer's page with a plain view intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://twitter.com/example_dev", intent.getDataString());
    }

    @Test
    public void rateGameOpensTheMarketOrSaysItCouldNot() {
        launch();
        post(BowlingActivity.NATIVE_EVENT_RATE_GAME);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + PACKAGE, intent.getDataString());

        // With activity checking on, the market intent no longer resolves, so the start fails and
        // the error dialog checked below appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        post(BowlingActivity.NATIVE_EVENT_RATE_GAME);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", dialog.getTitle().toString());
        assertEquals("Couldn't launch the market", dialog.getMessage().toString());
    }

    @Test
    public void feedbackOpensAnEmailChooser() {
        launch();
        post(BowlingActivity.NATIVE_EVENT_LEAVE_FEEDBACK);

        Intent email = chosen(R.string.feedback_title);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        // Only the first recipient is checked.
        assertEquals("support@bowling-app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.feedback_subject),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareOpensATextChooserWithTheStoreLink() {
        launch();
        post(BowlingActivity.NATIVE_EVENT_SHARE_GAME);

        Intent share = chosen(R.string.share_title);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_subject),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only checks that the text contains the store link, so other text around it may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("http://play.google.com/store/apps/details?id=" + PACKAGE));
    }
}
