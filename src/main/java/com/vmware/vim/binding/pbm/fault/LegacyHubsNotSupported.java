package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * Raised when placement hubs are legacy datastores (neither vSAN, VVol nor PMem) where the
 * operation needs object storage.
 */
public class LegacyHubsNotSupported extends PBMFault {
   private static final long serialVersionUID = 1L;

   private PlacementHub[] hubs;

   public LegacyHubsNotSupported() {
   }

   /**
    * There is only a setter. The array is stored as given, not copied.
    */
   public void setHubs(PlacementHub[] hubs) {
      this.hubs = hubs;
   }
}
