/*
 * Runs the bowling game's Android screen on top of the engine activity. It loads the native
 * library, forwards each lifecycle callback to native code, and acts on the game-specific bits of
 * the native event mask that the renderer collects each frame. Ads depend on consent:
 * updateConsentInfo fills consentStatus, possibly through the consent form, and loadAdWithConsent
 * loads an interstitial only once that status is personalized or non-personalized. Event handlers
 * are reached from the renderer's frame callback on the GL thread, so each one that touches ads,
 * dialogs or intents posts its work to the UI thread. Analytics events drained by the engine go
 * out through the application's default tracker.
 */
package ru.raltavel.bowlingonline2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URL;

import ru.raltavel.engine.AnalyticsEvent;
import ru.raltavel.engine.EngineActivity;

public class BowlingActivity extends EngineActivity {

    private static final String TAG = "BowlingActivity";

    private static final String FEEDBACK_EMAIL = "support@bowling-app.example";
    private static final String PRIVACY_URL = "http://www.bowling-app.example/privacy";
    private static final String TWITTER_URL = "https://twitter.com/example_dev";

    private static final String ADMOB_PUBLISHER_ID = "pub-XXXXXXXXXXXXXXXX";
    private static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Bits 8 to 13 of the native event mask, above the engine's own bits 0 to 5, so the two sets
     * never collide. For example, a mask of 0x300 has bits 8 and 9 set and triggers both the
     * interstitial and the social page.
     */
    public static final long NATIVE_EVENT_SHOW_INTERSTITIAL_AD = 1 << 8;
    public static final long NATIVE_EVENT_JOIN_TWITTER = 1 << 9;
    public static final long NATIVE_EVENT_RATE_GAME = 1 << 10;
    public static final long NATIVE_EVENT_LEAVE_FEEDBACK = 1 << 11;
    public static final long NATIVE_EVENT_SHARE_GAME = 1 << 12;
    public static final long NATIVE_EVENT_SHOW_PRIVACY_POLICY = 1 << 13;

    /**
     * Null until the consent update answers; while it is null or UNKNOWN, loadAdWithConsent
     * returns without loading.
     */
    private ConsentStatus consentStatus;
    /**
     * Kept in a field so the load callback can show the same form that was loaded.
     */
    private ConsentForm consentForm;
    private InterstitialAd interstitialAd;
    private Tracker analyticsTracker;

