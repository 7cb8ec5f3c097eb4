package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object where the compliance providers are registered.
 */
public interface ComplianceProviderRegistry extends ManagedObject {

   /**
    * Registers the provider; one registered under the same unique id is replaced.
    */
   void registerComplianceProvider(ComplianceProviderInfo providerInfo, Future<Void> result);

   /**
    * Unregisters the provider of the unique id; an unknown id is a NotFound fault.
    */
   void unregisterComplianceProvider(String providerUid, Future<Void> result);
}
