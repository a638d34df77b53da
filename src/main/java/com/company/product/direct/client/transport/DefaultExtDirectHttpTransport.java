/*
 * Turns each call into one HttpRequest. The body is first written out in full to a byte array,
 * then sent with the given method, its own content type and the extra headers. The answer comes
 * back with its body as an unread stream.
 */
package com.company.product.direct.client.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * The library's transport, on java.net.http. Its one client keeps cookies, so the session that a
 * login call opens goes with every later call through this transport. TLS trust is the JVM's.
 */
public class DefaultExtDirectHttpTransport implements ExtDirectHttpTransport {

    private final HttpClient client;
    private final Duration timeout;

    /**
     * The timeout is for connecting, and for each answer.
     */
    public DefaultExtDirectHttpTransport(Duration timeout) {
        this.timeout = timeout;
        // One HttpClient, and so one cookie jar, per transport: adaptors that must share a login
        // must share this transport instance.
        this.client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager())
                .connectTimeout(timeout)
                .build();
    }

    @Override
    public ExtDirectHttpResponse execute(URI uri, String httpMethod, Map<String, String> headers, ExtDirectRequestBody body)
            throws IOException, InterruptedException, TimeoutException {
        // Because of this buffering, a FilePart's whole file is in memory before sending starts,
        // and the request has a known length.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.writeTo(content);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", body.getContentType())
                .method(httpMethod, HttpRequest.BodyPublishers.ofByteArray(content.toByteArray()));
        // HttpRequest.Builder.header appends rather than replaces, so the map's entries are added
        // on top of the Content-Type set above.
        headers.forEach(request::header);
        try {
            // HttpConnectTimeoutException extends HttpTimeoutException, so a connect timeout lands
            // in the same catch as an answer timeout. The body stream is not read here; the
            // returned response owns it and must be closed.
            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            return new ExtDirectHttpResponse(response.statusCode(), response.headers(), response.body());
        } catch (HttpTimeoutException e) {
            // The adaptor knows a timeout as TimeoutException; a ConnectException passes unchanged.
            throw (TimeoutException) new TimeoutException(e.getMessage()).initCause(e);
        }
    }
}
