/*
 * Turns calls on a proxied interface into Ext Direct RPC POSTs over HTTPS and maps each reply back
 * to the called method's return type. ByteBuddy routes each call to intercept, which hands it to
 * invokeRemoteService. That method builds a multipart body when any argument is a File and a JSON
 * body otherwise, sends it through the transport, and then either decodes JSON or streams an
 * octet-stream reply into a file made by the callback. When the root cause of a failure is
 * RpcNotLoggedException and a login callback exists, intercept logs in and retries the call once.
 * A static counter shared by every instance supplies transaction ids, and maskSensitive scrubs
 * exception text before it is logged.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.client.transport.BytesRequestBody;
import com.company.product.direct.client.transport.ExtDirectHttpResponse;
import com.company.product.direct.client.transport.ExtDirectHttpTransport;
import com.company.product.direct.client.transport.MultipartFormRequestBody;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.util.ExtDirectUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.System.Logger;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

import org.apache.commons.lang3.exception.ExceptionUtils;

import static java.lang.System.Logger.Level.WARNING;

/**
 * Each instance is bound to one host, port and tenant id, so one adaptor serves exactly one router
 * endpoint.
 */
public class ExtDirectAdaptor {

    private static final Logger LOGGER = System.getLogger(ExtDirectAdaptor.class.getName());

    /**
     * Shared across all adaptors in the JVM; incrementAndGet makes the first id 1, and each
     * request gets a distinct id that is sent as "tid" and hashed into "sid".
     */
    private static final AtomicLong counter = new AtomicLong(0);
    /**
     * One Gson from the project builder both encodes request arguments and decodes responses, so
     * type adapters match in both directions.
     */
    private static final Gson gson = ExtDirectUtils.createGsonBuilder().create();

    private static final String OCTET_STREAM = "application/octet-stream";
    private static final int COPY_BUFFER_SIZE = 32 * 1024;
    private static final int EOF = -1;

    /*
     * Matches the value of a known sensitive-looking header or query parameter
     * in "Name<separator>value" form (e.g. "Cookie: session=abc",
     * "password=secret", "Authorization: Basic dXNlcjpwYXNz"). When one of
     * these patterns matches, only the value portion is replaced with
     * REDACTED; the name itself is preserved for diagnostics.
     * Tokens/credentials buried in stack-trace context that isn't one of
     * these formats can still leak through, but the most common shapes
     * are covered.
     */
    private static final String REDACTED = "[REDACTED]";
    /**
     * The patterns run in this order and group 1 keeps the name and separator, e.g.
     * "Authorization: Bearer abc.def" becomes "Authorization: Bearer [REDACTED]" and
     * "password=secret&x=1" becomes "password=[REDACTED]&x=1".
     */
    private static final Pattern[] SENSITIVE_PATTERNS = {
            Pattern.compile("(?i)(authorization\\s*[:=]\\s*(?:basic|bearer|digest)\\s+)\\S+"),
            Pattern.compile("(?i)(cookie\\s*[:=]\\s*[^;,\\s]+\\s*=\\s*)[^;,\\s]+"),
            Pattern.compile("(?i)(password\\s*[:=]\\s*)[^&,;\\s\"]+"),
            Pattern.compile("(?i)(secret\\s*[:=]\\s*)[^&,;\\s\"]+"),
            Pattern.compile("(?i)(token\\s*[:=]\\s*)[^&,;\\s\"]+"),
    };

    private final ExtDirectHttpTransport transport;
    private final String host;
    private final int port;
    /**
     * A tenant id, distinct from the per-request transaction id; null or "0" selects the router
     * path without the /t/{tid} prefix.
     */
    private final String tid;
    /**
     * Sent as the "client" field of every request, in both the JSON and the multipart form.
     */
    private final String apiClientIdentifier;
    /**
     * Used only for octet-stream replies, to choose the target file and open its output stream.
     */
    private final ExtDirectRequestCallback callback;
    /**
     * May be null, which turns off the re-login retry so every failure propagates unchanged.
     */
    private final LoginCallback loginCallback;

    public ExtDirectAdaptor(ExtDirectHttpTransport transport,
            String host, int port,
            String tid,
            String apiClientIdentifier,
            ExtDirectRequestCallback callback,
            LoginCallback loginCallback) {
        this.transport = transport;
        this.host = host;
        this.port = port;
        this.tid = tid;
        this.apiClientIdentifier = apiClientIdentifier;
        this.callback = callback;
        this.loginCallback = loginCallback;
    }