    static {
        // Runs once when the class is loaded, before any instance exists, so the native methods
        // called from onCreate onward can be resolved.
        System.loadLibrary("Bowling");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        analyticsTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        // One interstitial object is reused for every showing; its close listener starts the next
        // load so an ad can be ready for the next request.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAdWithConsent();
            }
        });

        // Consent is requested before any ad load; the answer arrives later through the listener.
        updateConsentInfo();

        // Called after the base onCreate, so controllerId is already assigned and the engine's
        // native setup has run.
        BowlingNative.onActivityCreated(controllerId, this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BowlingNative.onActivityDestroyed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BowlingNative.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BowlingNative.onActivityPaused(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BowlingNative.onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        BowlingNative.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        // Native code is told about the stop before the framework's own onStop, the reverse of the
        // order used in the other callbacks.
        BowlingNative.onActivityStopped(controllerId, this);

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        BowlingNative.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The base class handles its bits first, then each game bit is tested on its own, so one mask
     * can trigger several actions in this order.
     */
    @Override
    public void handleNativeEvents(long events) {
        super.handleNativeEvents(events);

        if ((events & NATIVE_EVENT_SHOW_INTERSTITIAL_AD) != 0) {
            showInterstitialAd();
        }
        if ((events & NATIVE_EVENT_JOIN_TWITTER) != 0) {
            joinTwitter();
        }
        if ((events & NATIVE_EVENT_RATE_GAME) != 0) {
            rateGame();
        }
        if ((events & NATIVE_EVENT_LEAVE_FEEDBACK) != 0) {
            leaveFeedback();
        }
        if ((events & NATIVE_EVENT_SHARE_GAME) != 0) {
            shareGame();
        }
        // The privacy-policy event reopens the consent form, so the user can change an earlier ad
        // choice.
        if ((events & NATIVE_EVENT_SHOW_PRIVACY_POLICY) != 0) {
            showConsentForm();
        }
    }

    /**
     * Builds one analytics hit, setting label and value only when the event has them. Any failure
     * is logged and swallowed, so the engine's loop that drains the event queue keeps going.
     */
    @Override
    protected void sendAnalyticsEvent(AnalyticsEvent analyticsEvent) {
        try {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            eventBuilder.setCategory(analyticsEvent.getCategory());
            eventBuilder.setAction(analyticsEvent.getAction());
            if (analyticsEvent.hasLabel()) {
                eventBuilder.setLabel(analyticsEvent.getLabel());
            }
            if (analyticsEvent.hasValue()) {
                eventBuilder.setValue(analyticsEvent.getValue());
            }
            analyticsTracker.send(eventBuilder.build());
        } catch (Throwable exception) {
            Log.e(TAG, "Failed to send analytics event:"
                    + " category=" + analyticsEvent.getCategory()
                    + ", action=" + analyticsEvent.getAction(), exception);
        }
    }

    /**
     * Shows an ad that is ready; otherwise it starts a load unless one is already running. A
     * request that finds no ad shows nothing now, and a later request can show the loaded one.
     */
    private void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else if (!interstitialAd.isLoading()) {
                    loadAdWithConsent();
                }
            }
        });
    }

    /**
     * Loads only when consent is decided. For NON_PERSONALIZED, the request carries the npa extra,
     * which the ad adapter reads as a request for non-personalized ads. Errors are logged, not
     * rethrown.
     */
    private void loadAdWithConsent() {
        if ((consentStatus != ConsentStatus.PERSONALIZED) &&
                (consentStatus != ConsentStatus.NON_PERSONALIZED)) {
            return;
        }
        try {
            AdRequest.Builder builder = new AdRequest.Builder();

            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");

                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            AdRequest adRequest = builder.build();
            interstitialAd.loadAd(adRequest);
        } catch (Throwable exception) {
            Log.e(TAG, "Failed to load", exception);
        }
    }

    /**
     * Asks the consent library for the status tied to the publisher id; the result is handled
     * asynchronously in the listener.
     */
    private void updateConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {ADMOB_PUBLISHER_ID};

        consentInformation.requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus status) {
                        ConsentInformation consentInformation = ConsentInformation.getInstance(
                                BowlingActivity.this);
                        // Inside the EEA, or when the location is unknown, the reported status is
                        // kept and native code is told to offer the privacy-policy option.
                        // Elsewhere consent is treated as personalized.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            consentStatus = status;
                            BowlingNative.setPrivacyPolicyEnabled(controllerId, true);
                        } else {
                            consentStatus = ConsentStatus.PERSONALIZED;

                            loadAdWithConsent();
                        }
                        // An undecided status such as UNKNOWN opens the consent form; a decided
                        // one loads an ad.
                        if ((consentStatus != ConsentStatus.PERSONALIZED) &&
                                (consentStatus != ConsentStatus.NON_PERSONALIZED)) {
                            showConsentForm();
                        } else {
                            loadAdWithConsent();
                        }
                    }

                    // On failure consentStatus stays as it was, null on first launch, so no ad is
                    // loaded from this path.
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        Log.e(TAG, "Failed to update consent info: " + errorDescription);
                    }
                });
    }

    /**
     * Opens the social profile URL with ACTION_VIEW in whatever app handles it.
     */
    private void joinTwitter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(TWITTER_URL));
                startActivity(intent);
            }
        });
    }

    /**
     * Opens this package's store page through the market scheme; if no app handles that scheme, a
     * dialog reports the failure instead of the exception escaping.
     */
    private void rateGame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BowlingActivity.this);
                    builder.setTitle("Error").
                            setMessage("Couldn't launch the market").setPositiveButton("OK", null);
                    builder.create().show();
                }
            }
        });
    }

    /**
     * The message/rfc822 type narrows the chooser to email-capable apps; the address and subject
     * are prefilled, and the chooser is always shown.
     */
    private void leaveFeedback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {FEEDBACK_EMAIL});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

                startActivity(Intent.createChooser(
                        emailIntent, getString(R.string.feedback_title)));
            }
        });
    }

    /**
     * The store web link for this package is passed as the format argument of the share_text
     * resource, then offered through a chooser.
     */
    private void shareGame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(
                        R.string.share_text, "http://play.google.com/store/apps/details?id=" +
                                getPackageName()));

                startActivity(Intent.createChooser(
                        intent, getString(R.string.share_title)));
            }
        });
    }

    /**
     * Builds a consent form offering both personalized and non-personalized ads and starts loading
     * it. The form is shown from the load callback, and its close callback stores the user's
     * choice and retries the ad load. A malformed privacy URL is logged, and no form is built.
     */
    private void showConsentForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                URL privacyUrl;
                try {
                    privacyUrl = new URL(PRIVACY_URL);
                } catch (MalformedURLException exception) {
                    Log.e(TAG, "Failed to parse privacy url", exception);

                    return;
                }
                consentForm = new ConsentForm.Builder(BowlingActivity.this, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Showing is posted to the UI thread; the null check guards the
                                // field, which each call to showConsentForm reassigns.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (consentForm != null) {
                                            consentForm.show();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onConsentFormOpened() {
                            }

                            @Override
                            public void onConsentFormClosed(ConsentStatus status,
                                                            Boolean userPrefersAdFree) {
                                // The chosen status replaces the earlier one, so after a
                                // NON_PERSONALIZED choice every following ad request is
                                // non-personalized.
                                consentStatus = status;

                                loadAdWithConsent();
                            }

                            @Override
                            public void onConsentFormError(String errorDescription) {
                                Log.e(TAG, "Failed to load consent form: " + errorDescription);
                            }
                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build();

                consentForm.load();
            }
        });
    }
}
