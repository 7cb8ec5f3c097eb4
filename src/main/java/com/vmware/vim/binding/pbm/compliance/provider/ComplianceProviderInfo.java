/*
 * Extends the shared ProviderInfo fields (unique id, location, name and provider reference) with
 * the AssociationMetadata the provider covers. This is the object that
 * ComplianceProviderRegistry.registerComplianceProvider receives.
 */
package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A registered compliance provider and the associations it computes compliance of.
 */
public class ComplianceProviderInfo extends ProviderInfo {
   private static final long serialVersionUID = 1L;

   private AssociationMetadata metadata;

   public ComplianceProviderInfo() {
   }

   public ComplianceProviderInfo(String uniqueId, String location, String name,
         AssociationMetadata associationMetadata, ManagedObjectReference provider) {
      // The four shared fields go to the ProviderInfo constructor, and the associationMetadata
      // argument is stored under the name metadata.
      super(uniqueId, location, name, provider);
      this.metadata = associationMetadata;
   }

   public AssociationMetadata getMetadata() {
      return metadata;
   }
}
