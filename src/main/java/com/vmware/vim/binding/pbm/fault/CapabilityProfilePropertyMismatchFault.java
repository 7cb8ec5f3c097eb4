/*
 * Adds to PropertyMismatchFault the property value the hub's resource actually has. One fault then
 * carries the hub, the capability id, the required PropertyInstance and the resource's
 * PropertyInstance side by side. IncompatibleVendorSpecificRuleSet reuses this shape.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * A hub whose resource profile holds the required property with another value.
 */
public class CapabilityProfilePropertyMismatchFault extends PropertyMismatchFault {
   private static final long serialVersionUID = 1L;

   private PropertyInstance resourcePropertyInstance;

   public CapabilityProfilePropertyMismatchFault() {
   }

   public CapabilityProfilePropertyMismatchFault(PlacementHub hub,
         CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance,
         PropertyInstance resourcePropertyInstance) {
      // The parent chain (PropertyMismatchFault, then CompatibilityCheckFault) stores the hub, the
      // capability id and the required value. Only the resource's value is kept here.
      super(hub, capabilityInstanceId, requirementPropertyInstance);
      this.resourcePropertyInstance = resourcePropertyInstance;
   }

   public PropertyInstance getResourcePropertyInstance() {
      return resourcePropertyInstance;
   }

   public void setResourcePropertyInstance(PropertyInstance resourcePropertyInstance) {
      this.resourcePropertyInstance = resourcePropertyInstance;
   }
}
