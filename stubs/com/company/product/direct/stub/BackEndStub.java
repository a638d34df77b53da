/*
 * A stand-in for the back end, not the back end itself: a small in-memory Ext Direct router over
 * HTTPS on localhost, for the tests and the README's example. It answers Session.login and the
 * Documents calls, each tenant (no tid, and each tid) with documents of its own.
 */
package com.company.product.direct.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackEndStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern ROUTER = Pattern.compile("(?:/t/([^/]+))?/c/router");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern SESSION = Pattern.compile("SESSION=([^;\\s]+)");

    private final HttpsServer server;
    private final Map<String, Map<String, byte[]>> tenants = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /**
     * Listens on localhost at port, or at a free port when it is 0.
     */
    public BackEndStub(int port) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/localhost.p12"), PASSWORD), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackEndStub stub = new BackEndStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Back-end stand-in at https://localhost:" + stub.getPort() + "/c/router");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = ROUTER.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject answer = new JsonObject();
            try {
                answer.add("data", call(exchange, String.valueOf(path.group(1))));
                answer.addProperty("success", true);
            } catch (Failure failure) {
                answer.addProperty("success", false);
                answer.addProperty("cause", failure.cause);
                answer.addProperty("message", failure.getMessage());
            }
            // A download, or an unknown call's 400, has been answered already.
            if (exchange.getResponseCode() < 0) {
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
                send(exchange, answer.toString().getBytes(UTF_8));
            }
        }
    }

    /**
     * Carries out the call on the tenant's documents and gives its data.
     */
    private JsonArray call(HttpExchange exchange, String tenant) throws IOException, Failure {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject request = read(exchange, files);
        JsonArray data = request.getAsJsonArray("data");
        String argument = data != null && data.size() > 0 ? data.get(0).getAsString() : null;
        JsonArray result = new JsonArray();
        switch (request.get("action").getAsString() + "." + request.get("method").getAsString()) {
            case "Session.login":
                if (data.get(1).getAsString().isEmpty()) {
                    throw new Failure("BadCredentialsException", "Bad credentials for " + argument);
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/; Secure; HttpOnly");
                return null;
            case "Documents.upload":
                Map<String, byte[]> target = documents(exchange, tenant);
                files.forEach((name, bytes) -> {
                    target.put(argument + name, bytes);
                    result.add(argument + name);
                });
                return result;
            case "Documents.list":
                documents(exchange, tenant).forEach((name, bytes) -> {
                    JsonObject document = new JsonObject();
                    document.addProperty("name", name);
                    document.addProperty("size", bytes.length);
                    result.add(document);
                });
                return result;
            case "Documents.download":
                byte[] bytes = existing(documents(exchange, tenant), argument);
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + URLEncoder.encode(argument, UTF_8));
                send(exchange, bytes);
                return null;
            case "Documents.delete":
                Map<String, byte[]> documents = documents(exchange, tenant);
                existing(documents, argument);
                documents.remove(argument);
                return null;
            default:
                exchange.sendResponseHeaders(400, -1);
                return null;
        }
    }

    /**
     * The request as JSON, or its multipart text parts as one JSON object, data parsed; the file
     * parts go into files by file name.
     */
    private static JsonObject read(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!contentType.startsWith("multipart/form-data")) {
            return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        }
        JsonObject request = new JsonObject();
        // ISO-8859-1 gives one char a byte, so the file parts keep their bytes.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, Math.max(headersEnd, 0));
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                continue; // the preamble and the closing "--"
            }
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                files.put(new String(filename.group(1).getBytes(ISO_8859_1), UTF_8), content);
            } else if ("data".equals(name.group(1))) {
                request.add("data", JsonParser.parseString(new String(content, UTF_8)));
            } else {
                request.addProperty(name.group(1), new String(content, UTF_8));
            }
        }
        return request;
    }

    /**
     * The tenant's documents, for a call that carries a logged-in session's cookie.
     */
    private Map<String, byte[]> documents(HttpExchange exchange, String tenant) throws Failure {
        Matcher session = SESSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        if (!session.find() || !sessions.contains(session.group(1))) {
            throw new Failure("AccessDeniedException", "Access is denied");
        }
        return tenants.computeIfAbsent(tenant, key -> new ConcurrentSkipListMap<>());
    }

    private static byte[] existing(Map<String, byte[]> documents, String name) throws Failure {
        byte[] bytes = documents.get(name);
        if (bytes == null) {
            throw new Failure("NotFoundException", "No document " + name);
        }
        return bytes;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * A failure the router answers with its cause and message.
     */
    private static class Failure extends Exception {

        private final String cause;

        Failure(String cause, String message) {
            super(message);
            this.cause = cause;
        }
    }
}
