package ru.raltavel.engine;

/**
 * An HTTP request queued by the native side (EngineNative.popHttpRequest). The id comes back with
 * its result; the body may be null.
 */
public class HttpRequest {

    private final int requestId;
    private final String url;
    private final String method;
    private final byte[] body;

    public HttpRequest(int requestId, String url, String method, byte[] body) {
        this.requestId = requestId;
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }
}
