/* Stand-in for the vAPI runtime's boolean value. */
package com.vmware.vapi.data;

/**
 * Unlike the vAPI class, this stub has no getValue().
 */
public final class BooleanValue extends DataValue {
   public static final BooleanValue TRUE = new BooleanValue(true);
   public static final BooleanValue FALSE = new BooleanValue(false);

   private final boolean _value;

   private BooleanValue(boolean value) {
      _value = value;
   }

   @Override
   public DataType getType() {
      return DataType.BOOLEAN;
   }

   @Override
   public String toString() {
      return String.valueOf(_value);
   }
}
