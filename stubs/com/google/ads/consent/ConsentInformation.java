/*
 * Stand-in for Google's Consent SDK (com.google.ads.consent), which the registry does not serve.
 * Only the members that the game calls; there is no consent server. See README.md.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers with the consent status stored for this app (UNKNOWN until the user chooses on the
 * consent form). The location counts as in the EEA or unknown unless a test says otherwise.
 */
public class ConsentInformation {

    private static final String PREFERENCES_NAME = "consent_stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;
    private boolean locationInEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    /**
     * One instance for each application, so a new application starts with the defaults.
     */
    public static synchronized ConsentInformation getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new ConsentInformation(applicationContext);
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds,
                                         final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getStoredConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return locationInEeaOrUnknown;
    }

    /**
     * Stand-in only: where the user is, as a test says.
     */
    public void setLocationInEeaOrUnknown(boolean locationInEeaOrUnknown) {
        this.locationInEeaOrUnknown = locationInEeaOrUnknown;
    }

    private ConsentStatus getStoredConsentStatus() {
        return ConsentStatus.valueOf(preferences().getString(
                KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    void storeConsentStatus(ConsentStatus consentStatus) {
        preferences().edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
