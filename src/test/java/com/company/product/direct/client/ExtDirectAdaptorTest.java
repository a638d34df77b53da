/*
 * Runs the adaptor end to end against one BackEndStub, started for the whole class on a free port,
 * by calling it through ByteBuddy proxies of remote interfaces. Most tests use a tid of their own,
 * so the stub's per-tenant documents keep them apart although they share one stub. Each remote()
 * call builds a new transport and logs it in, so it holds its own session cookie.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.DefaultExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.client.transport.DefaultExtDirectHttpTransport;
import com.company.product.direct.client.transport.ExtDirectHttpTransport;
import com.company.product.direct.example.Example;
import com.company.product.direct.stub.BackEndStub;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each job of the adaptor over HTTPS, against the back end's stand-in.
 */
class ExtDirectAdaptorTest {

    private static BackEndStub stub;

    @TempDir
    Path dir;

    public interface Documents {
        List<String> upload(File file, File[] files, String prefix);

        List<Example.Document> list();

        File download(String name);

        void delete(String name);

        // The back end has no such method.
        void rename(String name);
    }

    /**
     * Has the same simple name as the outer Documents, and its calls reach the stub's
     * Documents.download action: the NotFoundException in remoteFailureCarriesCauseAndMessage can
     * only come from there.
     */
    public static class Declared {
        public interface Documents {
            String download(String name) throws IOException;
        }
    }

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the stub take any free port, which getPort reads back.
        stub = new BackEndStub(0);
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @Test
    void plainCallReturnsGenericDataAndVoidReturnsNull() throws Exception {
        // Tenant "plain" is used by this test alone, so the list holds only this test's upload.
        ExtDirectAdaptor adaptor = adaptor(loggedIn("plain"), stub.getPort(), "plain", null);
        Documents documents = Example.proxy(Documents.class, adaptor);
        // An empty array and an empty prefix send only a.txt, which is stored under its bare name.
        documents.upload(file("a.txt", "abc"), new File[0], "");

        List<Example.Document> list = documents.list();
        assertEquals("a.txt", list.get(0).name);
        // 3 is the byte length of "abc" as the stub counts it.
        assertEquals(3, list.get(0).size);
        // Calls intercept directly, with the proxy, the arguments and the reflected method, to
        // check that a void call returns null.
        assertNull(adaptor.intercept(documents, new Object[] {"a.txt"}, Documents.class.getMethod("delete", String.class)));
        assertEquals(List.of(), documents.list());
    }

    @Test
    void tenantsHaveTheirOwnDocuments() throws Exception {
        // With no tid, the stub files the document under the tenant whose router path has no /t/
        // segment.
        remote(Documents.class, null).upload(file("shared.txt", "x"), new File[0], "");

        // Passes only if the adaptor addresses tid "0" the same way as no tid. Each remote call
        // here opens a new session, so the documents belong to the tenant, not to a session.
        assertEquals("shared.txt", remote(Documents.class, "0").list().get(0).name);
        assertEquals(List.of(), remote(Documents.class, "other").list());
    }

