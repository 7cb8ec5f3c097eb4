/*
 * Stand-in for the VMOMI SOAP unmarshaller: builds VMODL data objects from XML by reflection.
 *
 * XML form it reads:
 * - An object is an element whose child elements are named after the Java fields of its class (the
 *   fields declared by the class and its superclasses). Element namespaces are ignored.
 * - Its class is the type of the field being read, or the class that an xsi:type attribute names
 *   (xsi = http://www.w3.org/2001/XMLSchema-instance), which is needed when the Java type is a
 *   supertype or Object. Classes go by WSDL name (see VmodlTypeMap). Plain values in an Object field
 *   name an XML Schema type (xmlns:xsd="http://www.w3.org/2001/XMLSchema"): xsd:string, xsd:int,
 *   xsd:long, xsd:short, xsd:byte, xsd:boolean, xsd:double, xsd:float, xsd:dateTime.
 * - Read without a field (unmarshal(null, reader)), the top element's own name is the WSDL name of
 *   its class, unless it has an xsi:type; read with a field, the top element's name is free.
 * - An array or List field is one element per item, repeated; a field without element stays unset.
 * - Leaf text: numbers as Java parses them, booleans true/false/1/0, enums by constant name,
 *   Calendar as xsd:dateTime (2024-05-01T10:00:00Z), strings as written.
 * - An element that names no field, or text inside an object, is an UnmarshallException.
 * Example, a CapabilityBasedProfile (a value in an Object field would read
 * <value xsi:type="xsd:int">3</value>):
 *   <CapabilityBasedProfile xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
 *         xmlns:xsd="http://www.w3.org/2001/XMLSchema">
 *      <profileId><uniqueId>aa6d5a82-1c88-45da-85d3-3d74b91a5bad</uniqueId></profileId>
 *      <name>Gold</name>
 *      <lastUpdatedTime>2024-05-01T10:00:00Z</lastUpdatedTime>
 *      <resourceType><resourceType>STORAGE</resourceType></resourceType>
 *   </CapabilityBasedProfile>
 */
package com.vmware.vim.vmomi.core.soap;

