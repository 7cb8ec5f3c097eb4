package com.vmware.api.pbm.capability;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.data.DataValue;

/**
 * vAPI form of one property of a constraint: its id and its value as a data value.
 */
public class PropertyInstance implements StaticStructure {
   private String id;
   /**
    * A generic data value, so any vAPI type can be carried here; readers must check its kind.
    */
   private DataValue value;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public DataValue getValue() {
      return value;
   }

   public void setValue(DataValue value) {
      this.value = value;
   }
}
