/*
 * Stand-in for Google's Consent SDK (com.google.ads.consent), which the registry does not serve.
 * Only the members that the game calls; there is no consent server. See README.md.
 */
package com.google.ads.consent;

public interface ConsentFormListener {
    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String reason);
}
