/*
 * Checks where DefaultExtDirectRequestCallback puts downloads. A download goes into java.io.tmpdir
 * under the last segment of the back end's name, or under another name when that file exists. When
 * no name is usable, it goes into a new temp file whose name starts with ext_direct.
 */
package com.company.product.direct.client.custom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultExtDirectRequestCallbackTest {

    private final DefaultExtDirectRequestCallback callback = new DefaultExtDirectRequestCallback();
    /**
     * Absolute and normalized, so that it compares path for path with the callback's result.
     */
    private final Path tempDir = Path.of(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();

    @Test
    void placesTheBareNameInTheTempFolderWithoutOverwriting() throws Exception {
        String name = "report-" + UUID.randomUUID() + ".pdf";
        // The leading "../x/" is cut away, so the target sits directly in the temp folder.
        File target = callback.createFileDownloadTarget("../x/" + name);
        assertEquals(tempDir.resolve(name), target.toPath());

        // Creating the file means the name is taken when the second call asks for it.
        Files.writeString(target.toPath(), "kept");
        target.deleteOnExit();
        File other = callback.createFileDownloadTarget(name);
        other.deleteOnExit();
        assertNotEquals(target, other);
    }

    @Test
    void noUsableNameGivesANewTempFile() throws Exception {
        // Each value is one that sanitiseBasename turns into null: null, an empty name, a last
        // segment of "..", and a name with a NUL.
        for (String unusable : new String[] {null, "", "x/..", "a\0b"}) {
            File target = callback.createFileDownloadTarget(unusable);
            target.deleteOnExit();
            assertTrue(target.getName().startsWith("ext_direct") && target.exists(), target.getName());
        }
    }
}
