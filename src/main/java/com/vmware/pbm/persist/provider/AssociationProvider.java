package com.vmware.pbm.persist.provider;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

/**
 * Key-value provider of entity association data, with lookups by profile and entity type and by
 * the disks of a VM.
 */
public interface AssociationProvider extends KvProvider {

   /**
    * Associations of entities of the given type, limited to the given profile when it has an id.
    */
   List<VersionedObject<EntityAssociationData>> getAssociationData(ProfileId profile,
         String entityType);

   /**
    * Associations of the disks of the given VM.
    */
   List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
         ServerObjectRef vmEntityRef);
}
