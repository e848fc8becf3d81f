/*
 * Reads one additional field of a template together with its pick-list values, and adds new
 * pick-list values. getAttributeProperties first finds the AdditionalField row that matches both
 * the attribute id and the template id. It then gathers the attribute's AdditionalFieldPickList
 * values and returns everything in one JSONObject. updateCIAttribute takes attributeId and addPick
 * from a string map and writes a single new pick-list row.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Additional fields of a template (table AdditionalField) and the values of pick-list fields
 * (AdditionalFieldPickList).
 */
public class AdditionalFieldUtil {

    /**
     * The field's fieldName, description, defaultValue, fieldType, templateId and values (String[]
     * of its pick list); an Exception when the template has no such field.
     */
    public static JSONObject getAttributeProperties(Long attributeId, Long templateId) throws Exception {
        // Both ids must match, so the same attribute id under another template is not found and
        // the call throws below.
        Criteria criteria = new Criteria(Column.getColumn("AdditionalField", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AdditionalField", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Row field = ResourcesUtil.getInstance().get("AdditionalField", criteria).getFirstRow("AdditionalField");
        if (field == null) {
            throw new Exception("No additional field " + attributeId + " in template " + templateId);
        }
        List<String> values = new ArrayList<String>();
        // Pick values are selected by attribute id alone, so the template id plays no part in this
        // query.
        Criteria valueCriteria = new Criteria(Column.getColumn("AdditionalFieldPickList", "ATTRIBUTEID"), attributeId, QueryConstants.EQUAL);
        for (Iterator<?> rows = ResourcesUtil.getInstance().get("AdditionalFieldPickList", valueCriteria).getRows("AdditionalFieldPickList"); rows.hasNext();) {
            values.add((String) ((Row) rows.next()).get("PICKVALUE"));
        }
        JSONObject properties = new JSONObject();
        properties.put("fieldName", field.get("FIELDNAME"));
        properties.put("description", field.get("DESCRIPTION"));
        properties.put("defaultValue", field.get("DEFAULTVALUE"));
        properties.put("fieldType", field.get("FIELDTYPE"));
        properties.put("templateId", templateId);
        // A field with no pick values still gets the key, holding an empty String array.
        properties.put("values", values.toArray(new String[0]));
        return properties;
    }

    /** Adds the value addPick to the pick list of the field attributeId; the field's id, -1 on failure. */
    public static Long updateCIAttribute(HashMap<String, String> properties) {
        try {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("AdditionalFieldPickList");
            // The id is parsed from text; a missing or non-numeric attributeId throws
            // NumberFormatException before anything is written. For example, attributeId "42" and
            // addPick "Red" add one row and return 42.
            row.set("ATTRIBUTEID", Long.valueOf(properties.get("attributeId")));
            row.set("PICKVALUE", properties.get("addPick"));
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            return Long.valueOf(properties.get("attributeId"));
        } catch (Exception e) {
            // Any failure, whether from parsing, a null map or the database add, ends here and is
            // reported only as -1.
            return -1L;
        }
    }
}
