/*
 * Sits in a fault chain rooted at PBMFault: CompatibilityCheckFault records the hub, this class
 * adds which capability and which required property failed, and
 * CapabilityProfilePropertyMismatchFault adds the resource's own value. All fields are mutable
 * through setters, so a fault can be built empty and filled in later.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * A hub that does not satisfy a required property of a capability.
 */
public class PropertyMismatchFault extends CompatibilityCheckFault {
   private static final long serialVersionUID = 1L;

   /**
    * Names the capability by namespace and id through CapabilityMetadata.UniqueId, the same key
    * type that CapabilityInstance uses.
    */
   private CapabilityMetadata.UniqueId capabilityInstanceId;
   private PropertyInstance requirementPropertyInstance;

   public PropertyMismatchFault() {
   }

   public PropertyMismatchFault(PlacementHub hub, CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance) {
      // The hub goes to CompatibilityCheckFault, so getHub behaves the same for every fault in
      // this chain.
      super(hub);
      this.capabilityInstanceId = capabilityInstanceId;
      this.requirementPropertyInstance = requirementPropertyInstance;
   }

   public CapabilityMetadata.UniqueId getCapabilityInstanceId() {
      return capabilityInstanceId;
   }

   public void setCapabilityInstanceId(CapabilityMetadata.UniqueId capabilityInstanceId) {
      this.capabilityInstanceId = capabilityInstanceId;
   }

   public PropertyInstance getRequirementPropertyInstance() {
      return requirementPropertyInstance;
   }

   public void setRequirementPropertyInstance(PropertyInstance requirementPropertyInstance) {
      this.requirementPropertyInstance = requirementPropertyInstance;
   }
}
