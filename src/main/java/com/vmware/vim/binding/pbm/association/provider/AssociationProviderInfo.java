/*
 * Adds no state of its own. It marks a ProviderInfo as an association provider's, and its
 * constructor forwards unique id, location, name and provider reference unchanged.
 */
package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A registered association provider.
 */
public class AssociationProviderInfo extends ProviderInfo {
   private static final long serialVersionUID = 1L;

   public AssociationProviderInfo() {
   }

   public AssociationProviderInfo(String uniqueId, String location, String name,
         ManagedObjectReference provider) {
      super(uniqueId, location, name, provider);
   }
}
