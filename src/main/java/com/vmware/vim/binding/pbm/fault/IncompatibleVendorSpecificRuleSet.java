package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * A warning on an object based hub that matches one rule set of a profile but not a vendor
 * specific rule of another.
 */
public class IncompatibleVendorSpecificRuleSet extends CapabilityProfilePropertyMismatchFault {
   private static final long serialVersionUID = 1L;

   /**
    * This is the only constructor, so unlike its parent there is no no-argument form. Argument
    * order follows the parent: requirement, then resource.
    */
   public IncompatibleVendorSpecificRuleSet(PlacementHub hub,
         CapabilityMetadata.UniqueId capabilityInstanceId,
         PropertyInstance requirementPropertyInstance,
         PropertyInstance resourcePropertyInstance) {
      super(hub, capabilityInstanceId, requirementPropertyInstance, resourcePropertyInstance);
   }
}
