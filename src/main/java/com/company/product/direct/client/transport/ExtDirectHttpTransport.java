/*
 * Separates the adaptor from HTTP. An implementation takes a full URI, a method, extra headers and
 * a body that writes itself, and returns a response whose stream the caller closes.
 */
package com.company.product.direct.client.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Sends one request to the router. A transport reports a timeout as TimeoutException and a refused
 * connection as ConnectException, which the adaptor maps to its own exceptions.
 */
public interface ExtDirectHttpTransport {

    ExtDirectHttpResponse execute(URI uri, String httpMethod, Map<String, String> headers, ExtDirectRequestBody body)
            throws IOException, InterruptedException, TimeoutException;

    /**
     * A request body: its content type, and its bytes written to a stream.
     */
    interface ExtDirectRequestBody {

        String getContentType();

        /**
         * May be given any OutputStream; DefaultExtDirectHttpTransport passes a
         * ByteArrayOutputStream and sends the collected bytes.
         */
        void writeTo(OutputStream output) throws IOException;
    }
}
