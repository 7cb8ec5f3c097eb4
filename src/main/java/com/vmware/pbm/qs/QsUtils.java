/*
 * Query service helpers that turn XML streams into VMODL data objects and build query service
 * identifiers. Field adapts a plain name and VMODL type into the VmodlField descriptor the
 * unmarshaller needs, and the getVmodlField overloads build one from a DataObject class. The
 * stream readers open a Woodstox StAX reader, locate the element or the "item" elements to read,
 * and hand them to processProperty, which unmarshals against the PBM LTS version. Every reader is
 * closed in a finally block, and any failure, checked or not, is rethrown wrapped in a
 * RuntimeException. TagAttributeValue is a tag-and-attribute key carrying a mutable value that
 * plays no part in equality.
 */
package com.vmware.pbm.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Query Service utilities.
 */
public class QsUtils {

   /** Namespace identifier for objects that originate from PBM
    * (profiles / rules / rule sets). It is concatenated with
    * other identifiers. */
   public static final String QS_ID_NAMESPACE_PBM = "com.vmware.pbm";
   /**
    * Prefixes every id built by buildQueryServiceId, giving "urn:com.vmware.pbm".
    */
   public static final String URN_QS_ID_NAMESPACE_PBM = "urn:" + QS_ID_NAMESPACE_PBM;

   /**
    * Minimal VmodlField whose name, WSDL name and type come from the constructor; it is never
    * optional, linked, secret or a collection, and version and visibility are taken from the type.
    */
   static public class Field implements VmodlField {
      private String _name;
      private VmodlType  _type;

      public Field(String name, VmodlType type) {
         _name = name;
         _type = type;
      }

      public String getName() { return _name; }
      public String getWsdlName() { return _name; }
      public VmodlType getType() { return _type; }
      public VmodlType getLinkType() { return _type; }
      /**
       * Throws NullPointerException if the field was built with a null type.
       */
      public VmodlVersion getVersion() { return _type.getVersion(); }
      public String GetPrivilegeId() { return null; }
      public boolean isOptional() { return false; }
      public boolean isLink() { return false; }
      public boolean isLinkable() { return false; }
      public boolean isVisible(VmodlVersion version) { return _type.IsVisible(version); }
      public boolean isSecret() { return false; }
      public CollectionType getCollectionType() { return CollectionType.NONE; }
      public VmodlType getManagedObjectType() { return _type; }
   }

   public static Field getVmodlField(DataObject object) {
      return getVmodlField(object.getClass());
   }

