/*
 * Writes a multipart/form-data body by hand. Each part is a delimiter line, then a
 * Content-Disposition header with the part's name and whatever header text the part adds, then a
 * blank line, its content and a CRLF. A final delimiter ending in "--" closes the body, and all
 * header text is written as UTF-8.
 */
package com.company.product.direct.client.transport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body of text and file parts.
 */
public class MultipartFormRequestBody implements ExtDirectHttpTransport.ExtDirectRequestBody {

    private final List<Part> parts;
    /**
     * A new random boundary for each body. getContentType and writeTo must come from the same
     * instance, so that the header names the delimiter that is actually written.
     */
    private final String boundary = UUID.randomUUID().toString();

    public MultipartFormRequestBody(List<Part> parts) {
        // The list is kept, not copied, and its parts are written in list order.
        this.parts = parts;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        for (Part part : parts) {
            // For TextPart("action", "Documents") this writes "--B\r\nContent-Disposition:
            // form-data; name=\"action\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n", then
            // "Documents", then "\r\n".
            write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"" + part.headers() + "\r\n\r\n");
            part.writeContent(output);
            write(output, "\r\n");
        }
        // With an empty list, this closing delimiter is all that is written.
        write(output, "--" + boundary + "--\r\n");
    }

    private static void write(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * headers and writeContent are package-private, so only classes in this package can supply
     * concrete parts.
     */
    public abstract static class Part {

        private final String name;

        protected Part(String name) {
            this.name = name;
        }

        /**
         * What follows the part's name in its headers.
         */
        abstract String headers();

        abstract void writeContent(OutputStream output) throws IOException;
    }

    public static class TextPart extends Part {

        private final String value;

        public TextPart(String name, String value) {
            super(name);
            this.value = value;
        }

        /**
         * Text parts from pairs of names and values. A pair whose value is null is left out, as
         * Gson leaves it out of a JSON request.
         */
        public static ArrayList<Part> of(String... namesAndValues) {
            ArrayList<Part> parts = new ArrayList<>();
            // Steps by two and reads index i + 1, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name. For example, of("a", "1", "b",
            // null) gives the single part a=1.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (namesAndValues[i + 1] != null) {
                    parts.add(new TextPart(namesAndValues[i], namesAndValues[i + 1]));
                }
            }
            return parts;
        }

        @Override
        String headers() {
            // Starts with CRLF because it follows the closing quote of the name on the
            // Content-Disposition line.
            return "\r\nContent-Type: text/plain; charset=UTF-8";
        }

        @Override
        void writeContent(OutputStream output) throws IOException {
            // Written as UTF-8. Only of() drops null values; a null passed to the constructor
            // fails here with NullPointerException.
            write(output, value);
        }
    }

    /**
     * A file's bytes, sent under its file name.
     */
    public static class FilePart extends Part {

        private final File file;
        private final String contentType;

        public FilePart(String name, File file, String contentType) {
            super(name);
            this.file = file;
            this.contentType = contentType;
        }

        @Override
        String headers() {
            // Continues the Content-Disposition line, then starts the Content-Type line. For a.txt
            // and text/plain this gives name="f"; filename="a.txt"\r\nContent-Type: text/plain.
            return "; filename=\"" + file.getName() + "\"\r\nContent-Type: " + contentType;
        }

        @Override
        void writeContent(OutputStream output) throws IOException {
            // Streams from disk each time writeTo runs. A missing file therefore throws
            // NoSuchFileException here, not at construction.
            Files.copy(file.toPath(), output);
        }
    }
}
