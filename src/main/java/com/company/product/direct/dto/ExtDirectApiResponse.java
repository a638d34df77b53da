/*
 * A read-only holder that Gson fills reflectively. A missing success key leaves it false, and keys
 * without a field, such as data, are skipped.
 */
package com.company.product.direct.dto;

/**
 * The router's answer, {"success":…,"cause":…,"message":…,"data":…}, as Gson reads it; the data
 * is read by the caller with the method's own return type.
 */
public class ExtDirectApiResponse {

    private boolean success;
    private String cause;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }
}
