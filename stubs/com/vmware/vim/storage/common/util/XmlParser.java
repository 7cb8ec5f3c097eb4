/*
 * Stand-in for the storage-common XML parser: loads a document (namespace unaware, text nodes of
 * white space only between elements dropped) and evaluates XPath expressions against it.
 */
package com.vmware.vim.storage.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {
   private final XPath xpath = XPathFactory.newInstance().newXPath();
   private Document document;

   public void loadInputStream(InputStream inputStream)
         throws ParserConfigurationException, SAXException, IOException {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = factory.newDocumentBuilder().parse(inputStream);
      dropWhiteSpace(document.getDocumentElement());
   }

   /** The first node the expression selects from the context (the document when null). */
   public Node getNode(String expression, Node context) throws Exception {
      return (Node) xpath.evaluate(expression, context == null ? document : context,
            XPathConstants.NODE);
   }

   /** The nodes the expression selects from the context (the document when null). */
   public NodeList getNodeList(String expression, Node context)
         throws XPathExpressionException {
      return (NodeList) xpath.evaluate(expression, context == null ? document : context,
            XPathConstants.NODESET);
   }

   /** The string value of what the expression selects from the context (the document when null). */
   public String getString(String expression, Node context) throws XPathExpressionException {
      return xpath.evaluate(expression, context == null ? document : context);
   }

   private static void dropWhiteSpace(Node node) {
      for (Node child = node.getFirstChild(); child != null;) {
         Node next = child.getNextSibling();
         if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()
               && node.getChildNodes().getLength() > 1) {
            node.removeChild(child);
         } else {
            dropWhiteSpace(child);
         }
         child = next;
      }
   }
}
