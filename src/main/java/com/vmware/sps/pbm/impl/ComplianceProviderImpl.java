package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

/**
 * The SPBM compliance provider: computes the compliance of server objects with capability based
 * profiles, registered with PBM by PBMProviderFactory.
 */
public class ComplianceProviderImpl implements ComplianceProvider {

   @Override
   public ManagedObjectReference _getRef() {
      return VcInventoryUtil.getMo("ComplianceProvider", "SPBM ComplianceProvider");
   }
}
