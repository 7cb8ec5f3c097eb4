/* Stand-in for the vAPI runtime's optional value: an unset optional field holds an empty one. */
package com.vmware.vapi.data;

public class OptionalValue extends DataValue {
   private final DataValue _value;

   public OptionalValue() {
      this(null);
   }

   public OptionalValue(DataValue value) {
      _value = value;
   }

   public boolean isSet() {
      return _value != null;
   }

   public DataValue getValue() {
      return _value;
   }

   @Override
   public DataType getType() {
      return DataType.OPTIONAL;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof OptionalValue
            && java.util.Objects.equals(_value, ((OptionalValue) other)._value);
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hashCode(_value);
   }

   @Override
   public String toString() {
      return _value == null ? "<unset>" : _value.toString();
   }
}
