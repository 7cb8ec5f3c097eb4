package com.vmware.pbm.persistence;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.Collection;
import java.util.List;

/**
 * Read access to entity association data. The lookups differ in how they reach storage: by single
 * entity key, by profile and entity type, by key prefix for the disks of a VM, by a collection of
 * entity keys, or across all entries, with one variant paginated. The profile and type lookup
 * requires a non-null entity type; the profile may be null, which then drops the profile filter
 * and returns all associations of that type.
 */
public interface AssociationPersistenceManager {

   /**
    * Retrieve EntityAssociationData for given entity Reference
    *
    * @param entityRef
    * @return VersionedObject containing the EntityAssociationData
    */
   VersionedObject<EntityAssociationData> getAssociationData(
         ServerObjectRef entityRef);

   /**
    * Retrieve all entity association data by profileId and entity object type
    *
    * @param profile
    * @param entityType
    *           needs to be non null
    * @return List of entity association data
    */
   List<VersionedObject<EntityAssociationData>> getAssociationData(
         ProfileId profile, String entityType);

   /**
    * Fetch association data for disks given the VM Entity ref
    * 
    * @param vmEntityRef
    *           is the VM entity ref
    * @return a list of association data for the disks
    */
   List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
         ServerObjectRef vmEntityRef);

   /**
    * Get the association data for the entities passed in.
    *
    * @param entityRefs
    *           Collection of entity reference keys
    * @return Collection of entity association data
    */
   Collection<EntityAssociationData>
         getEntityAssociationData(Collection<ServerObjectRef> entityRefs);

   /**
    * Get all the entity association data.
    * 
    * @return List of details of all the entity association data.
    * */
   List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData();

   /**
    * Fetches all {@code EntityAssociationData} using pagination
    *
    * @return versioned objects of {@code EntityAssociationData}
    */
   List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination();
}
