/* Stand-in for the vAPI runtime's integer value (a long). */
package com.vmware.vapi.data;

/**
 * Unlike the vAPI class, this stub has no getValue() to read back the long.
 */
public class IntegerValue extends DataValue {
   private final long _value;

   public IntegerValue(long value) {
      _value = value;
   }

   @Override
   public DataType getType() {
      return DataType.INTEGER;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof IntegerValue && _value == ((IntegerValue) other)._value;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(_value);
   }

   @Override
   public String toString() {
      return String.valueOf(_value);
   }
}
