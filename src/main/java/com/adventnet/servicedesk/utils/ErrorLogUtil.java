/*
 * Writes one SystemLog row per call, stamped with the current request's user and the current time,
 * and reports failures as warnings instead of throwing. populateCommonSystemLog only delegates to
 * populateCommonSystemLogRetID and drops the returned id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system log (table SystemLog): level 1 failure, 2 success; operation 1 add, 2 update,
 * 3 delete, 4 other (import).
 */
public class ErrorLogUtil {

    private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());
    private static ErrorLogUtil errorLogUtil = null;

    public static synchronized ErrorLogUtil getInstance() {
        if (errorLogUtil == null) {
            errorLogUtil = new ErrorLogUtil();
        }
        return errorLogUtil;
    }

    /**
     * The id is discarded; a failed write is only logged.
     */
    public void populateCommonSystemLog(String category, String subCategory, String message, String details, int level, int operation) {
        populateCommonSystemLogRetID(category, subCategory, message, details, level, operation);
    }

    /**
     * Adds the row; its SYSTEMLOGID, or null when it cannot be written.
     */
    public Long populateCommonSystemLogRetID(String category, String subCategory, String message, String details, int level, int operation) {
        try {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("SystemLog");
            row.set("CATEGORY", category);
            row.set("SUBCATEGORY", subCategory);
            row.set("MESSAGE", message);
            row.set("DETAILS", details);
            row.set("STATUS", level);
            row.set("OPERATION", operation);
            // getUserId reads the request bound to the calling thread; with none bound, USERID is
            // stored as null.
            row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
            row.set("LOGTIME", System.currentTimeMillis());
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            return (Long) row.get("SYSTEMLOGID");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot write the system log: " + message, e);
            return null;
        }
    }
}
