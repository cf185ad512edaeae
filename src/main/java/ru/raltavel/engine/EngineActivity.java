/*
 * Hosts a native game engine in an OpenGL ES 2.0 view, and each activity instance gets a
 * controller id that tags every call into native code. Touches, back presses and lifecycle changes
 * are forwarded to the engine. Each frame, the renderer hands back a bitmask of requests that
 * handleNativeEvents turns into work: finishing, draining queued analytics events and HTTP
 * requests, or opening a URL or the store page. HTTP results come back through the
 * HttpResponseCallback methods and go to native code under the same id. Subclasses supply
 * sendAnalyticsEvent and may extend handleNativeEvents with higher bits.
 */
package ru.raltavel.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

public class EngineActivity extends Activity implements HttpResponseCallback {

    private static final String TAG = "EngineActivity";

    /**
     * Bits of the native event mask. Bit 1 is EngineRenderer's restart request, and subclasses use
     * bits from 8 up.
     */
    public static final long NATIVE_EVENT_EXIT_APP = 1;
    public static final long NATIVE_EVENT_SEND_ANALYTICS_EVENTS = 1 << 2;
    public static final long NATIVE_EVENT_SEND_HTTP_REQUESTS = 1 << 3;
    public static final long NATIVE_EVENT_OPEN_URL = 1 << 4;
    public static final long NATIVE_EVENT_RATE_APP = 1 << 5;

    /**
     * Static, so ids keep rising across activity instances: the first activity gets 1 and a
     * recreated one gets 2.
     */
    protected static int controllerCounter;
    protected int controllerId;
    private GLSurfaceView glSurfaceView;
    private HttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the first native call below, which receives this id together with the
        // app's files directory.
        controllerId = ++controllerCounter;

        EngineNative.onActivityCreated(controllerId, getFilesDir().getPath());

        // Devices below 2.0 stop here with an exception; emulators always pass the check.
        if (!isSupportedOpenGLES20()) {
            throw new RuntimeException("OpenGL ES 2.0 not supported");
        }
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        // On emulators an explicit config is requested: 8 bits for each colour channel and alpha,
        // a 16-bit depth buffer and no stencil.
        if (isProbablyEmulator()) {
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }
        glSurfaceView.setRenderer(new EngineRenderer(this));

