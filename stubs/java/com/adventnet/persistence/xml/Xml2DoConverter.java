// Stand-in for the outside persistence library: reads XML written by Do2XmlConverter back into a DataObject of
// new rows (element tag = table, attribute = column, both case-insensitive; text converted to column types).
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Xml2DoConverter {
    private Xml2DoConverter() { }

    public static DataObject transform(String path) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        DataObject d = new WritableDataObject();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Row r = new Row(n.getNodeName());
            NamedNodeMap attrs = n.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                Node at = attrs.item(a);
                if (r.getColumns().isEmpty() || r.getColumns().contains(at.getNodeName().toUpperCase())) r.set(at.getNodeName(), at.getNodeValue());
            }
            d.addRow(r);
        }
        return d;
    }
}
