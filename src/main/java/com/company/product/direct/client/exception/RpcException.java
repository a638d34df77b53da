/*
 * A checked exception for remote calls, made from either a message or a cause. It also holds the
 * back end's own cause and message strings, which stay null unless a setter fills them.
 */
package com.company.product.direct.client.exception;

/**
 * A failed remote call. When the back end answered with a failure, its cause and message are kept
 * for whoever catches this.
 */
public class RpcException extends Exception {

    private String remoteCause;
    private String remoteMessage;

    public RpcException(String message) {
        super(message);
    }

    public RpcException(Throwable cause) {
        super(cause);
    }

    public String getRemoteCause() {
        return remoteCause;
    }

    /**
     * Returns this, so the remote cause and message can be chained onto a new exception inside one
     * throw expression.
     */
    public RpcException setRemoteCause(String remoteCause) {
        this.remoteCause = remoteCause;
        return this;
    }

    public String getRemoteMessage() {
        return remoteMessage;
    }

    public RpcException setRemoteMessage(String remoteMessage) {
        this.remoteMessage = remoteMessage;
        return this;
    }
}
