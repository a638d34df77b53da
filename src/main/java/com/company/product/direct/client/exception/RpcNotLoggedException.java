/*
 * An RpcException with a fixed message. The remote cause and message can still be set through the
 * inherited setters.
 */
package com.company.product.direct.client.exception;

/**
 * The back end denied access because the session is not logged in. It has no cause of its own, so
 * that it is the root cause on which the adaptor re-logs in.
 */
public class RpcNotLoggedException extends RpcException {

    public RpcNotLoggedException() {
        super("not logged in");
    }
}
