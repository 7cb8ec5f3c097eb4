/*
 * Holds one parsed DOM document and answers XPath queries against it, and can change a node's text
 * and write the whole document back to a file found on the class path. A load method must run
 * first: loadFile, loadResource and loadString each replace the stored document, and the query
 * methods fall back to it when no context node is given. One XPath object, created in the
 * constructor, serves all queries. No method is synchronized, so callers sharing an instance
 * across threads must serialize access.
 */
package com.vmware.sps.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads an XML document and evaluates XPath expressions against it.
 */
public class XmlParser {
   private static Log log = LogFactory.getLog(XmlParser.class);

   private static final String UTF8_ENCODING = "UTF-8";

   /**
    * Null until a load method succeeds; if parsing throws, the assignment is skipped and the
    * previous document stays in place.
    */
   private Document document = null;
   private XPath xpath;

   public XmlParser() {
      xpath = XPathFactory.newInstance().newXPath();
   }

   public void loadFile(InputStream fileStream)
         throws ParserConfigurationException, SAXException, IOException,
         URISyntaxException {
      // Parse the xml from the given stream; DOCTYPE declarations are rejected.

      DocumentBuilderFactory builderFactory =
            DocumentBuilderFactory.newInstance();
      // With DOCTYPE refused, parsing fails with SAXException for any document that declares one,
      // so no entity declarations are ever expanded.
      builderFactory.setFeature(
            "http://apache.org/xml/features/disallow-doctype-decl", true);

      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      document = builder.parse(fileStream);
   }

   public void loadResource(final String resource)
         throws ParserConfigurationException, SAXException, IOException,
         URISyntaxException {
      // Open xml file from the class path. It is assumed that the resource exists.
      final InputStream fileStream =
            this.getClass().getClassLoader().getResourceAsStream(resource);
      // The name is resolved through the class loader, so it is a class path name without a
      // leading slash.
      loadFile(fileStream);
   }

   public void loadString(String source) throws ParserConfigurationException,
         SAXException, IOException {
      // Use this method instead of loadResource when building documents
      // programmatically
      DocumentBuilderFactory builderFactory =
            DocumentBuilderFactory.newInstance();
      builderFactory.setFeature(
            "http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = builderFactory.newDocumentBuilder();
      // Wrapping the string in an InputSource makes the parser read it as XML text; the String
      // overload of parse would treat it as a URI instead.
      document = builder.parse(new InputSource(new StringReader(source)));
   }

   public String getString(String expression, Object context)
         throws XPathExpressionException {
      assert (expression != null);
      // A null context means the loaded document is queried; the asserts fire only when assertions
      // are enabled with -ea.
      if (context == null) {
         assert (document != null); // a document must have been loaded
                                    // before
         context = document;
      }
      return (String) xpath.evaluate(expression, context, XPathConstants.STRING);
   }

   public Integer getInteger(String expression, Object context)
         throws XPathExpressionException {
      assert (expression != null);
      if (context == null) {
         assert (document != null); // a document must have been loaded
                                    // before
         context = document;
      }
      // NUMBER results are doubles, and intValue truncates toward zero, so 3.9 gives 3; a missing
      // or non-numeric node yields NaN, which becomes 0.
      return ((Double) xpath.evaluate(expression, context,
            XPathConstants.NUMBER)).intValue();
   }

   public boolean getBoolean(String expression, Object context)
         throws XPathExpressionException {
      // Only the text "true", in any letter case, gives true; "1", "yes" and an empty result all
      // give false.
      return Boolean.valueOf(getString(expression, context));
   }

   public NodeList getNodeList(String expression, Object context)
         throws XPathExpressionException {
      assert (expression != null);
      if (context == null) {
         assert (document != null); // a document must have been loaded
                                    // before
         context = document;
      }
      // An expression that matches nothing returns an empty NodeList, not null.
      return (NodeList) xpath.evaluate(expression, context, XPathConstants.NODESET);
   }

   public Node getNode(String expression, Object context)
         throws XPathExpressionException {
      assert (expression != null);
      if (context == null) {
         assert (document != null); // a document must have been loaded
                                   // before
         context = document;
      }
      // NODE returns the first match in document order, or null when nothing matches.
      return (Node) xpath.evaluate(expression, context, XPathConstants.NODE);
   }

   /**
    * tagName is evaluated as an XPath expression against the loaded document, not as a bare
    * element name; only the first matching node is changed, and then the whole document is
    * rewritten.
    */
   public void putString(String tagName, String tagValue, String fileName)
         throws Exception {

      // Get the node selected by the given expression
      Node node = getNode(tagName, null);
      node.setTextContent(tagValue);

      // write the content into xml file
      writeDocumentToFile(fileName);
   }


   private void writeDocumentToFile(String fileName) throws Exception {

      // The target is looked up as a class path resource, so it must already exist there as a file
      // URL, and the output goes to that location on disk.
      URL filePath = this.getClass().getClassLoader().getResource(fileName);
      // Resource URLs escape characters such as spaces as %20; decoding restores the real file
      // system path before the file is opened.
      String fName;

      // file path should be URL decoded
      fName = URLDecoder.decode(filePath.getFile(), UTF8_ENCODING);

      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // UTF-8 is both declared in the output and used by the writer below, so the XML declaration
      // matches the bytes written.
      transformer.setOutputProperty(OutputKeys.ENCODING, UTF8_ENCODING);
      Source source = new DOMSource(document);

      // try-with-resources closes, and so flushes, the writer even when transform throws.
      try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fName),
            UTF8_ENCODING)) {
         transformer.transform(source, new StreamResult(writer));
      }

   }
}
