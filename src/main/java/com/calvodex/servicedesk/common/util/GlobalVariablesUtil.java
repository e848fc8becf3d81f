/*
 * Fills global variables into notification text. Each GlobalConfig row of category GlobalVariables
 * replaces every ${PARAMETER} with its PARAMVALUE, HTML-encoded when encode is true.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Iterator;

/**
 * The global dollar variables of notifications: each setting of GlobalConfig category
 * GlobalVariables replaces ${PARAMETER} with its value.
 */
public class GlobalVariablesUtil {

    public static String replace(String text, boolean forSubject, boolean encode) throws Exception {
        // Null text, or text with no "${", is returned as is and no query runs.
        if (text == null || !text.contains("${")) {
            return text;
        }
        DataObject variables = ResourcesUtil.getInstance().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "GlobalVariables", QueryConstants.EQUAL));
        for (Iterator<Row> rows = variables.getRows("GlobalConfig"); rows.hasNext();) {
            Row row = rows.next();
            // For example, the row site=North turns "At ${site}" into "At North"; a null
            // PARAMVALUE becomes the text "null".
            String value = String.valueOf(row.get("PARAMVALUE"));
            // Rows are applied one after another, so a value that itself holds ${...} may be
            // replaced by a later row.
            text = text.replace("${" + row.get("PARAMETER") + "}", encode ? APIFrameworkUtil.encodeHTML(value) : value);
        }
        return text;
    }
}
