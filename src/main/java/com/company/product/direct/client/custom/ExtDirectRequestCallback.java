/*
 * Gives each download a file to write to and a stream to write it through.
 * createFileDownloadStream takes a File, so it can open the target that createFileDownloadTarget
 * returned.
 */
package com.company.product.direct.client.custom;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Places the files that remote calls download.
 */
public interface ExtDirectRequestCallback {

    /**
     * The file to write a download to; sourceFilename is the name the back end sent, or null.
     */
    File createFileDownloadTarget(String sourceFilename) throws IOException;

    OutputStream createFileDownloadStream(File targetFile) throws IOException;
}
