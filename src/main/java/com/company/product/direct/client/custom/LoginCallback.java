/*
 * A hook with no arguments for logging in again, which may throw any Exception.
 */
package com.company.product.direct.client.custom;

/**
 * Logs in again when the back end reports that the session is not logged in.
 */
public interface LoginCallback {

    void login() throws Exception;
}
