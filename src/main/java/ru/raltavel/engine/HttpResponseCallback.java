package ru.raltavel.engine;

/**
 * Callback for HTTP requests
 */
public interface HttpResponseCallback {
    /**
     * Requested URL has responded
     */
    void onResponse(int requestId, int statusCode, String statusMessage, byte[] body);

    /**
     * Requested URL has responded with an error
     */
    void onServerError(int statusCode);

    /**
     * Error occurred while trying to connect to remote URL
     */
    void onConnectionError(int requestId);
}
