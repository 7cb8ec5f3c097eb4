package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

/**
 * The SPBM compliance provider, registered with PBM by PBMProviderFactory: it only gives its
 * reference.
 */
public class ComplianceProviderImpl implements ComplianceProvider {

   @Override
   public ManagedObjectReference _getRef() {
      // Fixed type and value, so every call names the same managed object.
      return VcInventoryUtil.getMo("ComplianceProvider", "SPBM ComplianceProvider");
   }
}
