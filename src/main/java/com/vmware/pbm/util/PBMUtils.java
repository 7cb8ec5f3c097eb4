package com.vmware.pbm.util;

import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helpers of PBM.
 */
public final class PBMUtils {

   private PBMUtils() {
   }

   /**
    * The managed object reference of each placement hub: its hub type and hub id.
    */
   public static Set<ManagedObjectReference> convertHubToMoref(Set<PlacementHub> hubs) {
      Set<ManagedObjectReference> morefs = new LinkedHashSet<>();
      for (PlacementHub hub : hubs) {
         morefs.add(new ManagedObjectReference(hub.getHubType(), hub.getHubId()));
      }
      return morefs;
   }
}
