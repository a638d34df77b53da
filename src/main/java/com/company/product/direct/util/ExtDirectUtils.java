/*
 * Shared helpers: a Gson builder with the library's default settings, and a SHA-256 text digest.
 */
package com.company.product.direct.util;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * Nulls are left out, so an unset field is not sent.
     */
    public static GsonBuilder createGsonBuilder() {
        // A plain GsonBuilder, whose serializeNulls is off by default. Each call returns a new
        // builder, so callers can add settings without affecting one another.
        return new GsonBuilder();
    }

    /**
     * The lower-case hex SHA-256 of the UTF-8 bytes of value.
     */
    public static String sha256(String value) throws NoSuchAlgorithmException {
        // SHA-256 is required on every Java platform, so the checked exception is not expected in
        // practice. The result is always 64 hex characters, and a null value throws
        // NullPointerException.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }
}
