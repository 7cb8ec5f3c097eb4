/* Stand-in for the vAPI runtime's list value: an ordered list of data values. */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.List;

public class ListValue extends DataValue {
   private final List<DataValue> _list = new ArrayList<>();

   public void add(DataValue value) {
      _list.add(value);
   }

   @Override
   public DataType getType() {
      return DataType.LIST;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ListValue && _list.equals(((ListValue) other)._list);
   }

   @Override
   public int hashCode() {
      return _list.hashCode();
   }

   @Override
   public String toString() {
      return _list.toString();
   }
}
