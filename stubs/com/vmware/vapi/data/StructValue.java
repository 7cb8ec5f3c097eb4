/* Stand-in for the vAPI runtime's structure value: a named structure of fields to data values. */
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructValue extends DataValue {
   private final String _name;
   private final Map<String, DataValue> _fields = new LinkedHashMap<>();

   public StructValue(String name) {
      _name = name;
   }

   public void setField(String field, DataValue value) {
      _fields.put(field, value);
   }

   public void setField(String field, long value) {
      setField(field, new IntegerValue(value));
   }

   public void setField(String field, String value) {
      setField(field, new StringValue(value));
   }

   /** The value of the field, or null when the structure has no such field. */
   public DataValue getField(String field) {
      return _fields.get(field);
   }

   @Override
   public DataType getType() {
      return DataType.STRUCTURE;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof StructValue && _name.equals(((StructValue) other)._name)
            && _fields.equals(((StructValue) other)._fields);
   }

   @Override
   public int hashCode() {
      return _fields.hashCode();
   }

   @Override
   public String toString() {
      return _name + _fields;
   }
}
