package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides a utility to compute compliance status based on rule
 * table. This will read an XML table for legal operations on compliance
 * statii.
 */
public class ComplianceTable
{
   /** Volatile singleton instance of this class */
   private static volatile ComplianceTable instance = null;

   /**
    * The XML-encoded rule table
    */
   private static final String xmlResource = "RuleSet.xml";

   /** SBPM service logger */
   private static final Logger _log = SPSLoggerFactory.getLogger(ComplianceTable.class);

   /**
    * The AND table
    */
   private Map<String, String> andMap = null;

   /**
    * The OR table
    */
   private Map<String, String> orMap = null;

   /**
    * The ANDTask table
    */
   private Map<String, String> andTaskMap = null;

   /**
    * The ORTask table
    */
   private Map<String, String> orTaskMap = null;

   /**
    * XML Parser for the ruleSet.xml table
    */
   private XmlParser configParser = null;

   /**
    * Class constructor. Loads the <code>and</code> and <code>or</code>
    * tables defined in the XML.
    *
    * @throws Exception
    */
   private ComplianceTable() throws ParserConfigurationException,
         SAXException, IOException, XPathExpressionException
   {
      // The rule table is read from RuleSet.xml next to this class on the classpath; the stream is
      // closed once all four tables are built.
      try (InputStream is = this.getClass().getResourceAsStream(xmlResource);) {
         configParser = new XmlParser();
         configParser.loadInputStream(is);
         andMap = new HashMap<String, String>();
         orMap = new HashMap<String, String>();
         andTaskMap = new HashMap<String, String>();
         orTaskMap = new HashMap<String, String>();
         loadAllTables();
      }
   }

   /**
    * Load all the tables (AND, OR, ANDTask & ORTask)
    *
    * @throws XPathExpressionException
    */
   private void loadAllTables() throws XPathExpressionException
   {
      String path = "/table/and[@category='ComplianceStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceStatus.class, andMap);
      path = "/table/or[@category='ComplianceStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceStatus.class, orMap);
      path = "/table/and[@category='ComplianceTaskStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceTaskStatus.class, andTaskMap);
      path = "/table/or[@category='ComplianceTaskStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceTaskStatus.class, orTaskMap);
   }

   /**
    * Creates the singleton instance on first call, or returns that instance
    * reference on subsequent calls
    *
    * @return reference to the singleton instance of
    *         <code>ComplianceTable</code>
    * @throws Exception
    */
   public static ComplianceTable getInstance() throws Exception
   {
      // Double-checked locking; it depends on the instance field being volatile so another thread
      // never sees a partly built table.
      if (instance == null) {
         synchronized(ComplianceTable.class) {
            if (instance == null) {
               // A failure to load or parse the table leaves the instance null, so the next call
               // tries again.
               instance = new ComplianceTable();
            }
         }
      }
      return instance;
   }

   /**
    * Load the rule table defined by <code>nodePath</code> and store them
    * in the <code>tableMap</code>. Each item in the table will have
    * the ordered key for the item. The type of the ordered key depends on
    * the <code>enumClass</code>.
    *
    * @param nodePath
    *       XPath relative path from root
    * @param enumClass
    *       E.g. ComplicanceStatus.class or ComplianceTaskStatus.class
    * @param tableMap
    *       One map for one table, updated by this method
    * @throws XPathExpressionException
    *       invalid XPath expression
    */
   private <T extends Enum<T>> void loadTable(String nodePath,
                                              Class<T> enumClass,
                                              Map<String, String> tableMap)
      throws XPathExpressionException
    {
      NodeList rules = configParser.getNodeList(nodePath, null);
      int itemCount = rules.getLength();
      for (int i=0; i<itemCount; ++i) {
         Node node = rules.item(i);
         String[] complianceStatusArray =
            {configParser.getString("a/text()", node),
             configParser.getString("b/text()", node)};
         // Both operands go through computeKey, so a rule written as (a, b) also answers a lookup
         // for (b, a). For example, "X" with "A" and "A" with "X" both map to the key "A:X".
         String key = computeKey(enumClass, complianceStatusArray);
         String result = configParser.getString("result/text()", node);
         // A later rule with the same unordered pair replaces the earlier one.
         tableMap.put(key, result);
      }
   }

   /**
    * Generate an ordered key from the unordered input pair
    * The ordered key is buildk by first sort the 2 input strings and then
    * concatenate them with the ":" seperator.
    *
    * @param enumClass
    *       The class of the Enum item.
    * @param statusArray
    *       A 2 element string array of input unordered enum.
    * @return String
    *       The ordered key
    */
   private <T extends Enum<T>> String computeKey(Class<T> enumClass, String[] statusArray)
   {
      // First validate the inputs
      Enum.valueOf(enumClass, statusArray[0]);
      // Enum.valueOf throws IllegalArgumentException for a name outside the enum, so a bad rule in
      // the table or a bad status from a caller fails here rather than silently missing the map.
      Enum.valueOf(enumClass, statusArray[1]);

      // Then build the key by sorting the enums
      Arrays.sort(statusArray);
      return statusArray[0] + ":" + statusArray[1];
   }

   /**
    * Compute the combined compliance status between two given compliance status
    * based on the AND or OR table.
    *
    * @param status1
    *       A compliance status in string form
    * @param status2
    *       Another compliance status in string form
    * @param isAnd
    *       true: AND the status1 and status2 to compute the new status
    *       false: OR the status1 and status2 to compute the new status
    * @return String
    *       A combined compliance status in string form
    */
   public String computeComplianceStatus(String status1,
                                         String status2,
                                         boolean isAnd)
   {
      String[] complianceStatusArray = {status1, status2};
      String key = computeKey(ComplianceResult.ComplianceStatus.class, complianceStatusArray);

      if (isAnd) {
         // Returns null when the table has no rule for this pair.
         return andMap.get(key);
      }
      else {
         return orMap.get(key);
      }
   }

   /**
    * Compute the combined compliance task status between two given compliance
    * task status based on the AND or OR table.
    *
    * @param status1
    *       A compliance task status in string form
    * @param status2
    *       Another compliance task status in string form
    * @param isAnd
    *       true: AND the status1 and status2 to compute the new status
    *       false: OR the status1 and status2 to compute the new status
    * @return String
    *       A combined compliance task status in string form
    */
   public String computeComplianceTaskStatus(String status1,
                                             String status2,
                                             boolean isAnd)
   {
      String[] complianceTaskStatusArray = {status1, status2};
      String key = computeKey(ComplianceResult.ComplianceTaskStatus.class, complianceTaskStatusArray);

      if (isAnd) {
         return andTaskMap.get(key);
      }
      else {
         return orTaskMap.get(key);
      }
   }
}
