package com.vmware.api.pbm.capability;

import java.util.List;

import com.vmware.vapi.bindings.StaticStructure;

/**
 * vAPI form of one constraint of a capability: the property instances that must all hold.
 */
public class ConstraintInstance implements StaticStructure {
   /**
    * The setter stores the caller's list itself; a null list stays null rather than becoming
    * empty.
    */
   private List<PropertyInstance> propertyInstance;

   public List<PropertyInstance> getPropertyInstance() {
      return propertyInstance;
   }

   public void setPropertyInstance(List<PropertyInstance> propertyInstance) {
      this.propertyInstance = propertyInstance;
   }
}
