/*
 * Stand-in for the native library "Bowling", the game's own layer, which can't be had here: a
 * Robolectric shadow of BowlingNative, named in robolectric.properties. It records each call in
 * the engine stand-in's Game of the same controllerId. See README.md.
 */
package ru.raltavel.nativestub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.raltavel.bowlingonline2.BowlingNative;
import ru.raltavel.engine.EngineActivity;

/**
 * Each shadowed call only appends its name, prefixed "bowling.", and at most two arguments to that
 * Game's call list, so no native code runs; calls without a controllerId read it from the
 * activity, which must be an EngineActivity.
 */
@Implements(BowlingNative.class)
public class ShadowBowlingNative {

    private static ShadowEngineNative.Game game(Activity activity) {
        return ShadowEngineNative.game(((EngineActivity) activity).getControllerId());
    }

    @Implementation
    protected static void onActivityCreated(int controllerId, Activity activity,
                                            Bundle savedInstanceState) {
        ShadowEngineNative.game(controllerId).record("bowling.onActivityCreated");
    }

    @Implementation
    protected static void onActivityDestroyed(Activity activity) {
        game(activity).record("bowling.onActivityDestroyed");
    }

    @Implementation
    protected static void onActivityStarted(Activity activity) {
        game(activity).record("bowling.onActivityStarted");
    }

    @Implementation
    protected static void onActivityStopped(int controllerId, Activity activity) {
        ShadowEngineNative.game(controllerId).record("bowling.onActivityStopped");
    }

    @Implementation
    protected static void onActivityResumed(Activity activity) {
        game(activity).record("bowling.onActivityResumed");
    }

    @Implementation
    protected static void onActivityPaused(Activity activity) {
        game(activity).record("bowling.onActivityPaused");
    }

    @Implementation
    protected static void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        game(activity).record("bowling.onActivitySaveInstanceState");
    }

    @Implementation
    protected static void onActivityResult(Activity activity, int requestCode, int resultCode,
                                           Intent data) {
        game(activity).record("bowling.onActivityResult", requestCode, resultCode);
    }

    @Implementation
    protected static void setPrivacyPolicyEnabled(int controllerId, boolean enabled) {
        ShadowEngineNative.game(controllerId).record("bowling.setPrivacyPolicyEnabled", enabled);
    }
}
