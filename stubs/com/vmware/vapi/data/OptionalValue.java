/* Stand-in for the vAPI runtime's optional value: an unset optional field holds an empty one. */
package com.vmware.vapi.data;

/**
 * Always empty in this stub, unlike the vAPI OptionalValue, which can also wrap a set value.
 */
public class OptionalValue extends DataValue {

   @Override
   public DataType getType() {
      return DataType.OPTIONAL;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof OptionalValue;
   }

   @Override
   public int hashCode() {
      return 0;
   }

   @Override
   public String toString() {
      return "<unset>";
   }
}
