package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;

import java.util.List;

/**
 * The compliance provider registry with the lookup PBM itself uses.
 */
public interface ComplianceProviderRegistryService extends ComplianceProviderRegistry {

   /**
    * The registered providers of the entity type and profile type; a null filter matches all.
    */
   List<ComplianceProviderInfo> fetchComplianceProviderInfo(String associableEntityType,
         String associableProfileType);
}
