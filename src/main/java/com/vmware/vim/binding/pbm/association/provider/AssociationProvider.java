package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

/**
 * Managed object of an association provider: the entities associated with a profile and the
 * profiles associated with entities.
 */
public interface AssociationProvider extends Provider {

   void queryAssociatedEntity(ProfileId profileId, String entityType,
         Future<ServerObjectRef[]> result);

   /**
    * Single-entity form of the lookup.
    */
   void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> result);

   /**
    * Batch form of queryAssociatedProfile: many entities in one call.
    */
   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> result);
}
