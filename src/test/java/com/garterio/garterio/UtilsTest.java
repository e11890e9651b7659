/*
 * Checks that unpackZip extracts a zip into its folder, keeping subfolder paths, and does not
 * write an entry whose name climbs out of the folder with "../".
 */
package com.garterio.garterio;

import com.garterio.garterio.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void unpackZipKeepsSubfoldersAndWritesNothingOutsideTheFolder() throws Exception {
        File folder = temp.newFolder("modules");
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("config.json", "{}".getBytes());
        entries.put("gallery/one.png", new byte[] {1, 2, 3});
        // If its path were followed, this entry would land in the temp root, beside the modules
        // folder.
        entries.put("../x.txt", "x".getBytes());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "c.zip"))) {
            out.write(ContentServer.zip(entries));
        }

        // The folder is passed with a trailing slash, and the zip name separately.
        assertTrue(Utils.unpackZip(folder + "/", "c.zip"));
        assertArrayEquals("{}".getBytes(), Files.readAllBytes(new File(folder, "config.json").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "gallery/one.png").toPath()));
        assertFalse(new File(temp.getRoot(), "x.txt").exists());
    }
}
