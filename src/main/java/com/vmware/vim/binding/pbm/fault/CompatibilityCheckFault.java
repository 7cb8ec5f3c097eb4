package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * A placement hub that does not satisfy the requirements of a profile.
 */
public class CompatibilityCheckFault extends PBMFault {
   private static final long serialVersionUID = 1L;

   private PlacementHub hub;

   public CompatibilityCheckFault() {
   }

   /**
    * The hub is not checked and may be null.
    */
   public CompatibilityCheckFault(PlacementHub hub) {
      this.hub = hub;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }
}
