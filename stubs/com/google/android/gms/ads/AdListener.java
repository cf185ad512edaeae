/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve.
 * Only the members that the game calls; there is no ad network. See README.md.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
