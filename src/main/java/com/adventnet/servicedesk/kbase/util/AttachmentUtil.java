package com.adventnet.servicedesk.kbase.util;

import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

/**
 * The attachment helpers under their older name: those of AttachmentAPIUtil.
 */
public class AttachmentUtil extends AttachmentAPIUtil {

    private static AttachmentUtil attachmentUtil = null;

    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }
}
