package com.adventnet.servicedesk.kbase.util;

import java.io.File;

/**
 * Attachment helpers.
 */
public class AttachmentUtil {

    private static AttachmentUtil attachmentUtil = null;

    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }

    /**
     * The name itself when no file of the folder bears it (case-insensitive), else the first free
     * "name(n).ext".
     */
    public String checkAndUpdateFileName(String dir, String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        String name = fileName;
        for (int i = 1; exists(dir, name); i++) {
            name = base + "(" + i + ")" + ext;
        }
        return name;
    }

    private static boolean exists(String dir, String name) {
        String[] names = new File(dir).list();
        for (String n : names == null ? new String[0] : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
