/*
 * Stand-in for Google Mobile Ads' AdMob adapter, which the registry does not serve. The game only
 * names the class as the key of its network extras. See README.md.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
