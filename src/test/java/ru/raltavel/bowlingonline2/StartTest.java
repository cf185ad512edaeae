/*
 * Checks how BowlingActivity starts and moves through its lifecycle, judged by the native calls
 * each step records. It covers the order of the engine-level and game-level calls, where
 * super.onStop falls among them, and the failure on a device that reports OpenGL ES below 2.0.
 */
package ru.raltavel.bowlingonline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import ru.raltavel.nativestub.ShadowEngineNative;

public class StartTest extends GameTestBase {

    @Test
    public void launchTellsBothNativeLayersAndShowsTheGlView() {
        launch();

        // The engine-level call with the files directory comes first, then the game-level one.
        assertEquals(Arrays.asList("onActivityCreated " + activity.getFilesDir().getPath(),
                "bowling.onActivityCreated"), game().calls.subList(0, 2));
        assertTrue(glSurfaceView() != null);
        // The window must keep the screen on while the game runs.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void lifecycleReachesBothNativeLayersWithTheStopBeforeSuper() {
        launch();
        // Activity.onStop, the super call, tells the activity's lifecycle callbacks.
        activity.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            // This marker goes into the same list as the native calls, so its
                            // place among them can be checked. Every other callback is ignored,
                            // and null is fine as the return of these void methods.
                            if (method.getName().equals("onActivityStopped")) {
                                game().calls.add("super.onStop");
                            }
                            return null;
                        }));
        // Clears the launch calls, so only the steps below are compared.
        game().calls.clear();

        // Runs a full background and return cycle, then a result, then a final stop and destroy.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();

        // On each stop, bowling.onActivityStopped comes before super.onStop. Restart and resume
        // give only the game-level started and resumed calls, and the result is reported with code
        // 7 and RESULT_OK, which is -1.
        assertEquals(Arrays.asList("onPause", "bowling.onActivityPaused",
                "bowling.onActivityStopped", "super.onStop", "bowling.onActivitySaveInstanceState",
                "bowling.onActivityStarted", "bowling.onActivityResumed",
                "bowling.onActivityResult 7 -1", "onPause", "bowling.onActivityPaused",
                "bowling.onActivityStopped", "super.onStop", "onActivityDestroyed",
                "bowling.onActivityDestroyed"), game().calls);
    }

    @Test
    public void withoutOpenGlEs20TheStartThrowsAfterTheEngineWasTold() {
        // 0x10000 encodes version 1.0 in the major-in-the-high-16-bits form that reqGlEsVersion
        // uses, below the 0x20000 that launch reports.
        reportOpenGlEs(0x10000);
        ActivityController<BowlingActivity> controller =
                Robolectric.buildActivity(BowlingActivity.class);
        try {
            controller.setup();
            fail();
        } catch (RuntimeException exception) {
            assertEquals("OpenGL ES 2.0 not supported", exception.getMessage());
        }
        // Only the engine-level onActivityCreated happened before the throw, so the game-level
        // layer was never told.
        assertEquals(Arrays.asList("onActivityCreated " + controller.get().getFilesDir().getPath()),
                ShadowEngineNative.game(controller.get().getControllerId()).calls);
    }
}
