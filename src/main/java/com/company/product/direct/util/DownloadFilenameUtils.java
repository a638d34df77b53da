/*
 * Two checks for names that come from the back end. sanitiseBasename cuts a name down to its last
 * segment and rejects unusable ones; resolveSafely places a name under a folder and refuses
 * anything that would land outside it. The two can be chained.
 */
package com.company.product.direct.util;

import java.io.File;
import java.nio.file.Path;

public final class DownloadFilenameUtils {

    private DownloadFilenameUtils() {
    }

    /**
     * The last path segment of name, by either separator, or null when nothing safe to create is
     * left: a null or empty name, ".", "..", or a name containing NUL.
     */
    public static String sanitiseBasename(String name) {
        if (name == null) {
            return null;
        }
        // With no separator both indexes are -1, so the substring starts at 0 and keeps the whole
        // name. For "../x/r.pdf", the last '/' is at 4, giving "r.pdf"; "dir/" gives "", which is
        // rejected below.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base) || base.indexOf('\0') >= 0) {
            return null;
        }
        return base;
    }

    /**
     * The file name in dir, or null when the resolved path would not be a file inside dir.
     */
    public static File resolveSafely(File dir, String name) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        // normalize removes "." and ".." lexically, so "a/../../x" resolves to a sibling of dir
        // and is refused below. A name that is an absolute path replaces base entirely in resolve.
        Path resolved = base.resolve(name).normalize();
        // startsWith compares whole path elements, so /tmp/ab is not counted as inside /tmp/a. The
        // equals check refuses "" and ".", which resolve to dir itself.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            return null;
        }
        return resolved.toFile();
    }
}
