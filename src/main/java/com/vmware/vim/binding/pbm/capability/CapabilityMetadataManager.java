package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that keeps the capability metadata (schemas) providers register.
 */
public interface CapabilityMetadataManager extends ManagedObject {

   /**
    * Stores the metadata of one provider schema, replacing what was stored for the same provider
    * and schema id.
    */
   void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo capabilityMetadata, Future<Void> result);

   /**
    * Removes the metadata of one provider schema, or of all its schemas when the schema id is
    * empty.
    */
   void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo, Future<Void> result);

   /**
    * The ids of the query service providers that publish the capability metadata.
    */
   void queryAtomFeedQsProviderIds(Future<String[]> result);
}
