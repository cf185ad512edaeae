/*
 * Stand-in for the native library "Bowling", the game's engine and renderer, which can't be had
 * here: a Robolectric shadow of EngineNative, named in robolectric.properties. See README.md.
 */
package ru.raltavel.nativestub;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import ru.raltavel.engine.AnalyticsEvent;
import ru.raltavel.engine.EngineActivity;
import ru.raltavel.engine.EngineNative;
import ru.raltavel.engine.HttpRequest;

/**
 * Per controllerId, records what the engine is told and serves what the game would post. A test
 * acts as the game through {@link #game}.
 */
@Implements(EngineNative.class)
public class ShadowEngineNative {

    /**
     * The engine of one controllerId.
     */
    public static class Game {
        /** Each call it was told, in order, as its name and arguments. */
        public final List<String> calls = new ArrayList<>();
        /** Events posted and not yet consumed. */
        public long events;
        public String url;
        public final Queue<AnalyticsEvent> analyticsEvents = new ArrayDeque<>();
        public final Queue<HttpRequest> httpRequests = new ArrayDeque<>();

        void record(Object... call) {
            StringBuilder builder = new StringBuilder();
            for (Object part : call) {
                builder.append(builder.length() == 0 ? "" : " ").append(part);
            }
            calls.add(builder.toString());
        }
    }

    private static final Map<Integer, Game> games = new HashMap<>();

    public static Game game(int controllerId) {
        return games.computeIfAbsent(controllerId, id -> new Game());
    }

    /**
     * Forgets every Game; Robolectric runs no resetter of a shadow named in its properties, so
     * the tests call this.
     */
    public static void reset() {
        games.clear();
    }

    @Implementation
    protected static void onActivityCreated(int controllerId, String filesDir) {
        game(controllerId).record("onActivityCreated", filesDir);
    }

    @Implementation
    protected static void onActivityDestroyed(int controllerId) {
        game(controllerId).record("onActivityDestroyed");
    }

    @Implementation
    protected static void onContextCreated(int controllerId, AssetManager assetManager) {
        game(controllerId).record("onContextCreated");
    }

    @Implementation
    protected static void onSurfaceCreated(int controllerId, int width, int height, float xdpi,
                                           float ydpi) {
        game(controllerId).record("onSurfaceCreated", width, height, xdpi, ydpi);
    }

    @Implementation
    protected static void onDrawFrame(int controllerId, double elapsedSeconds) {
        game(controllerId).record("onDrawFrame", elapsedSeconds);
    }

    @Implementation
    protected static void onActionDown(int controllerId, int pointerId, float x, float y,
                                       long timestamp) {
        game(controllerId).record("onActionDown", pointerId, x, y, timestamp);
    }

    @Implementation
    protected static void onActionMove(int controllerId, int pointerId, float x, float y,
                                       long timestamp) {
        game(controllerId).record("onActionMove", pointerId, x, y, timestamp);
    }

    @Implementation
    protected static void onActionUp(int controllerId, int pointerId, float x, float y,
                                     long timestamp) {
        game(controllerId).record("onActionUp", pointerId, x, y, timestamp);
    }

    /**
     * The game answers Back by asking to exit.
     */
    @Implementation
    protected static void onBackPressed(int controllerId) {
        game(controllerId).record("onBackPressed");
        game(controllerId).events |= EngineActivity.NATIVE_EVENT_EXIT_APP;
    }

    @Implementation
    protected static long consumeNativeEvents(int controllerId) {
        long events = game(controllerId).events;
        game(controllerId).events = 0;
        return events;
    }

    @Implementation
    protected static void onPause(int controllerId) {
        game(controllerId).record("onPause");
    }

    @Implementation
    protected static String getUrl(int controllerId) {
        return game(controllerId).url;
    }

    @Implementation
    protected static AnalyticsEvent popAnalyticsEvent(int controllerId) {
        return game(controllerId).analyticsEvents.poll();
    }

    @Implementation
    protected static HttpRequest popHttpRequest(int controllerId) {
        return game(controllerId).httpRequests.poll();
    }

    @Implementation
    protected static void onHttpResponse(int controllerId, int requestId, int statusCode,
                                         String statusMessage, byte[] body) {
        game(controllerId).record("onHttpResponse", requestId, statusCode, statusMessage,
                new String(body, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void onConnectionError(int controllerId, int requestId) {
        game(controllerId).record("onConnectionError", requestId);
    }

    @Implementation
    protected static void onServerError(int controllerId, int statusCode) {
        game(controllerId).record("onServerError", statusCode);
    }
}
