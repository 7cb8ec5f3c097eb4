package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * Raised when placement hubs name objects the server does not have.
 */
public class NonExistentHubs extends PBMFault {
   private static final long serialVersionUID = 1L;

   private PlacementHub[] hubs;

   public NonExistentHubs() {
   }

   /**
    * There is only a setter, and the array is not copied.
    */
   public void setHubs(PlacementHub[] hubs) {
      this.hubs = hubs;
   }
}
