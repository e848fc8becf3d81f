/*
 * Creates empty files, making any missing parent folders first, and deletes files, through a
 * shared instance that holds no state.
 */
package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.nio.file.Files;

/**
 * Creates and deletes files of the program.
 */
public class FileAccessAPI {

    private static FileAccessAPI fileAccessAPI = null;

    public static synchronized FileAccessAPI getInstance() {
        if (fileAccessAPI == null) {
            fileAccessAPI = new FileAccessAPI();
        }
        return fileAccessAPI;
    }

    /**
     * Creates the empty file and its folders.
     */
    public boolean createNewFile(String path) throws Exception {
        File file = new File(path);
        // A bare file name has no parent folder, so none is made. The result of mkdirs is ignored;
        // if the folder still cannot be made, createNewFile throws an IOException.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Returns false and leaves the file untouched when it already exists.
        return file.createNewFile();
    }

    public boolean deleteFile(String path) throws Exception {
        return Files.deleteIfExists(new File(path).toPath());
    }
}
