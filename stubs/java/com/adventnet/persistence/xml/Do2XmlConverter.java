// Stand-in for the outside persistence library: writes a DataObject as XML: a root element, one child element
// per row named by its table, columns as lower-case attributes (nulls omitted); flushes and closes the stream.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Do2XmlConverter {
    private Do2XmlConverter() { }

    /** flag1, extra and flag2 are accepted for signature compatibility and do not change the output. */
    public static void transform(DataObject dobj, OutputStream out, String rootTag, boolean flag1, Object extra, boolean flag2, String encoding) throws Exception {
        try (OutputStream o = out) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootTag);
            doc.appendChild(root);
            for (Row r : rows(dobj)) {
                Element e = doc.createElement(r.getTableName());
                for (Object c : r.getColumns()) {
                    Object v = r.get((String) c);
                    if (v != null) e.setAttribute(((String) c).toLowerCase(), String.valueOf(v));
                }
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(o));
            o.flush();
        }
    }

    private static List<Row> rows(DataObject dobj) throws Exception {
        List<Row> all = new ArrayList<>();
        for (String table : ((WritableDataObject) dobj).getTableNames()) {
            Iterator it = dobj.getRows(table);
            while (it.hasNext()) all.add((Row) it.next());
        }
        return all;
    }
}
