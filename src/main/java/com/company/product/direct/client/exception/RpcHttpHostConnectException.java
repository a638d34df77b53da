/*
 * An RpcException subtype that wraps the refused connection as its cause, so callers can catch it
 * on its own.
 */
package com.company.product.direct.client.exception;

/**
 * No connection to the back end's host and port could be made.
 */
public class RpcHttpHostConnectException extends RpcException {

    public RpcHttpHostConnectException(Throwable cause) {
        super(cause);
    }
}
