// Stand-in for the host's API: reads one element; readXML is called for the element itself
// (isAttr) and then once for each child element (isChildNode).
package com.fr.stable.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLableReader {
    private final Element element;
    private final boolean attr;

    private XMLableReader(Element element, boolean attr) {
        this.element = element;
        this.attr = attr;
    }

    /**
     * Reads the element into the object: once for the element, then once for each child element.
     */
    public static void read(Element element, XMLReadable readable) {
        readable.readXML(new XMLableReader(element, true));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                readable.readXML(new XMLableReader((Element) n, false));
            }
        }
    }

    public boolean isAttr() {
        return attr;
    }

    public boolean isChildNode() {
        return !attr;
    }

    public String getTagName() {
        return element.getTagName();
    }

    public String getAttrAsString(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public int getAttrAsInt(String name, int defaultValue) {
        try {
            return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getAttrAsBoolean(String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name).trim()) : defaultValue;
    }

    public Object readXMLObject(XMLReadable readable) {
        read(element, readable);
        return readable;
    }
}
