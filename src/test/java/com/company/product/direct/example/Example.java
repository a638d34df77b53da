/*
 * A command-line walk through the library: args give the host, the port and the files to upload.
 * Two proxies share one transport and download callback. The Documents adaptor's login hook logs
 * in through the Session proxy, so the session cookie ends up in the jar that Documents uses.
 */
package com.company.product.direct.example;

import com.company.product.direct.client.ExtDirectAdaptor;
import com.company.product.direct.client.custom.DefaultExtDirectRequestCallback;
import com.company.product.direct.client.transport.DefaultExtDirectHttpTransport;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * What a caller of the library does: uploads the files named after host and port to the tenant
 * "demo", lists the tenant's documents and downloads the first upload.
 */
public class Example {

    public interface Session {
        void login(String user, String password);
    }

    public interface Documents {
        List<String> upload(File[] files, String prefix);

        List<Document> list();

        File download(String name);
    }

    /**
     * Public fields and an implicit no-arg constructor let Gson fill each list entry by field
     * name.
     */
    public static class Document {
        public String name;
        public long size;
    }

    /**
     * The remote interface, every call going through the adaptor.
     */
    public static <T> T proxy(Class<T> type, ExtDirectAdaptor adaptor) throws Exception {
        // ByteBuddy subclasses the interface and sends every abstract method to the adaptor
        // through MethodDelegation. The class is loaded in the interface's class loader and built
        // with its generated no-arg constructor.
        return new ByteBuddy().subclass(type)
                .method(ElementMatchers.isAbstract()).intercept(MethodDelegation.to(adaptor))
                .make().load(type.getClassLoader()).getLoaded()
                .getDeclaredConstructor().newInstance();
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        DefaultExtDirectHttpTransport transport = new DefaultExtDirectHttpTransport(Duration.ofSeconds(10));
        DefaultExtDirectRequestCallback callback = new DefaultExtDirectRequestCallback();
        // Session has no login callback, since it is the proxy that logs in.
        Session session = proxy(Session.class, new ExtDirectAdaptor(transport, host, port, "demo", "example", callback, null));
        // The first call is denied; the adaptor then logs in through the session and calls again.
        Documents documents = proxy(Documents.class, new ExtDirectAdaptor(transport, host, port, "demo", "example", callback,
                () -> session.login("demo", "secret")));
        // Every argument after the host and port is a file path; if there are none, an empty array
        // is sent.
        File[] files = Arrays.stream(args, 2, args.length).map(File::new).toArray(File[]::new);
        List<String> names = documents.upload(files, "example/");
        System.out.println("uploaded: " + names);
        for (Document document : documents.list()) {
            System.out.println(document.name + ", " + document.size + " bytes");
        }
        // Downloads the first name the upload returned. If the back end returns no names, get(0)
        // throws IndexOutOfBoundsException.
        System.out.println("downloaded " + names.get(0) + " to " + documents.download(names.get(0)));
    }
}