   /**
    * The field is named after the class's simple name and typed with the VMODL type the global
    * type map holds for the class.
    */
   public static Field getVmodlField(Class<? extends DataObject> clz) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new Field(clz.getSimpleName(), typeMap.getVmodlType(clz));
   }

   /**
    * Unmarshals the first start element in the stream as the given field and returns null if the
    * stream holds no start element; the cast to T is unchecked, so a wrong T fails only at the
    * caller.
    */
   public static <T> T getVmodlObjectFromStream(InputStream is, VmodlField field) {
      T vmodlObject = null;

      try {
         XMLInputFactory input = new WstxInputFactory();
         XMLStreamReader reader = input.createXMLStreamReader(is);
         try {
            while (reader.hasNext()) {
               // The reader starts on START_DOCUMENT, so next is needed at least once before the
               // first element is seen.
               if (reader.isStartElement()) {
                  // Stops after the first element: any further content in the stream is not read.
                  vmodlObject = (T) processProperty(reader, field);
                  break;
               }
               reader.next();
            }
         } finally {
            reader.close();
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return vmodlObject;
   }

   /**
    * Collects one unmarshalled object per "item" element anywhere in the document, in document
    * order; a stream without "item" elements yields an empty list.
    */
   public static <T> ArrayList<T> getPropertiesFromStream(InputStream inputStream, VmodlField field) {
      final String ITEM_TAG = "item";
      T property = null;
      ArrayList<T> properties = new ArrayList<T>();

      try {
         XMLInputFactory input = new WstxInputFactory();
         XMLStreamReader reader = input.createXMLStreamReader(inputStream);
         try {
            while (reader.hasNext()) {
               if (reader.isStartElement()) {
                  String localName = reader.getLocalName();
                  // Element names are compared by local name only, so an "item" in any namespace
                  // matches.
                  if (localName.equals(ITEM_TAG)) {
                     // Reader points at the "item" element; move past it and unmarshal its content
                     reader.next();
                     // No next call follows this branch, so the loop continues from wherever the
                     // unmarshaller left the reader.
                     property = (T) processProperty(reader, field);
                     properties.add(property);
                  } else {
                     reader.next();
                  }
               } else {
                  reader.next();
               }
            }
         } finally {
            reader.close();
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return properties;
   }

   /**
    * Returns the text of every "item" element in document order, for example two items "a" and "b"
    * give ["a", "b"]; an item with child elements makes getElementText throw, which surfaces as a
    * RuntimeException.
    */
   public static ArrayList<String> getStringFromStream(InputStream inputStream) {
      final String ITEM_TAG = "item";
      ArrayList<String> properties = new ArrayList<String>();

      try {
         XMLInputFactory input = new WstxInputFactory();
         XMLStreamReader reader = input.createXMLStreamReader(inputStream);
         try {
            while (reader.hasNext()) {
               if (reader.isStartElement()) {
                  String localName = reader.getLocalName();
                  if (localName.equals(ITEM_TAG)) {
                     // Collect the text content of each "item" element
                     String value = reader.getElementText();
                     properties.add(value);
                  }
               }
               reader.next();
            }
         } finally {
            reader.close();
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return properties;
   }

   /**
    * Builds a fresh query service response unmarshaller for each call, always pinned to
    * PBM_VERSION_LTS whatever version the stream came from.
    */
   private static Object processProperty(XMLStreamReader reader, VmodlField field) throws Exception {
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion version = versionMap.getVersion(versions.PBM_VERSION_LTS);
      Unmarshaller unmarshaller = VmodlContext.getContext().createQSResponseUnmarshaller(version, null);
      return unmarshaller.unmarshal(field, reader);
   }

   /**
    * Key object pairing a required tag name with an optional attribute name; the value is set
    * later and excluded from equals and hashCode, so it can change while the object sits in a hash
    * set or map.
    */
   public static class TagAttributeValue {
      private final QName _tag;
      private final QName _attribute;
      private String _value;

      public TagAttributeValue(QName tag, QName attribute) {
         // The tag is required because equals and hashCode dereference it; a null attribute is
         // allowed.
         if (tag == null) {
            throw new NullPointerException();
         }
         _tag = tag;
         _attribute = attribute;
      }

      public QName getTag() {
         return _tag;
      }

      public QName getAttribute() {
         return _attribute;
      }

      public String getValue() {
         return _value;
      }

      public void setValue(String value) {
         _value = value;
      }

      public boolean equals(Object o) {
         if (o == null) {
            return false;
         }
         if (o == this) {
            return true;
         }
         if (o instanceof TagAttributeValue) {
            TagAttributeValue other = (TagAttributeValue) o;
            // Objects.equals lets two keys without an attribute compare equal.
            return _tag.equals(other._tag) && Objects.equals(_attribute, other._attribute);
         }
         return false;
      }

      /**
       * Lazily cached hash code; volatile so a value computed by one thread is seen by others, and
       * a race only recomputes the same number.
       */
      private volatile int hashCode;

      @Override
      public int hashCode() {
         int result = hashCode;
         // Zero means not computed yet, so a key whose real hash is 0 is recomputed on every call,
         // which costs time but gives the same result.
         if (result == 0) {
            result = 17;
            result = 31 * result + _tag.hashCode();
            result = 31 * result + Objects.hashCode(_attribute);
            hashCode = result;
         }
         return result;
      }

      @Override
      public String toString() {
         return "[" + getClass().getSimpleName()
                 + ": tag=" + _tag
                 + ", " + " attribute=" + _attribute
                 + ", " + "  value=" + _value
                 + "]";
      }
   }

   /**
    * Joins namespace, subsystem id, optional unique id and the server GUID with colons, e.g.
    * ("profile", "p1") gives "urn:com.vmware.pbm:profile:p1:" plus the GUID, while a null unique
    * id drops that segment and its colon.
    */
   public static String buildQueryServiceId(final String pbmSubsystemIdentifier,
                                            final String uniqueIdInPbmSubsystem) {
      final StringBuilder sb = new StringBuilder(100);
      sb.append(URN_QS_ID_NAMESPACE_PBM).append(":");
      sb.append(pbmSubsystemIdentifier).append(":");
      if (uniqueIdInPbmSubsystem != null) {
         sb.append(uniqueIdInPbmSubsystem).append(":");
      }
      sb.append(PBMUtils.getServerGuid());
      return sb.toString();
   }
}