    @Test
    void filesGoAsMultipartAndArriveWhole() throws Exception {
        // Line ends, a NUL and a byte that is not UTF-8, next to a boundary's dashes.
        byte[] bytes = {'-', '-', '\r', '\n', 0, (byte) 0xff};
        File binary = Files.write(dir.resolve("b.bin"), bytes).toFile();
        Documents documents = remote(Documents.class, "upload");

        // The null in the file array is skipped. Names come back in part order with the prefix in
        // front: first the single file, then b.bin.
        assertEquals(List.of("in/a.txt", "in/b.bin"), documents.upload(file("a.txt", "--\r\n"), new File[] {binary, null}, "in/"));
        File downloaded = documents.download("in/b.bin");
        // Downloads land outside @TempDir, so deleteOnExit removes them when the JVM ends.
        downloaded.deleteOnExit();
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    void downloadBecomesAFileNamedByTheBackEnd() throws Exception {
        // A random name keeps the target unused in the shared temp folder, where an existing file
        // would make the callback choose another name.
        String name = "report " + UUID.randomUUID() + ".pdf";
        Documents documents = remote(Documents.class, "download");
        documents.upload(file(name, "pdf"), new File[0], "dir/");

        // The stub sends the full name "dir/…" URL-encoded in Content-Disposition, with the space
        // as '+'. The assertion below needs it decoded and cut to its last segment.
        File downloaded = documents.download("dir/" + name);
        downloaded.deleteOnExit();
        assertEquals(Path.of(System.getProperty("java.io.tmpdir"), name).toAbsolutePath(), downloaded.toPath());
        assertEquals("pdf", Files.readString(downloaded.toPath()));
        // Same action, but the method returns String, and the download then fails with
        // RpcException instead of yielding a file.
        assertThrows(RpcException.class, () -> remote(Declared.Documents.class, "download").download("dir/" + name));
    }

    @Test
    void remoteFailureCarriesCauseAndMessage() throws Exception {
        // Documents.download declares no exception, yet the checked RpcException reaches the
        // caller unwrapped.
        RpcException failure = assertThrows(RpcException.class, () -> remote(Documents.class, "failure").download("missing"));
        assertEquals("NotFoundException", failure.getRemoteCause());
        assertEquals("No document missing", failure.getRemoteMessage());

        // When the method declares IOException, the same failure arrives as an IOException whose
        // cause is the RpcException.
        IOException declared = assertThrows(IOException.class, () -> remote(Declared.Documents.class, "failure").download("missing"));
        assertEquals("NotFoundException", assertInstanceOf(RpcException.class, declared.getCause()).getRemoteCause());
    }

    @Test
    void accessDeniedLogsInOnceAndRetries() throws Exception {
        // Shared by both relogging calls, so the counts add up across them.
        AtomicInteger logins = new AtomicInteger();
        // The transport starts with no session. The first list is denied, the callback logs in on
        // the same transport, and the retried call succeeds.
        assertEquals(List.of(), relogging("secret", logins).list());
        assertEquals(1, logins.get());

        // An empty password makes the stub's login fail. The caller still sees the original denial
        // as RpcNotLoggedException, and the count of 2 shows exactly one more login and no further
        // retries.
        RpcException failure = assertThrows(RpcNotLoggedException.class, () -> relogging("", logins).list());
        assertEquals("AccessDeniedException", failure.getRemoteCause());
        assertEquals(2, logins.get());
    }

    @Test
    void transportFailuresMapToRpcExceptions() throws Exception {
        // rename is unknown to the stub, which answers 400 with no body; the exception's message
        // is that status code.
        assertEquals("400", assertThrows(RpcException.class, () -> remote(Documents.class, "x").rename("a")).getMessage());

        int closedPort;
        // Binding port 0 and then closing the socket leaves a loopback port with no listener, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ExtDirectAdaptor refused = adaptor(new DefaultExtDirectHttpTransport(Duration.ofSeconds(5)), closedPort, null, null);
        assertThrows(RpcHttpHostConnectException.class, () -> Example.proxy(Documents.class, refused).list());

        // This socket accepts connections and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With backlog 1 the TCP connection completes, but no TLS handshake or answer follows.
            // Whichever 500 ms timeout fires, connect or request, it is an HttpTimeoutException,
            // which the transport turns into TimeoutException.
            ExtDirectAdaptor waiting = adaptor(new DefaultExtDirectHttpTransport(Duration.ofMillis(500)), silent.getLocalPort(), null, null);
            assertThrows(RpcConnectTimeoutException.class, () -> Example.proxy(Documents.class, waiting).list());
        }
    }

    @Test
    void maskSensitiveHidesValuesAndJoinsCauses() {
        // Causes are joined with " <- " as simple class name and message, and a cause with no
        // message shows only its name. A masked value stops at '&', so x=1 is kept.
        Exception exception = new Exception("Authorization: Bearer abc.def password=hunter2&x=1",
                new IOException("Cookie: SESSION=xyz; secret=s3 token=t0k", new IllegalStateException()));

        assertEquals("Exception: Authorization: Bearer [REDACTED] password=[REDACTED]&x=1"
                + " <- IOException: Cookie: SESSION=[REDACTED]; secret=[REDACTED] token=[REDACTED]"
                + " <- IllegalStateException", ExtDirectAdaptor.maskSensitive(exception));
    }

    private File file(String name, String content) throws IOException {
        // Writes the content as UTF-8 text under name in this test's temp folder.
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /**
     * The arguments run transport, host, port, tid, client identifier, download callback and login
     * callback; the host is always localhost here.
     */
    private static ExtDirectAdaptor adaptor(ExtDirectHttpTransport transport, int port, String tid, LoginCallback login) {
        // No client identifier: the multipart request leaves it out, as the JSON one does.
        return new ExtDirectAdaptor(transport, "localhost", port, tid, null, new DefaultExtDirectRequestCallback(), login);
    }

    private static ExtDirectHttpTransport loggedIn(String tid) throws Exception {
        // A new transport, and so a new cookie jar, logged in on its own. The stub accepts any
        // non-empty password.
        ExtDirectHttpTransport transport = new DefaultExtDirectHttpTransport(Duration.ofSeconds(10));
        Example.proxy(Example.Session.class, adaptor(transport, stub.getPort(), tid, null)).login("user", "secret");
        return transport;
    }

    /**
     * The remote interface on a logged-in transport to the tenant tid.
     */
    private static <T> T remote(Class<T> type, String tid) throws Exception {
        return Example.proxy(type, adaptor(loggedIn(tid), stub.getPort(), tid, null));
    }

    /**
     * Documents on a transport that is not logged in, whose adaptor logs in with password.
     */
    private static Documents relogging(String password, AtomicInteger logins) throws Exception {
        ExtDirectHttpTransport transport = new DefaultExtDirectHttpTransport(Duration.ofSeconds(10));
        // A Session proxy with no login callback, on the same transport as Documents, so the
        // cookie its login sets is used by the retried call.
        Example.Session session = Example.proxy(Example.Session.class, adaptor(transport, stub.getPort(), "login", null));
        return Example.proxy(Documents.class, adaptor(transport, stub.getPort(), "login", () -> {
            logins.incrementAndGet();
            session.login("user", password);
        }));
    }
}
