/*
 * Drives the engine from the GL thread. It notes when the GL context or surface size changes and
 * re-sends both to native code on the next frame, passes frame deltas in seconds, and after each
 * frame hands the native event mask to the activity. A restart bit in that mask forces the same
 * re-initialisation on the following frame.
 */
package ru.raltavel.engine;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer implements GLSurfaceView.Renderer {

	public static final long NATIVE_EVENT_POST_RESTART = 1 << 1;

	private EngineActivity engineActivity;
	private AssetManager assetManager;
	private DisplayMetrics displayMetrics;
	private boolean surfaceCreated;
	private boolean surfaceChanged;
	private int width;
	private int height;
	private long lastUptimeMillis;
	private boolean restartPosted;

	public EngineRenderer(EngineActivity engineActivity) {
		this.engineActivity = engineActivity;

		assetManager = engineActivity.getAssets();
		displayMetrics = engineActivity.getResources().getDisplayMetrics();
		// Both start true, so the first frame always sends the context and the surface size.
		surfaceCreated = true;
		surfaceChanged = true;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Zeroing the size makes the following onSurfaceChanged count as a change for any nonzero
		// size.
		width = 0;
		height = 0;
		surfaceCreated = true;
		lastUptimeMillis = 0;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if ((this.width != width) || (this.height != height)) {
			surfaceChanged = true;
		}
		this.width = width;
		this.height = height;

		lastUptimeMillis = 0;
	}

	public void onDrawFrame(GL10 gl) {
		// The context call runs only after a new GL context, and the size call runs on every
		// re-initialisation. The flags are cleared only after both calls succeed.
		if (surfaceCreated || surfaceChanged || restartPosted) {
			lastUptimeMillis = 0;

			if (surfaceCreated) {
				EngineNative.onContextCreated(engineActivity.getControllerId(), assetManager);
			}
			float dpi = displayMetrics.densityDpi;
			try {
				EngineNative.onSurfaceCreated(engineActivity.getControllerId(), width, height, dpi,
						dpi);
			} catch (Throwable throwable) {
				engineActivity.sendAnalyticsException("SurfaceCreated: "
						+ throwable.getMessage(), true);

				throw throwable;
			}
			surfaceCreated = false;
			surfaceChanged = false;
			restartPosted = false;
		}
		long uptimeMillis = SystemClock.uptimeMillis();
		// A zero or backwards clock gives a delta of 0. For example, a last value of 1000 ms and a
		// current value of 1016 ms give 0.016 seconds.
		if ((lastUptimeMillis == 0) || (uptimeMillis < lastUptimeMillis)) {
			lastUptimeMillis = uptimeMillis;
		}
		long millisDiff = uptimeMillis - lastUptimeMillis;
		lastUptimeMillis = uptimeMillis;

		double secondsElapsed = millisDiff * 0.001;
		try {
			EngineNative.onDrawFrame(engineActivity.getControllerId(), secondsElapsed);
		} catch (Throwable throwable) {
			engineActivity.sendAnalyticsException("DrawFrame: "
					+ throwable.getMessage(), true);

			throw throwable;
		}
		long nativeEvents = EngineNative.consumeNativeEvents(engineActivity.getControllerId());
		if (nativeEvents != 0) {
			if ((nativeEvents & NATIVE_EVENT_POST_RESTART) != 0) {
				// The restart is handled on the next frame, and the full mask, restart bit
				// included, still goes to the activity.
				restartPosted = true;
			}
			try {
				engineActivity.handleNativeEvents(nativeEvents);
			} catch (Throwable throwable) {
				engineActivity.sendAnalyticsException("HandleNativeEvents: "
						+ throwable.getMessage(), true);

				throw throwable;
			}
		}
	}
}
