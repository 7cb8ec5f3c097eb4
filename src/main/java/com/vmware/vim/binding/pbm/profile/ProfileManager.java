package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object that creates, queries and associates storage profiles.
 */
public interface ProfileManager extends ManagedObject {

   /**
    * The profiles associated with each of the entities, one result per entity.
    */
   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> result);

   /**
    * The content of each of the profiles.
    */
   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result);

   /**
    * The ids of the profiles of the resource type in the category (every category when unset).
    */
   void queryProfile(ResourceType resourceType, String profileCategory,
         Future<ProfileId[]> result);

   /**
    * Applies the association changes: for a deleted first class disk, its profile data goes.
    */
   void reconfigEntityAssociations(FcdDeleteOp[] ops, Future<Void> result);

   /**
    * The capability metadata of the registered schemas of the resource type, by category; of one
    * vendor only when vendorUuid is set.
    */
   void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
         Future<CapabilityObjectMetadataPerCategory[]> result);

   /**
    * Makes the profile the default requirement profile of the datastores.
    */
   void assignDefaultRequirementProfile(ProfileId profile, PlacementHub[] datastores,
         Future<Void> result);
}
