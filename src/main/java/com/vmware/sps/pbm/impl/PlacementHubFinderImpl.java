package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

/**
 * The SPBM placement hub finder: the provider of the datastore hubs of the "Storage" category,
 * registered with PBM by PBMProviderFactory.
 */
public class PlacementHubFinderImpl implements PlacementHubFinder {

   @Override
   public ManagedObjectReference _getRef() {
      // Fixed type and value, so every call names the same managed object.
      return VcInventoryUtil.getMo("PlacementHubFinder", "SPBM PlacementHubFinder");
   }
}
