// Stand-in for the host's API: writes elements and attributes into an XML document.
package com.fr.stable.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLPrintWriter {
    private final Document document;
    private Node current;

    public XMLPrintWriter(Document document) {
        this.document = document;
        this.current = document;
    }

    public XMLPrintWriter startTAG(String tag) {
        Element element = document.createElement(tag);
        current.appendChild(element);
        current = element;
        return this;
    }

    public XMLPrintWriter attr(String name, String value) {
        if (value != null) {
            ((Element) current).setAttribute(name, value);
        }
        return this;
    }

    public XMLPrintWriter attr(String name, int value) {
        return attr(name, String.valueOf(value));
    }

    public XMLPrintWriter attr(String name, boolean value) {
        return attr(name, String.valueOf(value));
    }

    public XMLPrintWriter end() {
        current = current.getParentNode();
        return this;
    }
}