        // setPreserveEGLContextOnPause exists from Honeycomb on and is called reflectively. Any
        // failure is only logged, which leaves the default pause behaviour, where the renderer's
        // onSurfaceCreated can run again after resume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method method = glSurfaceView.getClass().getMethod(
                        "setPreserveEGLContextOnPause", boolean.class);
                method.invoke(glSurfaceView, true);
            } catch (Throwable exception) {
                Log.e(TAG, "Exception while using method setPreserveEGLContextOnPause",
                        exception);
            }
        }
        httpClient = new HttpClient(this);

        setContentView(glSurfaceView);

        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // For down and up events only the pointer at the action index changed, so only
                // that pointer is reported. For example, a second finger touching down gives
                // ACTION_POINTER_DOWN with action index 1.
                int pointerIndex = event.getActionIndex();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        EngineNative.onActionDown(controllerId, event.getPointerId(pointerIndex),
                                event.getX(pointerIndex), event.getY(pointerIndex),
                                event.getEventTime());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move event carries every active pointer, so each one is reported with
                        // its own id and position.
                        for(int i=0; i<event.getPointerCount();i++) {
                            EngineNative.onActionMove(
                                    controllerId, event.getPointerId(i), event.getX(i), event.getY(i),
                                    event.getEventTime());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        EngineNative.onActionUp(controllerId, event.getPointerId(pointerIndex),
                                event.getX(pointerIndex), event.getY(pointerIndex),
                                event.getEventTime());
                        break;
                    default:
                        // Other actions, such as cancel, are left unconsumed.
                        return false;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the field makes later sendHttpRequest calls skip the send instead of using a
        // destroyed client.
        if (httpClient != null) {
            httpClient.destroy();
            httpClient = null;
        }
        // A native failure is reported through sendAnalyticsException and then rethrown, so it
        // still reaches the framework; onPause uses the same pattern.
        try {
            EngineNative.onActivityDestroyed(controllerId);
        } catch (Throwable throwable) {
            sendAnalyticsException("ActivityDestroyed: " + throwable.getMessage(), true);

            throw throwable;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
        if (httpClient != null) {
            httpClient.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        if (httpClient != null) {
            httpClient.onPause();
        }
        try {
            EngineNative.onPause(controllerId);
        } catch (Throwable throwable) {
            sendAnalyticsException("Pause: " + throwable.getMessage(), true);

            throw throwable;
        }
    }

    /**
     * The back key is handed entirely to native code and the framework default is not called, so
     * the activity closes only when native code raises NATIVE_EVENT_EXIT_APP.
     */
    @Override
    public void onBackPressed() {
        EngineNative.onBackPressed(controllerId);
    }

    public int getControllerId() {
        return controllerId;
    }

    /**
     * Called by the renderer with the mask from consumeNativeEvents, and each bit is tested on its
     * own. finish, openUrl and rateApp are posted to the UI thread, while the analytics and HTTP
     * queues are drained on the calling thread.
     */
    public void handleNativeEvents(long events) {
        if ((events & NATIVE_EVENT_EXIT_APP) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        if ((events & NATIVE_EVENT_SEND_ANALYTICS_EVENTS) != 0) {
            sendAnalyticsEvents();
        }
        if ((events & NATIVE_EVENT_SEND_HTTP_REQUESTS) != 0) {
            sendHttpRequests();
        }
        if ((events & NATIVE_EVENT_OPEN_URL) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openUrl();
                }
            });
        }
        if ((events & NATIVE_EVENT_RATE_APP) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rateApp();
                }
            });
        }
    }

    /**
     * Pops and sends events until native code returns null for an empty queue.
     */
    private void sendAnalyticsEvents() {
        for (;;) {
            AnalyticsEvent analyticsEvent = EngineNative.popAnalyticsEvent(controllerId);
            if (analyticsEvent == null) {
                break;
            }
            sendAnalyticsEvent(analyticsEvent);
        }
    }

    /**
     * Subclasses must override this, because the base version throws.
     */
    protected void sendAnalyticsEvent(AnalyticsEvent analyticsEvent) {
        throw new UnsupportedOperationException("Must be implemented by subclass");
    }

    /**
     * Uses the same drain loop as the analytics queue; once the activity is destroyed, popped
     * requests are dropped.
     */
    private void sendHttpRequests() {
        for (;;) {
            HttpRequest httpRequest = EngineNative.popHttpRequest(controllerId);
            if (httpRequest == null) {
                break;
            }
            sendHttpRequest(httpRequest);
        }
    }

    private void sendHttpRequest(HttpRequest httpRequest) {
        if (httpClient != null) {
            httpClient.sendRequest(httpRequest);
        }
    }

    /**
     * HTTP client callbacks are forwarded under this activity's controller id; onServerError
     * carries only the status, with no request id.
     */
    @Override
    public void onResponse(int requestId, int statusCode, String statusMessage, byte[] body) {
        EngineNative.onHttpResponse(controllerId, requestId, statusCode, statusMessage, body);
    }

    @Override
    public void onServerError(int statusCode) {
        EngineNative.onServerError(controllerId, statusCode);
    }

    @Override
    public void onConnectionError(int requestId) {
        EngineNative.onConnectionError(controllerId, requestId);
    }

    private void openUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(EngineNative.getUrl(controllerId)));
        startActivity(intent);
    }

    /**
     * Tries the market scheme first, with flags including NO_HISTORY so the store screen is not
     * kept in the history stack once left. If no app handles the scheme, it falls back to the
     * store's web page.
     */
    private void rateApp() {
        try {
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException exception) {
            Log.i(TAG, "Market not found. Go to app page using http protocol...");

            Uri httpUri = Uri.parse("http://play.google.com/store/apps/details?id=" +
                    getPackageName());
            Intent httpIntent = new Intent(Intent.ACTION_VIEW, httpUri);
            startActivity(httpIntent);
        }
    }

    /**
     * Hook for reporting fatal native errors. The base version does nothing, and callers rethrow
     * the error after calling it.
     */
    public void sendAnalyticsException(String description, boolean isFatal) {
    }

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0; emulators
     * are accepted regardless.
     */
    private boolean isSupportedOpenGLES20() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) ||
                isProbablyEmulator();
    }

    /**
     * A heuristic on the build fingerprint and model strings; a match only relaxes the GL version
     * check and sets an explicit EGL config.
     */
    private boolean isProbablyEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86");
    }
}
