/*
 * Stand-in for Google's Consent SDK (com.google.ads.consent), which the registry does not serve.
 * Only the members that the game calls; there is no consent server. See README.md.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
