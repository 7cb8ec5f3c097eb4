/*
 * Turns an exported VASA provider XML result set into VasaProviderInfo objects keyed by moId,
 * using a Castor mapping that the constructor loads once. For each object element under resultSet,
 * attributes are stripped from the element, its matching return element and its grandchildren
 * before unmarshalling. The moId is read from the element's first child before unmarshalling. An
 * element that fails is logged and skipped, so one bad entry does not abort the rest.
 */
package com.vmware.sps.upgrade.parse;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.XmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradeDeserializer {

    /**
     * Built once in the constructor and reused for every object node, told to ignore elements and
     * attributes the mapping does not cover.
     */
    private Unmarshaller unmarshaller;
    private static final Logger log =
            SPSLoggerFactory.getLogger(UpgradeDeserializer.class);

    /* namespace prefix of the element names in the exported XML */
    private static String NAMESPACE_PREFIX = "ns2";

    public UpgradeDeserializer() {
        try {

            // Resolved through the class loader, so the mapping must be on the classpath.
            final String MAPPING_FILE =
                    "com/vmware/vim/sms/qs/mapping/dataObjectMapping.xml";
            URL mappingFileUrl =
                    getClass().getClassLoader().getResource(MAPPING_FILE);

            Mapping mapping = new Mapping();
            mapping.loadMapping(mappingFileUrl);
            unmarshaller = new Unmarshaller(mapping);

            // To ignore extra elements
            unmarshaller.setIgnoreExtraElements(true);

            // To ignore extra attributes
            unmarshaller.setIgnoreExtraAttributes(true);
        } catch (Exception e) {
            log.error("Error during initialization of Deserializer instance!",
                    e);
            // The thrown RuntimeException carries no cause; the details exist only in the error
            // log.
            throw new RuntimeException();
        }
    }

    /**
     * @param inputStream
     *           - input stream
     * @return
     *           - Map of VASA provider details keyed by moId, or null if the
     *             result set is empty
     * @throws Exception
     */
    public Map<String, VasaProviderInfo>
    deserializeVasaProviderInfo(InputStream inputStream)
            throws Exception {

        Map<String, VasaProviderInfo> vasaProviderDetails = new HashMap<>();

        log.trace("Implementation of deserialize");

        XmlParser parser = new XmlParser();
        parser.loadInputStream(inputStream);

        // The result set is located by its element name, "resultSet".
        Node resultSet = parser.getNode("resultSet", null);

        // An empty result set yields null rather than an empty map.
        if (!resultSet.hasChildNodes()) {
            // no data retrieved from query
            log.debug("[deserialize] queryResponse is empty!");
            return null;
        }

        // The first child's name is taken as the type of every object; if it is named T, objects
        // are found at "resultSet/T" and their return elements at "resultSet/T/return".
        String returnType = resultSet.getChildNodes().item(0).getNodeName();

        log.debug("[deserialize] Deserializing {} objects of type {}",
                resultSet.getChildNodes().getLength(), returnType);

        NodeList objInstances =
                parser.getNodeList("resultSet" + "/" + returnType, null);
        // Indexed with the same counter as objInstances, pairing the i-th object with the i-th
        // return element.
        NodeList returnNodes =
                parser.getNodeList("resultSet" + "/" + returnType + "/" + "return", null);

        for (int objCtr = 0; objCtr < objInstances.getLength(); objCtr++) {
            Node objNode = objInstances.item(objCtr);
            try {

                /*
                 * Remove the attributes of the object node, its return node
                 * and the grandchildren of the object node before
                 * unmarshalling.
                 */
                removeAttributes(objNode);
                removeAttributes(returnNodes.item(objCtr));
                NodeList childNodes = objNode.getChildNodes();
                for (int nodeCtr = 0; nodeCtr < childNodes.getLength();
                        nodeCtr++) {
                    // Children of each child of objNode, which are objNode's grandchildren.
                    NodeList retChildNodes =
                            childNodes.item(nodeCtr).getChildNodes();
                    for (int innerNodeCtr = 0;
                            innerNodeCtr < retChildNodes.getLength();
                            innerNodeCtr++) {
                        removeAttributes(retChildNodes.item(innerNodeCtr));
                    }
                }

                Object obj = null;
                String moId = null;
                // Only the first child's children are scanned, for an element named "ns2:moId"; if
                // none matches, moId stays null and the entry is stored under a null key, which
                // HashMap allows.
                NodeList nodeList =
                        objNode.getChildNodes().item(0).getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeName().equals(NAMESPACE_PREFIX + ":moId")) {
                        moId = node.getTextContent();
                        break;
                    }
                }
                // Unmarshalled only after attribute removal, so the mapping sees attribute-free
                // elements.
                obj = unmarshaller.unmarshal(objNode);
                log.trace("[deserialize] deserialized output " + obj);
                // A result of another type throws ClassCastException, caught below, and the node
                // is skipped; a repeated moId replaces the earlier entry.
                VasaProviderInfo vpInfo = (VasaProviderInfo) obj;
                vasaProviderDetails.put(moId, vpInfo);
            } catch (Exception e) {
                log.warn("Skipping node " + objNode
                        + " due to an error during deserialization", e);
            }
        }

        return vasaProviderDetails;
    }

    /**
     * Attribute names are collected before any removal because NamedNodeMap is live, so removing
     * by index while iterating would shift later items; the node must be an Element, or the cast
     * throws.
     */
    private void removeAttributes(Node node) {
        NamedNodeMap nodeAttributeMap = ((Element) node).getAttributes();
        List<String> attributeList = new ArrayList<>();
        for (int attrCtr = 0; attrCtr < nodeAttributeMap.getLength();
                attrCtr++) {
            attributeList.add(
                    nodeAttributeMap.item(attrCtr).getNodeName());
        }
        for (String attr : attributeList) {
            ((Element) node).removeAttribute(attr);
        }
    }
}
