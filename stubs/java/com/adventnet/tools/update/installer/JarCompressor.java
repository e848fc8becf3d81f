// Stand-in for the outside installer library: zips the files of a folder, each at the root of the zip.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class JarCompressor {
    private JarCompressor() { }

    public static void compress(File dir, File zip) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (!f.isFile()) continue;
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
