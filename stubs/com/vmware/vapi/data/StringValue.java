/* Stand-in for the vAPI runtime's string value. */
package com.vmware.vapi.data;

import java.util.Objects;

public class StringValue extends DataValue {
   private final String _value;

   public StringValue(String value) {
      _value = value;
   }

   public String getValue() {
      return _value;
   }

   @Override
   public DataType getType() {
      return DataType.STRING;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof StringValue && Objects.equals(_value, ((StringValue) other)._value);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(_value);
   }

   @Override
   public String toString() {
      return String.valueOf(_value);
   }
}
