package ru.raltavel.bowlingonline2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.raltavel.nativestub.ShadowEngineNative;

/**
 * Launches the game as the device would and lets a test act as the native game through the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected ActivityController<BowlingActivity> controller;
    protected BowlingActivity activity;
    protected GLSurfaceView.Renderer renderer;

    @Before
    public void resetEngine() {
        ShadowEngineNative.reset();
    }

    protected static void reportOpenGlEs(int reqGlEsVersion) {
        ConfigurationInfo configurationInfo = new ConfigurationInfo();
        configurationInfo.reqGlEsVersion = reqGlEsVersion;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(configurationInfo);
    }

    /**
     * Starts BowlingActivity on a device with OpenGL ES 2.0 and draws its first frame, as the GL
     * thread would.
     */
    protected void launch() {
        reportOpenGlEs(0x20000);
        controller = Robolectric.buildActivity(BowlingActivity.class).setup();
        activity = controller.get();
        renderer = ReflectionHelpers.getField(glSurfaceView(), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
    }

    protected GLSurfaceView glSurfaceView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (GLSurfaceView) content.getChildAt(0);
    }

    protected ShadowEngineNative.Game game() {
        return ShadowEngineNative.game(activity.getControllerId());
    }

    /** The game posts these events; the next frame, drawn as the GL thread would, reads them. */
    protected void post(long events) {
        game().events |= events;
        renderer.onDrawFrame(null);
    }
}
