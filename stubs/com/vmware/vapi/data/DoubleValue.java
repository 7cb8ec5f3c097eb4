/* Stand-in for the vAPI runtime's double value. */
package com.vmware.vapi.data;

/**
 * Unlike the vAPI class, this stub has no getValue().
 */
public class DoubleValue extends DataValue {
   private final double _value;

   public DoubleValue(double value) {
      _value = value;
   }

   @Override
   public DataType getType() {
      return DataType.DOUBLE;
   }

   @Override
   public String toString() {
      return String.valueOf(_value);
   }
}
