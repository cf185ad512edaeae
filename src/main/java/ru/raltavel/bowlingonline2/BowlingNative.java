/*
 * Declares the game-specific native entry points that BowlingActivity calls from each lifecycle
 * callback. Each passes the activity itself and, where needed, the controller id, the framework's
 * bundle or the result intent.
 */
package ru.raltavel.bowlingonline2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BowlingNative
{
	public static native void onActivityCreated(int controllerId, Activity activity,
	                                            Bundle savedInstanceState);
	public static native void onActivityDestroyed(Activity activity);
	public static native void onActivityStarted(Activity activity);
	public static native void onActivityStopped(int controllerId, Activity activity);
	public static native void onActivityResumed(Activity activity);
	public static native void onActivityPaused(Activity activity);
	public static native void onActivitySaveInstanceState(Activity activity,
	                                                      Bundle outState);
	public static native void onActivityResult(Activity activity, int requestCode,
	                                           int resultCode,
	                                           Intent data);
	/**
	 * Turns the native privacy-policy option on; it is called only for users inside the EEA or of
	 * unknown location.
	 */
	public static native void setPrivacyPolicyEnabled(int controllerId, boolean enabled);
}
