/*
 * Holds the status, headers and unread body of one answer. The body can be read only once, and the
 * response should be closed, for example with try-with-resources, to let its stream go.
 */
package com.company.product.direct.client.transport;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpHeaders;

/**
 * The router's answer; closing it closes its body stream.
 */
public class ExtDirectHttpResponse implements Closeable {

    private final int statusCode;
    // HttpHeaders looks names up case-insensitively.
    private final HttpHeaders headers;
    private final InputStream bodyStream;

    public ExtDirectHttpResponse(int statusCode, HttpHeaders headers, InputStream bodyStream) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.bodyStream = bodyStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The Content-Length, or -1 when it is unknown.
     */
    public long getContentLength() {
        // With no header the -1 default applies. A header that is present but not a number makes
        // firstValueAsLong throw NumberFormatException.
        return headers.firstValueAsLong("Content-Length").orElse(-1);
    }

    public String firstHeaderValue(String name) {
        // A missing header gives null, not an empty string. When a header is repeated, only its
        // first value is seen.
        return headers.firstValue(name).orElse(null);
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    @Override
    public void close() throws IOException {
        bodyStream.close();
    }
}
