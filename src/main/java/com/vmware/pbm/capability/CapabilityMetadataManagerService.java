/*
 * Extends the PBM capability metadata manager with lookups that return lists directly: metadata
 * per category, schemas, resource types, vendor information and stored metadata per provider.
 */
package com.vmware.pbm.capability;

import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ResourceType;

import java.util.List;

/**
 * An extension interface for {@link CapabilityMetadataManager}.
 */
public interface CapabilityMetadataManagerService
   extends CapabilityMetadataManager {

   /**
    * Per-category metadata for one resource type and vendor key, further narrowed by the
    * internal-session flag and the capability constraints.
    */
   List<CapabilityObjectMetadataPerCategory> fetchCapabilityMetadataPerCategory(
      final ResourceType resourceType, final String vendorInfoKey, final boolean isInternalSession,
      final CapabilityConstraints constraint);

   /**
    * Schemas for one vendor key, optionally limited to the given lines of service.
    */
   List<CapabilityObjectSchema> fetchCapabilitySchema(
      final String vendorInfoKey, final String[] lineOfService) ;

   List<ResourceType> fetchResourceTypes();

   /**
    * Vendor and resource-type pairs known for the given resource type.
    */
   List<CapabilityObjectSchema.VendorResourceTypeInfo> fetchVendorInfo(
      ResourceType resourceType);

   /**
    * Stored metadata records for one provider.
    */
   List<VpCapabilityObjectMetadataInfo> fetchCapabilityMetadata(
      final CapabilityProviderInfo providerInfo);
}
