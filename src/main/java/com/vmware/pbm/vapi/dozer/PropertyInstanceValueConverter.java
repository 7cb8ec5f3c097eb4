/*
 * Converts SDK property values into vAPI DataValue objects during Dozer mapping. Dozer calls
 * convert, which ignores the existing destination and both types and hands only the source value
 * to convertValue. That method chooses a branch by runtime type: it wraps scalars directly and
 * formats Calendar as a string. It builds structs for TimeSpan and Range and a list for
 * DiscreteSet, recursing into Range bounds and set members.
 */
package com.vmware.pbm.vapi.dozer;

import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.util.DateTimeConverter;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.Calendar;

import org.dozer.CustomConverter;

public class PropertyInstanceValueConverter implements CustomConverter {

   public Object convert(Object existingDestField, Object sourceField, Class<?> destType,
      Class<?> sourceType) {
      return convertValue(sourceField);
   }

   /**
    * Returns null for null input, for any type not matched below and for an empty DiscreteSet, so
    * callers must accept a null DataValue.
    */
   public DataValue convertValue(Object value) {
      if (value == null) {
         return null;
      }
      // Primitive SDK values have direct vAPI DataValue equivalents.
      if (value instanceof String) {
         return new StringValue((String) value);
      } else if (value instanceof Integer) {
         // Integer is widened to long, so Integer 7 and Long 7L give the same IntegerValue
         // content.
         return new IntegerValue(((Integer) value).longValue());
      } else if (value instanceof Long) {
         return new IntegerValue(((Long) value));
      } else if (value instanceof Double) {
         return new DoubleValue(((Double) value));
      } else if (value instanceof Boolean) {
         if (((Boolean) value).booleanValue()) {
            return BooleanValue.TRUE;
         } else {
            return BooleanValue.FALSE;
         }
         // Calendar values are exposed over vAPI as formatted string values.
      } else if (value instanceof Calendar) {
         return new StringValue(new DateTimeConverter().toStringValue((Calendar) value));
         // PBM capability values that are represented by SDK classes are mapped to
         // StructValue for vAPI.
      } else if (value instanceof TimeSpan) {
         TimeSpan timeSpan = (TimeSpan) value;
         StructValue timeSpanStruct = new StructValue("TIME_SPAN");
         // Value and unit are stored as given, without passing through convertValue, unlike the
         // Range bounds below.
         timeSpanStruct.setField("value", timeSpan
            .getValue());
         timeSpanStruct.setField("unit", timeSpan
            .getUnit());
         return timeSpanStruct;
      } else if (value instanceof Range) {
         Range range = (Range) value;
         StructValue rangeStruct = new StructValue("RANGE");
         // The min and max are converted like DiscreteSet members.
         rangeStruct.setField("min", convertValue(range
            .getMin()));
         rangeStruct.setField("max", convertValue(range
            .getMax()));
         return rangeStruct;
      } else if (value instanceof DiscreteSet) {
         DiscreteSet discreteSet = (DiscreteSet) value;
         Object[] propMembers = discreteSet.getValues();
         // A set with zero members falls through to the final null rather than producing an empty
         // ListValue.
         if (propMembers.length != 0) {
            ListValue propValues = new ListValue();
            for (Object member : propMembers) {
               // Each member is converted recursively, so a member of an unsupported type is
               // passed to add as null.
               propValues.add(convertValue(member));
            }
            return propValues;
         }
      }
      return null;
   }

}
