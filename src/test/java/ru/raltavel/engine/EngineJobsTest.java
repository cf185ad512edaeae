/*
 * Tests the engine layer under BowlingActivity: frame timing on the renderer, touch forwarding,
 * back handling, and the jobs the native side asks for through the event mask, such as analytics,
 * HTTP, URLs and the market. The HTTP tests serve a local HttpServer on a loopback port. Because
 * HttpClient posts its results from a worker thread, awaitCalls polls the main looper until the
 * calls arrive. Every test launches first, so renderer and game() refer to the running activity.
 */
package ru.raltavel.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import ru.raltavel.bowlingonline2.AnalyticsApplication;
import ru.raltavel.bowlingonline2.BowlingActivity;
import ru.raltavel.bowlingonline2.GameTestBase;

public class EngineJobsTest extends GameTestBase {

    @Test
    public void framesSetUpTheSurfaceOnceAndCountElapsedTime() {
        launch();
        game().calls.clear();
        // The same density is expected for both the x and the y value of onSurfaceCreated.
        float dpi = activity.getResources().getDisplayMetrics().densityDpi;

        // Expected trace: the context is created once, and each size change or restart makes the
        // next frame report onSurfaceCreated again. Elapsed time is 0.0 on any frame where the
        // clock did not move.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        // The Robolectric clock moves by exactly 16 ms here, so the next frame reports 0.016
        // seconds.
        SystemClock.sleep(16);
        renderer.onDrawFrame(null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        post(EngineRenderer.NATIVE_EVENT_POST_RESTART);
        renderer.onDrawFrame(null);

        assertEquals(asList("onContextCreated", "onSurfaceCreated 480 800 " + dpi + " " + dpi,
                "onDrawFrame 0.0", "onDrawFrame 0.016",
                "onSurfaceCreated 800 480 " + dpi + " " + dpi, "onDrawFrame 0.0",
                "onDrawFrame 0.0",
                "onSurfaceCreated 800 480 " + dpi + " " + dpi, "onDrawFrame 0.0"), game().calls);
    }

    @Test
    public void touchesReachTheEngineWithEveryMovingPointer() {
        launch();
        game().calls.clear();

        // POINTER_DOWN reports only the new pointer, index 1 at (30, 40). MOVE reports every
        // pointer and UP reports pointer 0. CANCEL returns false and records nothing. Each call
        // carries the event time 120.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertTrue(touch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        assertTrue(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        assertTrue(touch(MotionEvent.ACTION_UP, 11, 21));
        assertFalse(touch(MotionEvent.ACTION_CANCEL, 11, 21));

        assertEquals(asList("onActionDown 0 10.0 20.0 120", "onActionDown 1 30.0 40.0 120",
                "onActionMove 0 11.0 21.0 120", "onActionMove 1 31.0 41.0 120",
                "onActionUp 0 11.0 21.0 120"), game().calls);
    }

    /** Dispatches a touch at eventTime 120 with one pointer for each x, y pair, ids from 0. */
    private boolean touch(int action, float... xy) {
        // An odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments are downTime 100, eventTime 120, the action, the pointers, metaState and
        // buttonState 0, precisions 1, and a device id, edge flags, source and flags of 0.
        return glSurfaceView().dispatchTouchEvent(MotionEvent.obtain(
                100, 120, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void backGoesToTheEngineWhichExitsOnTheNextFrame() {
        launch();

        // Back only reaches the engine; the activity finishes on the next frame, not here.
        activity.onBackPressed();
        assertTrue(game().calls.contains("onBackPressed"));
        assertFalse(activity.isFinishing());

        renderer.onDrawFrame(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsEventsAreDrainedIntoTheAppsTracker() {
        launch();
        // The second event has no label or value, so its hit below has only a category and an
        // action.
        game().analyticsEvents.add(new AnalyticsEvent("game", "strike", "lane 1", 300L));
        game().analyticsEvents.add(new AnalyticsEvent("menu", "open", null, null));

        post(EngineActivity.NATIVE_EVENT_SEND_ANALYTICS_EVENTS);

        assertEquals(asList(
                Map.of("category", "game", "action", "strike", "label", "lane 1", "value", "300"),
                Map.of("category", "menu", "action", "open")), hits());
        // Every queued event is taken off the queue in one frame.
        assertTrue(game().analyticsEvents.isEmpty());
    }

    private List<Map<String, String>> hits() {
        return ((AnalyticsApplication) activity.getApplication()).getDefaultTracker().getHits();
    }

    @Test
    public void httpRequestsAreSentAndTheirResultsReachTheEngine() throws Exception {
        HttpServer server = startServer();
        try {
            launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The three requests are an echo POST that gets 200, a path the server answers with
            // 500, and a port with nothing listening, which fails to connect.
            game().httpRequests.add(new HttpRequest(1, url + "/echo", "POST", "frame 1".getBytes()));
            game().httpRequests.add(new HttpRequest(2, url + "/fail", "GET", null));
            game().httpRequests.add(new HttpRequest(3, "http://127.0.0.1:" + freePort(), "GET", null));
            // Cleared so the list starts with the frame that post draws.
            game().calls.clear();

            post(EngineActivity.NATIVE_EVENT_SEND_HTTP_REQUESTS);

            // The frame call comes first, then the results in request order because HttpClient
            // sends one request at a time. The server error carries only the status.
            assertEquals(asList("onDrawFrame 0.0", "onHttpResponse 1 200 OK frame 1",
                    "onServerError 500", "onConnectionError 3"), awaitCalls(4));
            assertTrue(game().httpRequests.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpResultsWaitWhilePausedAndStopAfterDestroy() throws Exception {
        HttpServer server = startServer();
        try {
            launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // Pausing before the post makes HttpClient hold the result.
            controller.pause();
            game().calls.clear();
            game().httpRequests.add(new HttpRequest(1, url, "POST", "paused".getBytes()));
            post(EngineActivity.NATIVE_EVENT_SEND_HTTP_REQUESTS);
            // Waiting for 2 calls runs out after two seconds with only the frame call, which shows
            // the response was held back.
            assertEquals(1, awaitCalls(2).size());

            controller.resume();
            // Resuming replays the held response.
            assertTrue(game().calls.contains("onHttpResponse 1 200 OK paused"));

            game().calls.clear();
            game().httpRequests.add(new HttpRequest(2, url, "POST", "late".getBytes()));
            post(EngineActivity.NATIVE_EVENT_SEND_HTTP_REQUESTS);
            // The late result is posted to the main looper but only runs in awaitCalls, after
            // destroy, so it is dropped. Waiting for a 7th call that never comes leaves the 6
            // frame and lifecycle calls.
            controller.pause().stop().destroy();
            assertEquals(asList("onDrawFrame 0.0", "onPause", "bowling.onActivityPaused",
                    "bowling.onActivityStopped", "onActivityDestroyed",
                    "bowling.onActivityDestroyed"), awaitCalls(7));
        } finally {
            server.stop(0);
        }
    }

    /** Answers /echo with 200 and the request's body, anything else with 500. */
    private static HttpServer startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request body. /echo returns 200 with that body; any other path returns
        // 500, where -1 means no body.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean echo = exchange.getRequestURI().getPath().equals("/echo");
            exchange.sendResponseHeaders(echo ? 200 : 500, echo ? body.length : -1);
            exchange.getResponseBody().write(echo ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int freePort() throws Exception {
        // The socket is closed on return, so most likely nothing listens on that port and a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the engine has count calls, for two seconds at the most. */
    private List<String> awaitCalls(int count) throws InterruptedException {
        // Polls every 10 ms and idles the main looper so posted results run. The list is returned
        // even if it is short, and the caller checks its size.
        long deadline = System.currentTimeMillis() + 2000;
        while (game().calls.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return game().calls;
    }

    @Test
    public void openUrlViewsTheEnginesUrl() {
        launch();
        // The open-url event reads this value from the game.
        game().url = "https://example.com/tournament";

        post(EngineActivity.NATIVE_EVENT_OPEN_URL);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/tournament", intent.getDataString());
    }

    @Test
    public void rateAppOpensTheMarketOrElseTheWebStorePage() {
        launch();

        post(EngineActivity.NATIVE_EVENT_RATE_APP);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.raltavel.bowlingonline2", market.getDataString());
        // The market intent must carry exactly these three flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, market.getFlags());

        String webPage = "http://play.google.com/store/apps/details?id=ru.raltavel.bowlingonline2";
        // With activity checking on and only the web page given a handler, the market intent
        // fails, so the second rate event falls back to the store web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
        post(EngineActivity.NATIVE_EVENT_RATE_APP);
        assertEquals(webPage, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void oneMaskCarriesSeveralEvents() {
        launch();
        game().url = "https://example.com/";
        game().analyticsEvents.add(new AnalyticsEvent("game", "over", null, null));

        // Four bits in one mask, all handled in a single frame.
        post(EngineActivity.NATIVE_EVENT_OPEN_URL | EngineActivity.NATIVE_EVENT_EXIT_APP
                | EngineActivity.NATIVE_EVENT_SEND_ANALYTICS_EVENTS
                | BowlingActivity.NATIVE_EVENT_JOIN_TWITTER);

        // The last started activity comes first.
        assertEquals("https://twitter.com/example_dev",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://example.com/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // One analytics hit comes from the one queued event, and finishing comes from the exit
        // bit.
        assertEquals(1, hits().size());
        assertTrue(activity.isFinishing());
    }
}
