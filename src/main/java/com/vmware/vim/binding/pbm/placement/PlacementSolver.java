package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that finds the placement hubs (datastores) that meet storage profiles.
 */
public interface PlacementSolver extends ManagedObject {

   /**
    * The compatibility of each of the hubs with the profile: a result without error is a
    * compatible hub.
    */
   void checkCompatibility(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> result);

   /**
    * For each requirement profile, the hubs among the given ones that are compatible with it.
    */
   void getProfileToCompatibleDatastores(PlacementHub[] hubsToSearch,
         Future<ProfileToDatastoreInfo[]> result);
}
