/*
 * Runs each HTTP request on a worker thread and delivers its result to the callback on the main
 * thread. sendRequest queues the request, and send does the network I/O and returns a Runnable
 * that picks which callback method to call. That Runnable is posted to the main looper, where it
 * runs at once, waits in pendingResults while paused, or is dropped after destroy. Because
 * pendingResults is touched only on the main thread, onPause, onResume and destroy must also run
 * there.
 */
package ru.raltavel.engine;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the engine's HTTP requests one at a time on a worker thread and reports each result to
 * the callback on the main thread. Results that arrive while paused wait for onResume; after
 * destroy nothing more is reported.
 */
public class HttpClient {

    private final HttpResponseCallback callback;
    /**
     * A single thread sends the requests one at a time in the order they were queued, so a slow
     * request delays the ones behind it. Results are posted in that same order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Read and written on the main thread only.
    private final List<Runnable> pendingResults = new ArrayList<>();
    /**
     * Starts false, so results run as soon as they arrive until onPause is called.
     */
    private boolean paused;
    /**
     * Once set, it is never cleared, so destroy is final.
     */
    private boolean destroyed;

    public HttpClient(HttpResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * May be called from any thread, such as the GL thread that drains the native queue.
     */
    public void sendRequest(final HttpRequest httpRequest) {
        // After destroy the executor is shut down, so the request is dropped here instead of being
        // passed to an executor that would reject it.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the callback call moves to the main thread; the connection and the reading
                // happen here on the worker.
                final Runnable result = send(httpRequest);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked when the result is delivered, not when it is sent, so a
                        // request still in flight during destroy reports nothing.
                        if (destroyed) {
                            return;
                        }
                        // Held results keep their arrival order and are replayed in that order by
                        // onResume.
                        if (paused) {
                            pendingResults.add(result);
                        } else {
                            result.run();
                        }
                    }
                });
            }
        });
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        for (Runnable result : pendingResults) {
            result.run();
        }
        pendingResults.clear();
    }

    public void destroy() {
        destroyed = true;
        // Dropping the held results means a later onResume reports nothing. shutdownNow interrupts
        // the worker and discards requests that have not started.
        pendingResults.clear();
        executor.shutdownNow();
    }

    /**
     * Makes the request and returns the callback call that reports its result.
     */
    private Runnable send(HttpRequest httpRequest) {
        final int requestId = httpRequest.getRequestId();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(httpRequest.getUrl()).openConnection();
            connection.setRequestMethod(httpRequest.getMethod());
            byte[] requestBody = httpRequest.getBody();
            // A null or empty body sends no body at all, so a GET with a null body never opens the
            // output stream.
            if (requestBody != null && requestBody.length > 0) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(requestBody);
                outputStream.close();
            }
            // getResponseCode sends the request if it has not been sent yet, and it throws
            // IOException if no connection can be made.
            final int statusCode = connection.getResponseCode();
            // For any 5xx status the body and message are not read, and the callback gets only the
            // code, without the request id. For example, a status of 500 gives onServerError(500).
            if (statusCode >= 500) {
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onServerError(statusCode);
                    }
                };
            }
            final String statusMessage = connection.getResponseMessage();
            // For a 4xx status, getInputStream throws, so the error stream is read instead. If
            // that stream is null, readAll turns it into an empty body. A 404 therefore still
            // reaches onResponse with its status and any error body.
            InputStream inputStream = (statusCode >= 400)
                    ? connection.getErrorStream() : connection.getInputStream();
            final byte[] body = readAll(inputStream);
            return new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(requestId, statusCode, statusMessage, body);
                }
            };
        } catch (IOException exception) {
            return new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionError(requestId);
                }
            };
        } finally {
            // This runs on every branch after the Runnable is built, and the body has already been
            // copied into a byte array by then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in chunks of 8192 bytes until end of stream and then closes the stream. A null stream
     * gives an empty array, never null.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (inputStream != null) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
