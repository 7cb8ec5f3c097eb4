package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that finds the placement hubs (datastores) that meet storage profiles.
 */
public interface PlacementSolver extends ManagedObject {

   /**
    * For each requirement profile, the hubs among the given ones that are compatible with it.
    */
   void getProfileToCompatibleDatastores(PlacementHub[] hubsToSearch,
         Future<ProfileToDatastoreInfo[]> result);
}