import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Unmarshaller {
   private static final Map<String, Class<?>> XSD_TYPES = Map.of(
         "string", String.class, "int", Integer.class, "long", Long.class, "short", Short.class,
         "byte", Byte.class, "boolean", Boolean.class, "double", Double.class,
         "float", Float.class, "dateTime", Calendar.class);

   private final VmodlTypeMap _typeMap;
   private final VmodlVersion _version;

   public Unmarshaller(VmodlTypeMap typeMap, VmodlVersion version) {
      _typeMap = typeMap;
      _version = version;
   }

   /**
    * Reads the reader's current or next element as an object of the field's type (of the type the
    * element names when field is null) and leaves the reader just after its end element.
    */
   public Object unmarshal(VmodlField field, XMLStreamReader reader) throws UnmarshallException {
      try {
         while (!reader.isStartElement()) {
            if (!reader.hasNext()) {
               throw error(reader, "no element to unmarshal");
            }
            reader.next();
         }
         Class<?> type;
         if (field != null) {
            type = field.getType().getTypeClass();
         } else if (xsiType(reader) == null) {
            type = bindingClass(reader, reader.getLocalName());
         } else {
            type = Object.class;
         }
         Object value = read(reader, type);
         if (reader.hasNext()) {
            reader.next();
         }
         return value;
      } catch (XMLStreamException e) {
         throw new UnmarshallException(e.getMessage(), e);
      }
   }

   /** Reads the element at the reader as a value of the declared type; ends on its end element. */
   private Object read(XMLStreamReader reader, Class<?> declared)
         throws XMLStreamException, UnmarshallException {
      Class<?> type = declared;
      String xsiType = xsiType(reader);
      if (xsiType != null) {
         type = xsiClass(reader, xsiType);
         if (!box(declared).isAssignableFrom(type)) {
            throw error(reader, xsiType + " is not a " + declared.getName());
         }
      } else if (declared == Object.class) {
         throw error(reader, "<" + reader.getLocalName() + "> needs an xsi:type");
      }
      if (type.isEnum() || XSD_TYPES.containsValue(box(type))) {
         String text = reader.getElementText();
         try {
            return leaf(type, text);
         } catch (IllegalArgumentException e) {
            throw error(reader, "bad " + type.getSimpleName() + " '" + text + "' in <"
                  + reader.getLocalName() + ">: " + e.getMessage());
         }
      }
      return readObject(reader, type);
   }

   private Object readObject(XMLStreamReader reader, Class<?> type)
         throws XMLStreamException, UnmarshallException {
      VmodlType vmodlType;
      try {
         vmodlType = _typeMap.getVmodlType(type);
      } catch (IllegalArgumentException e) {
         throw error(reader, e.getMessage());
      }
      if (!vmodlType.IsVisible(_version)) {
         throw error(reader, vmodlType.getWsdlName() + " is not visible in version " + _version);
      }
      Object object;
      try {
         Constructor<?> constructor = type.getDeclaredConstructor();
         constructor.setAccessible(true);
         object = constructor.newInstance();
      } catch (ReflectiveOperationException e) {
         throw error(reader, "cannot create " + type.getName() + ": " + e);
      }
      // Items of array and List fields, collected until the object's end element.
      Map<Field, List<Object>> items = new LinkedHashMap<>();
      while (reader.next() != XMLStreamConstants.END_ELEMENT) {
         if (reader.isStartElement()) {
            Field field = field(type, reader.getLocalName());
            if (field == null) {
               throw error(reader, "<" + reader.getLocalName() + "> is no field of " + type.getName());
            }
            Class<?> fieldType = field.getType();
            if (fieldType.isArray()) {
               items.computeIfAbsent(field, f -> new ArrayList<>())
                     .add(read(reader, fieldType.getComponentType()));
            } else if (List.class.isAssignableFrom(fieldType)) {
               items.computeIfAbsent(field, f -> new ArrayList<>()).add(read(reader, itemType(field)));
            } else {
               set(reader, object, field, read(reader, fieldType));
            }
         } else if (reader.isCharacters() && !reader.isWhiteSpace()) {
            throw error(reader, "text inside " + type.getName());
         }
      }
      for (Map.Entry<Field, List<Object>> entry : items.entrySet()) {
         Field field = entry.getKey();
         List<Object> list = entry.getValue();
         Object value = list;
         if (field.getType().isArray()) {
            value = Array.newInstance(field.getType().getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
               Array.set(value, i, list.get(i));
            }
         }
         set(reader, object, field, value);
      }
      return object;
   }

   private static String xsiType(XMLStreamReader reader) {
      return reader.getAttributeValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
   }

   /** "xsd:int" (or "xs:", or any prefix bound to the XML Schema namespace) or a WSDL type name. */
   private Class<?> xsiClass(XMLStreamReader reader, String xsiType) throws UnmarshallException {
      int colon = xsiType.indexOf(':');
      String prefix = colon < 0 ? "" : xsiType.substring(0, colon);
      String name = xsiType.substring(colon + 1);
      if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(reader.getNamespaceURI(prefix))
            || prefix.equals("xsd") || prefix.equals("xs")) {
         Class<?> type = XSD_TYPES.get(name);
         if (type == null) {
            throw error(reader, "unsupported XML Schema type " + xsiType);
         }
         return type;
      }
      return bindingClass(reader, name);
   }

   private Class<?> bindingClass(XMLStreamReader reader, String wsdlName) throws UnmarshallException {
      try {
         return _typeMap.getVmodlType(wsdlName).getTypeClass();
      } catch (IllegalArgumentException e) {
         throw error(reader, e.getMessage());
      }
   }

   /** The first non-static field of this name, from the class up through its non-JDK superclasses. */
   private static Field field(Class<?> type, String name) {
      for (Class<?> c = type; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
         for (Field field : c.getDeclaredFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
               return field;
            }
         }
      }
      return null;
   }

   /** The element type of a List field: its type argument, or Object when it has none. */
   private static Class<?> itemType(Field field) {
      Type type = field.getGenericType();
      if (type instanceof ParameterizedType) {
         Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
         if (argument instanceof Class) {
            return (Class<?>) argument;
         }
      }
      return Object.class;
   }

   private static void set(XMLStreamReader reader, Object object, Field field, Object value)
         throws UnmarshallException {
      try {
         field.setAccessible(true);
         field.set(object, value);
      } catch (IllegalAccessException | RuntimeException e) {
         throw error(reader, "cannot set " + field + ": " + e);
      }
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Object leaf(Class<?> type, String text) {
      Class<?> c = box(type);
      String t = text.trim();
      if (c == String.class) {
         return text;
      } else if (c == Integer.class) {
         return Integer.valueOf(t);
      } else if (c == Long.class) {
         return Long.valueOf(t);
      } else if (c == Short.class) {
         return Short.valueOf(t);
      } else if (c == Byte.class) {
         return Byte.valueOf(t);
      } else if (c == Double.class) {
         return Double.valueOf(t);
      } else if (c == Float.class) {
         return Float.valueOf(t);
      } else if (c == Boolean.class) {
         if (t.equals("true") || t.equals("1")) {
            return Boolean.TRUE;
         } else if (t.equals("false") || t.equals("0")) {
            return Boolean.FALSE;
         }
         throw new IllegalArgumentException("not a boolean");
      } else if (c == Calendar.class) {
         try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(t).toGregorianCalendar();
         } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
         }
      }
      return Enum.valueOf((Class<Enum>) c, t);
   }

   private static Class<?> box(Class<?> type) {
      return type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
   }

   private static UnmarshallException error(XMLStreamReader reader, String message) {
      Location location = reader.getLocation();
      return new UnmarshallException(
            location == null ? message : message + " (line " + location.getLineNumber() + ")", null);
   }
}
