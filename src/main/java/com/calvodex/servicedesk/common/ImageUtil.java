/*
 * Finds and deletes the image directories of entities. getImageDirectory builds each path from the
 * server.home property, falling back to user.dir, then adds images, the enum constant's name and
 * the id. removeImageDirectory walks every existing directory and deletes it recursively. The
 * instance is created lazily under a class lock.
 */
package com.calvodex.servicedesk.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The image files of the program's entities, under <server home>/images/<entity>/<id>.
 */
public class ImageUtil {

    private static ImageUtil imageUtil = null;

    /** The kinds of entity that have images. */
    public enum UploadEntity {
        software_software_image
    }

    public static synchronized ImageUtil getInstance() {
        if (imageUtil == null) {
            imageUtil = new ImageUtil();
        }
        return imageUtil;
    }

    public File getImageDirectory(UploadEntity entity, Long id) {
        // For example, server.home /opt/sd, software_software_image and id 7 give
        // /opt/sd/images/software_software_image/7.
        return new File(System.getProperty("server.home", System.getProperty("user.dir")), "images" + File.separator + entity.name() + File.separator + id);
    }

    /**
     * Deletes the image directories of the entities.
     */
    public void removeImageDirectory(Long[] ids, UploadEntity entity) throws IOException {
        for (Long id : ids) {
            File dir = getImageDirectory(entity, id);
            // An id that has no directory is skipped without error.
            if (dir.exists()) {
                try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                    // Reverse path order puts children before their parent, so each directory is
                    // already empty when Files.delete reaches it. The first delete that fails
                    // throws, and later ids are left untouched.
                    for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(path);
                    }
                }
            }
        }
    }
}
