/*
 * Chooses where a download is saved and opens a stream to it. The target sits in the JVM temp
 * directory under the cleaned source name, or under a new unique temp file when the name helper
 * returns null, the resolve helper returns null, or that path already exists; the returned File is
 * then passed to createFileDownloadStream.
 */
package com.company.product.direct.client.custom;

import com.company.product.direct.util.DownloadFilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DefaultExtDirectRequestCallback implements ExtDirectRequestCallback {

    private static final String FILE_PREFIX = "ext_direct";
    public static final String FILE_SUFFIX = ".tmp";

    @Override
    public OutputStream createFileDownloadStream(File targetFile)
            throws IOException {
        // FileOutputStream creates the file or truncates an existing one.
        return new FileOutputStream(targetFile);
    }

    @Override
    public File createFileDownloadTarget(String sourceFilename)
            throws IOException {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        String safeName = DownloadFilenameUtils.sanitiseBasename(sourceFilename);
        if (safeName == null) {
            // createTempFile makes a new, uniquely named empty file from the prefix and suffix.
            return File.createTempFile(FILE_PREFIX, FILE_SUFFIX, tempDir);
        }
        File targetFile = DownloadFilenameUtils.resolveSafely(tempDir, safeName);
        if (targetFile == null) {
            return File.createTempFile(FILE_PREFIX, FILE_SUFFIX, tempDir);
        }
        if (targetFile.exists()) {
            // Avoid overwriting existing files
            targetFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX, tempDir);
        }
        return targetFile;
    }
}
