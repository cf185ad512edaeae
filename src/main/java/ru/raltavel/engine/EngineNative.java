/*
 * Declares the engine's native entry points, and every method takes the controller id assigned in
 * EngineActivity.onCreate. Lifecycle, surface, frame and touch calls push data in.
 * consumeNativeEvents, getUrl and the two pop methods pull requests out, and the pop methods
 * return null once their queue is empty, which ends the callers' drain loops.
 */
package ru.raltavel.engine;

import android.content.res.AssetManager;

public class EngineNative
{
	public static native void onActivityCreated(int controllerId, String filesDir);
	public static native void onActivityDestroyed(int controllerId);
	public static native void onContextCreated(int controllerId, AssetManager assetManager);
	public static native void onSurfaceCreated(int controllerId, int width, int height, float xdpi,
			float ydpi);
	/**
	 * elapsedSeconds is the time since the previous frame, and it is 0 on the first frame after a
	 * re-initialisation.
	 */
	public static native void onDrawFrame(int controllerId, double elapsedSeconds);
	public static native void onActionDown(int controllerId, int pointerId, float x, float y,
	                                       long timestamp);
	public static native void onActionMove(int controllerId, int pointerId, float x, float y,
	                                       long timestamp);
	public static native void onActionUp(int controllerId, int pointerId, float x, float y,
	                                     long timestamp);
	public static native void onBackPressed(int controllerId);
	public static native long consumeNativeEvents(int controllerId);
	public static native void onPause(int controllerId);
	public static native String getUrl(int controllerId);
	public static native AnalyticsEvent popAnalyticsEvent(int controllerId);
	public static native HttpRequest popHttpRequest(int controllerId);
	public static native void onHttpResponse(
			int controllerId, int requestId, int statusCode, String statusMessage, byte[] body);
	public static native void onConnectionError(int controllerId, int requestId);
	public static native void onServerError(int controllerId, int statusCode);
}