    /**
     * The comparison is an exact class match, so a subclass of RpcNotLoggedException does not
     * trigger re-login; if the login itself throws, the original failure is rethrown rather than
     * the login error.
     */
    @RuntimeType
    public Object intercept(@This Object instance, @AllArguments Object[] allArguments, @Origin Method methodRef) throws Exception {
        try {
            return invokeRemoteService(allArguments, methodRef);
        } catch (Exception e) {
            if (loginCallback != null) {
                // The fallback to e covers a null result so the class check below never
                // dereferences null.
                Throwable rootException = ExceptionUtils.getRootCause(e);
                if (rootException == null) {
                    rootException = e;
                }
                if (RpcNotLoggedException.class.equals(rootException.getClass())) {
                    LOGGER.log(WARNING, "Method invocation failed; attempting re-login to {0}:{1,number,#####}", host, port);
                    try {
                        loginCallback.login();
                    } catch (Throwable loginException) {
                        LOGGER.log(WARNING, "Re-login to {0}:{1,number,#####} failed: {2}", host, port, maskSensitive(loginException));
                        throw e;
                    }
                    // The retry sits outside the try, so a second failure, even another not-logged
                    // one, reaches the caller without a further login.
                    return invokeRemoteService(allArguments, methodRef);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    private Object invokeRemoteService(Object[] allArguments, Method methodRef) throws Exception {
        // The action name is the simple name of the interface that declares the method, so two
        // interfaces with the same simple name in different packages map to the same remote
        // action.
        String service = methodRef.getDeclaringClass().getSimpleName();
        String method = methodRef.getName();
        Class<?> methodReturnType = methodRef.getReturnType();
        try {
            boolean mtRequest = tid != null && !"0".equals(tid);
            URI uri = URI.create(MessageFormat.format(mtRequest ? "https://{0}:{1,number,#####}/t/{2}/c/router" : "https://{0}:{1,number,#####}/c/router", host, port, tid));
            ExtDirectHttpTransport.ExtDirectRequestBody body;
            if (containsFile(allArguments)) {
                body = createFileRequest(allArguments, service, method);
            } else {
                body = createPlainRequest(allArguments, service, method);
            }
            // The response is closed when this block exits, so both consume methods must finish
            // reading the body before returning.
            try (ExtDirectHttpResponse response = transport.execute(uri, "POST", Map.of(), body)) {
                if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    // The exception message is just the status code, e.g. "503".
                    String reason = MessageFormat.format("{0,number,#####}", response.getStatusCode());
                    throw new RpcException(reason);
                }
                // Check if response is empty
                if (response.getContentLength() == 0) {
                    throw new RpcException("empty response was received");
                }
                String contentType = response.firstHeaderValue("content-type");
                if (contentType == null) {
                    throw new RpcException("no content type was supplied");
                }
                // A case-insensitive substring test, so a header such as
                // "Application/Octet-Stream; charset=binary" still selects the file path.
                if (contentType.toLowerCase().contains(OCTET_STREAM)) {
                    return consumeFileResponse(methodReturnType, response);
                } else {
                    return consumeNormalResponse(methodRef, response);
                }
            }
        } catch (RpcException t) {
            // RpcException and its subclasses pass through unwrapped so intercept can still see
            // RpcNotLoggedException by class.
            throw t;
        } catch (TimeoutException t) {
            throw new RpcConnectTimeoutException(t);
        } catch (ConnectException t) {
            throw new RpcHttpHostConnectException(t);
        } catch (Throwable t) {
            // The declared exception that consumeNormalResponse builds around an RpcException
            // reaches the caller as it is, not wrapped once more.
            if (t.getCause() instanceof RpcException) {
                throw t;
            }
            // Any other failure, such as a JSON parse error, is wrapped once; the root-cause
            // lookup in intercept still reaches the original.
            throw new Exception(t);
        }
    }

    private ExtDirectHttpTransport.ExtDirectRequestBody createFileRequest(Object[] allArguments, String service, String method) throws Exception {
        // The id and sid are built exactly as in createPlainRequest, so both body kinds carry the
        // same envelope fields.
        long transactionId = counter.incrementAndGet();
        // The hash input is the plain concatenation, e.g. service "UserService", method "save" and
        // id 7 give sha256("UserServicesave7").
        String sid = ExtDirectUtils.sha256(service + method + transactionId);
        ArrayList<MultipartFormRequestBody.Part> parts = MultipartFormRequestBody.TextPart.of(
                "action", service,
                "method", method,
                "type", "rpc",
                "tid", String.valueOf(transactionId),
                "sid", sid,
                "client", apiClientIdentifier);
        // Room for one part per argument plus the data part; File arrays can exceed this, and the
        // list then grows.
        parts.ensureCapacity(parts.size() + allArguments.length + 1);
        Object[] normalParameters = new Object[allArguments.length];
        int normalCount = 0;
        for (Object argument : allArguments) {
            // A null argument fails both instanceof tests and lands in the JSON data as null; all
            // files share the field name "file", in argument order.
            if (argument instanceof File) {
                parts.add(new MultipartFormRequestBody.FilePart("file", (File) argument, OCTET_STREAM));
            }
            else if (argument instanceof File[]) {
                for (File file : (File[]) argument) {
                    if (file != null) {
                        parts.add(new MultipartFormRequestBody.FilePart("file", file, OCTET_STREAM));
                    }
                }
            }
            else {
                // Non-file arguments keep their relative order, e.g. (File f, "x", 5) sends data
                // ["x",5] next to one file part.
                normalParameters[normalCount++] = argument;
            }
        }
        // When every argument is a file, no "data" part is sent at all.
        if (normalCount > 0) {
            parts.add(new MultipartFormRequestBody.TextPart("data", gson.toJson(Arrays.copyOf(normalParameters, normalCount))));
        }
        return new MultipartFormRequestBody(parts);
    }

    private ExtDirectHttpTransport.ExtDirectRequestBody createPlainRequest(Object[] allArguments, String service, String method) throws Exception {
        long transactionId = counter.incrementAndGet();
        String sid = ExtDirectUtils.sha256(service + method + transactionId);
        ExtDirectApiRequest request = new ExtDirectApiRequest()
                .setAction(service)
                .setMethod(method)
                .setTid(String.valueOf(transactionId))
                .setSid(sid)
                .setClient(apiClientIdentifier)
                .setData(Arrays.asList(allArguments))
                .makeRpc();
        String requestContent = gson.toJson(request);
        return new BytesRequestBody(requestContent.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private Object consumeNormalResponse(Method methodRef, ExtDirectHttpResponse response) throws Exception {
        JsonObject root;
        try (InputStreamReader reader = new InputStreamReader(response.getBodyStream(), StandardCharsets.UTF_8)) {
            // The body is parsed once into a tree that serves both the envelope check and the
            // typed decode of "data"; a top-level value that is not an object makes
            // getAsJsonObject throw.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ExtDirectApiResponse extDirectApiResponse = gson.fromJson(root, ExtDirectApiResponse.class);
        if (!extDirectApiResponse.isSuccess()) {
            String cause = extDirectApiResponse.getCause();
            String message = extDirectApiResponse.getMessage();
            // Access denial is recognised by cause equality or a message substring, and becomes
            // RpcNotLoggedException so intercept can log in again.
            boolean accessDenied = "AccessDeniedException".equals(cause)
                    || (message != null && message.contains("AccessDeniedException"));
            RpcException exception;
            if (accessDenied) {
                exception = new RpcNotLoggedException();
            } else {
                exception = new RpcException(message);
            }
            exception.setRemoteCause(cause).setRemoteMessage(message);
            // If the method declares checked exceptions, the first one is built around the
            // RpcException through its (Throwable) constructor; invokeRemoteService rethrows it as
            // is, and intercept's root-cause lookup still finds the RpcNotLoggedException inside
            // it.
            Class<?>[] methodExceptions = methodRef.getExceptionTypes();
            if (methodExceptions.length != 0) {
                @SuppressWarnings("unchecked")
                Constructor<? extends Exception> constructor = (Constructor<? extends Exception>) methodExceptions[0].getDeclaredConstructor(Throwable.class);
                throw constructor.newInstance(exception);
            } else {
                throw exception;
            }
        }
        Object data = null;
        Class<?> methodReturnType = methodRef.getReturnType();
        // Void methods skip decoding and yield null; the annotated generic type lets a return type
        // such as List<Foo> decode its elements as Foo.
        if (!void.class.equals(methodReturnType)) {
            data = gson.fromJson(root.get("data"), methodRef.getAnnotatedReturnType().getType());
        }
        return data;
    }

    private File consumeFileResponse(Class<?> methodReturnType, ExtDirectHttpResponse response) throws IOException, RpcException {
        // Only a method whose declared return type is exactly File may receive a download.
        if (!File.class.equals(methodReturnType)) {
            throw new RpcException("file-based response was received but the method return type is not File");
        }
        String sourceFilename = extractSourceFilename(response);
        File targetFile = callback.createFileDownloadTarget(sourceFilename);
        boolean success = false;
        try {
            try (OutputStream outputStream = callback.createFileDownloadStream(targetFile)) {
                copy(response.getBodyStream(), outputStream);
                success = true;
            }
        } finally {
            // If opening the stream or copying fails, the partial file is deleted, or marked for
            // deletion at JVM exit when delete returns false; a failure while deleting is only
            // logged.
            if (!success) {
                try {
                    if (!targetFile.delete()) {
                        targetFile.deleteOnExit();
                    }
                } catch (Throwable t) {
                    LOGGER.log(WARNING, "Failed to delete partial download " + targetFile, t);
                }
            }
        }
        return targetFile;
    }

    private String extractSourceFilename(ExtDirectHttpResponse response) {
        // The header lookup is case-sensitive on the marker text: it needs exactly "attachment;
        // filename=" with one space, and everything after it becomes the name.
        String content = response.firstHeaderValue("Content-Disposition");
        if (content != null) {
            int nameStart = content.indexOf("attachment; filename=");
            if (nameStart >= 0) {
                String sourceFilename = content.substring(nameStart + "attachment; filename=".length());
                // e.g. "attachment; filename=dir%2Freport.csv" decodes to "dir/report.csv", which
                // baseName reduces to "report.csv".
                sourceFilename = URLDecoder.decode(sourceFilename, StandardCharsets.UTF_8);
                return baseName(sourceFilename);
            }
        }
        return null;
    }

    private static String baseName(String filename) {
        // Both separators count, so "a\\b/c.txt" yields "c.txt"; with no separator the index is -1
        // and the whole string is kept.
        int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String name = filename.substring(separator + 1);
        // Names that are empty, "." or "..", or that contain a NUL, give null, leaving the
        // callback to choose a target without a source name.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name) || name.indexOf('\0') >= 0) {
            return null;
        }
        return name;
    }

    private boolean containsFile(Object[] allArguments) {
        // A File[] that holds only nulls does not count, so such a call is sent as plain JSON.
        return Arrays.stream(allArguments).anyMatch(ExtDirectAdaptor::isFileArgument);
    }

    private static boolean isFileArgument(Object argument) {
        if (argument instanceof File) {
            return true;
        }
        if (argument instanceof File[]) {
            return Arrays.stream((File[]) argument).anyMatch(file -> file != null);
        }
        return false;
    }

    private long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long count = 0;
        int n;
        // Each pass writes only the n bytes actually read, since a read may fill the buffer only
        // partly; the loop ends when read returns -1.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Walks the throwable chain (including causes) and renders a
     * redaction-safe single-line summary. Class names and exception
     * messages are included, but values that look like cookies,
     * bearer/basic/digest credentials, or {@code password=} /
     * {@code secret=} / {@code token=} key-value pairs are scrubbed
     * before rendering.
     */
    static String maskSensitive(Throwable throwable) {
        // Output is one line per chain, e.g. "IOException: password=[REDACTED] <- SocketException:
        // reset"; a throwable without a message contributes only its simple class name.
        StringBuilder sb = new StringBuilder();
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(cursor.getClass().getSimpleName());
            String message = cursor.getMessage();
            if (message != null) {
                String scrubbed = message;
                for (Pattern pattern : SENSITIVE_PATTERNS) {
                    scrubbed = pattern.matcher(scrubbed).replaceAll("$1" + REDACTED);
                }
                sb.append(": ").append(scrubbed);
            }
        }
        return sb.toString();
    }

}
