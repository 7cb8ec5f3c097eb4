/*
 * Stand-in for the vAPI bindings' StaticStructure: a generated structure type that gives its
 * content as a StructValue. The stand-in reads the bean properties of the class: a getter getFooBar
 * becomes the field "foo_bar" (fields in name order); strings, numbers, booleans, calendars (as date-time strings), data
 * values, lists and nested structures are converted, an unset property is an empty OptionalValue.
 */
package com.vmware.vapi.bindings;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.util.DateTimeConverter;

public interface StaticStructure {

   default StructValue _getDataValue() {
      StructValue struct = new StructValue(getClass().getName());
      Method[] getters = getClass().getMethods();
      Arrays.sort(getters, Comparator.comparing(Method::getName));
      for (Method getter : getters) {
         String name = getter.getName();
         if (name.startsWith("get") && !name.equals("getClass") && getter.getParameterCount() == 0
               && !name.startsWith("_")) {
            try {
               // Each capital starts a new word: getObjectId gives "object_id", but getSessionID
               // gives "session_i_d".
               struct.setField(name.substring(3, 4).toLowerCase()
                     + name.substring(4).replaceAll("([A-Z])", "_$1").toLowerCase(),
                     toDataValue(getter.invoke(this)));
            } catch (ReflectiveOperationException e) {
               throw new IllegalStateException(e);
            }
         }
      }
      return struct;
   }

   private static DataValue toDataValue(Object value) {
      if (value == null) {
         return new OptionalValue();
      } else if (value instanceof DataValue) {
         return (DataValue) value;
      } else if (value instanceof String) {
         return new StringValue((String) value);
      } else if (value instanceof Integer || value instanceof Long) {
         return new IntegerValue(((Number) value).longValue());
      } else if (value instanceof Double) {
         return new DoubleValue((Double) value);
      } else if (value instanceof Boolean) {
         return (Boolean) value ? BooleanValue.TRUE : BooleanValue.FALSE;
      } else if (value instanceof Calendar) {
         return new StringValue(new DateTimeConverter().toStringValue((Calendar) value));
      } else if (value instanceof Enum) {
         return new StringValue(((Enum<?>) value).name());
      } else if (value instanceof StaticStructure) {
         return ((StaticStructure) value)._getDataValue();
      } else if (value instanceof List) {
         ListValue list = new ListValue();
         for (Object item : (List<?>) value) {
            list.add(toDataValue(item));
         }
         return list;
      }
      throw new IllegalArgumentException("No data value for " + value.getClass().getName());
   }
}
