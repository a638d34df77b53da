/*
 * An RpcException subtype whose cause is the transport's timeout, so callers can catch timeouts on
 * their own.
 */
package com.company.product.direct.client.exception;

/**
 * The back end did not answer within the transport's timeout.
 */
public class RpcConnectTimeoutException extends RpcException {

    public RpcConnectTimeoutException(Throwable cause) {
        super(cause);
    }
}
