package com.ixdenor.callzen.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helpers for the call tree XML: attribute d is a node's display text, desc its description.
 */
public class XMLH {

    /**
     * The attribute's value, or "" when the node has no such attribute (text nodes have none).
     */
    public static String attr(Node node, String name) {
        if (node.getAttributes() == null)
            return "";
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? "" : attribute.getNodeValue();
    }

    public static boolean is(Node node, String name, String value) {
        return attr(node, name).equals(value);
    }

    public static String getNodeDisplayText(Node node) {
        return attr(node, "d");
    }

    public static String getNodeDescText(Node node) {
        return attr(node, "desc");
    }

    /**
     * The parsed document, or null when the text is not well-formed XML.
     */
    public static Document loadXMLFromString(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    public static NodeList getNodeListByTagname(Document doc, String tag) {
        return doc.getElementsByTagName(tag);
    }

    /**
     * The direct children, text nodes included.
     */
    public static NodeList getAllChildNode(Node node) {
        return node.getChildNodes();
    }
}
