package com.vmware.pbm.persistence;

import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Semantics of this interface's operations are same as found in
 * javax.persistence.EntityManager interface with the following exceptions.
 * For ex, merge method of the EntityManager interface merges updates done to an
 * entity to the DB without actually calling em.update. Whereas in our model,
 * the update method explicitly needs to be used for the same.
 */
public interface PersistenceManager extends AssociationPersistenceManager {

   /**
    * Insert a capability based profile into a KV.
    *
    * @param profile
    *           capability based profile to insert
    * @return Versioned object containing profile data
    */
   VersionedObject<CapabilityBasedProfile> insert(
         CapabilityBasedProfile profile);

   /**
    * Batched insert of capability based profiles and their associated
    * components into a KV.
    *
    * @param newProfiles
    *           capability based profile list to insert
    * @param policyComponentsInfo
    *           policy's subprofiles and rulesets list
    * @return Versioned object list containing profile, subprofile and ruleset
    *         data
    */
   List<VersionedObject<? extends Serializable>> batchInsert(
         List<CapabilityBasedProfile> newProfiles,
         PolicyComponentsCreationData policyComponentsInfo);

   /**
    * Insert datastore profile compliance data into KV file.
    *
    * @param complianceData
    *           DatastoreComputeComplianceData to insert into Database
    * @return Versioned object containing DatastoreComputeComplianceData
    */
   VersionedObject<DatastoreComputeComplianceData>
         insert(DatastoreComputeComplianceData complianceData);

   /**
    * Insert upgrade data into KV.
    *
    * @param upgradeData
    *           upgrade data
    * @return UpgradeData versioned object.
    */
   VersionedObject<UpgradeData> insert(UpgradeData upgradeData);

   /**
    * Insert Rollup compliance result into KV.
    *
    * @param complianceResult
    *           RollupComplianceResult to insert into Database
    * @return Versioned object containing RollupComplianceResult
    *         and its key
    */
   VersionedObject<RollupComplianceResult>
         insert(RollupComplianceResult complianceResult);

   /**
    * Insert EntityAssociation data into KV.
    *
    * @param entityAssociationData
    *           the {@code EntityAssociationData}
    * @return Versioned object containing {@code EntityAssociationData}
    */
   VersionedObject<EntityAssociationData>
         insert(EntityAssociationData entityAssociationData);

   /**
    * Batch insert default profiles for hub into KV.
    *
    * @param defaultProfileForHub
    *           the {@code DefaultProfileForHub} list
    * @return Versioned objects containing {@code DefaultProfileForHub}
    */
   List<VersionedObject<DefaultProfileForHub>>
         insert(List<DefaultProfileForHub> defaultProfileForHub);

   /**
    * Insert PBM Service data into a KV.
    *
    * @param vpCapsObjectMetadataInfo
    *           metadata info to insert
    * @return Versioned object containing metadata data
    */
   VersionedObject<VpCapabilityObjectMetadataInfo>
         insert(VpCapabilityObjectMetadataInfo vpCapsObjectMetadataInfo);

   /**
    * Update a KV with new data.
    *
    * @param versionedObject
    *           Data to update with
    * @return Versioned object containing updated data
    */
   VersionedObject<? extends Serializable> update(
         VersionedObject<? extends Serializable> versionedObject);

   /**
    * Delete data from a KV. Throw an exception if the data can't be added or
    * already removed from the KV.
    *
    * @param versionedObject
    *           Data to be deleted from KV
    */
   void delete(VersionedObject<? extends Serializable> versionedObject);

   /**
    * Modify multiple objects.
    *
    * @param versionedObjects
    *           Objects to be updated
    * @return Versioned objects containing updated data
    */
   List<VersionedObject<? extends Serializable>> update(
         List<VersionedObject<? extends Serializable>> versionedObjects);

   /**
    * Delete multiple objects. Throw an exception if any of the data can't be
    * added or already removed from KV.
    *
    * @param versionedObjects
    *           Data to be deleted from KV
    */
   void delete(List<VersionedObject<? extends Serializable>> versionedObjects);

   /**
    * Retrieve versioned object containing a Capability Based profile for
    * specified unique ID.
    *
    * @param profileId
    *           Unique ID for the profile to retrieve
    * @return Versioned object containing profile data
    */
   VersionedObject<CapabilityBasedProfile>
         getCapabilityBasedProfile(ProfileId profileId);

   /**
    * Retrieve a list of Capability Based profiles for specified unique IDs.
    *
    * @param profileIdsList
    *           Unique IDs for profiles to retrieve
    * @return List of versioned objects containing profile data
    */
   List<VersionedObject<CapabilityBasedProfile>>
         getCapabilityBasedProfiles(List<ProfileId> profileIdsList);

   /**
    * Retrieves all CapabilityBasedProfile objects from persistence storage
    * using pagination. Pagination performed by fixed size of objects in single
    * iteration.
    *
    * @return List profile versioned objects containing profile data.
    */
   List<VersionedObject<CapabilityBasedProfile>>
         getAllCapabilityBasedProfiles();

   /**
    * Retrieves all profile ids of CapabilityBasedProfile objects from
    * persistence storage using pagination. Pagination performed by fixed size
    * of objects in single iteration.
    *
    * @return List of CapabilityBasedProfile ids in type of String.
    */
   List<String> getAllCapabilityBasedProfileIds();

   /**
    * Retrieves all profiles by the resource type and profile category.
    *
    * @param resourceType
    *           the resource type.
    * @param profileCategory
    *           the profile category
    * @return list of profile with given criteria.
    */
   List<VersionedObject<CapabilityBasedProfile>>
         getProfileByResourceTypeProfileCategory(ResourceType resourceType,
               String profileCategory);

   /**
    * Retrieves a profile by the name
    *
    * @param profileName
    *           the name of the profile
    * @return the profile that is matching the filter
    */
   VersionedObject<CapabilityBasedProfile>
         getProfileByProfileName(String profileName);

   /**
    * Retrieve all versioned objects for datastore profile compliance.
    *
    * @return the list of DatastoreComputeComplianceData currently present in
    *         the Database
    */
   List<VersionedObject<DatastoreComputeComplianceData>>
         getAllDatastoreComputeCompliance();

   /**
    * Retrieve DatastoreCompute compliance result for one entity given the uid.
    *
    * @param uid
    *           the custom KV key
    * @return the DatastoreComputeComplianceData for the given key else null
    */
   VersionedObject<DatastoreComputeComplianceData>
         getDatastoreComputeCompliance(String uid);

   /**
    * Get the upgrade data versioned object from kv.
    *
    * @return the UpgradeData if present else null.
    */
   VersionedObject<UpgradeData> getKVUpgradeData();

   /**
    * Get the policy components creation data from storage
    * {@link PolicyComponentsCreationData}
    *
    * @return policy components versioned object
    */
   public VersionedObject<PolicyComponentsCreationData>
         getPolicyComponentsCreationData();

   /**
    * Retrieve all compliance results for the given profile id.
    *
    * @param id
    *           the profile id
    * @return the list of compliance results
    */
   List<ComplianceResult> getComplianceResultsByProfileId(String id);

   /**
    * Retrieve Server compliance result for one entity given the key.
    *
    * @param entityRef
    *           is the entity reference
    * @return the rollup compliance result for entity reference else null
    */
   VersionedObject<RollupComplianceResult>
         getRollupComplianceResult(ServerObjectRef entityRef);

   /**
    * Delete multiple compliance results and their corresponding secondary index
    * entries.
    *
    * @param complianceKeys
    *           Keys of rollup compliance results to be deleted
    */
   void deleteRollupComplianceResults(Collection<String> complianceKeys);

   /**
    * Insert EntityAssociation data into KV. In case update needs to be done
    * use {@link #updateEntityAssociationData}
    *
    * @param associationData
    *           the {@code Collection} of {@code EntityAssociationData}
    * @return Collection containing {@code EntityAssociationData}
    */
   Collection<EntityAssociationData>
         insertEntityAssociationData(
               Collection<EntityAssociationData> associationData);

   /**
    * Update entity association data into storage.
    *
    * @param associationData
    *           the entity association data
    */
   Collection<EntityAssociationData>
         updateEntityAssociationData(
               Collection<EntityAssociationData> associationData);

   /**
    * Update batch EntityAssociation data into KV.
    *
    * @param associationData
    *           the {@code Collection} of {@code EntityAssociationData}
    * @return Collection containing {@code EntityAssociationData} which are
    *         updated
    */
   Collection<EntityAssociationData> batchUpdateEntityAssociationData(
         Collection<EntityAssociationData> associationData);

   /**
    * Delete the entity association data from the storage.
    *
    * @param entityAssociationKeys
    *           keys of the entity association data
    */
   void deleteEntityAssociationData(Collection<String> entityAssociationKeys);

   /**
    * Delete multiple FCD profile association entries.
    *
    * @param fcdProfileKeys
    *           List of profile ids of all the fcd profiles associated with an
    *           FCD
    */
   void deleteFcdProfileAssociations(Collection<String> fcdProfileKeys);

   /**
    * Get the default profiles for the hub if any else {@code null}.
    *
    * @param placementHub
    *           the placementHub object
    * @return {@code VersionedObject} of {@code DefaultProfileForHub} for given
    *         {@code PlacementHub}. Null if no default profile is set for the
    *         hub.
    */
   VersionedObject<DefaultProfileForHub>
         getDefaultProfileForHub(PlacementHub placementHub);

   /**
    * Get all entities for which the given policy is assigned as default policy
    * for the hub.
    *
    * @param profileId
    *           the profile id of the given policy to fetch the assigned
    *           entities for
    * @return {@code List} of {@code VersionedObject<DefaultProfileForHub>} for
    *         the given policy id
    */
   List<VersionedObject<DefaultProfileForHub>> getAssigned(
         ProfileId profileId);

   /**
    * Get vpcap metadata info object from storage.
    *
    * @param vpId
    *           vendor provider id of the metadata info
    * @param schemaId
    *           schema id of the metadata info, or null for all of the provider
    * @return the VpCapabilityObjectMetadataInfo retrieved by secondary keys
    *         else null
    */
   List<VersionedObject<VpCapabilityObjectMetadataInfo>>
         getVpCapabilityObjectMetadataInfo(String vpId,
               String schemaId);

   /**
    * Fetches vpCapabilityMetadata and all their versions from persistence
    * storage.
    *
    * @return list of all vpCapabilityMetadata and versions from the persistence
    *         storage.
    */
   List<VersionedObject<VpCapabilityObjectMetadataInfo>>
         getAllVpCapabilityObjectMetadataInfo();

   /**
    * Fetch all the compliance results objects from the KV.
    *
    * @return list of all the {@link ComplianceResult}
    */
   List<ComplianceResult> getAllComplianceResultsByPagination();

   /**
    * Retrieve all compliance results for the given secondary key values.
    *
    * @param complianceStatus
    *           the compliance status to look up
    * @param profileId
    *           the profile id
    * @return the list of compliance results
    */
   List<ComplianceResult> getComplianceResultsBySecondaryKeys(String complianceStatus,
         ProfileId profileId);

   /**
    * Fetch all the rollup compliance results objects from the KV.
    *
    * @return list of all the {@link RollupComplianceResult}
    */
   List<VersionedObject<RollupComplianceResult>>
         getAllRollupComplianceResults();

   /**
    * Retrieve all the fcd profile association entries.
    *
    * @return list of fcd profile association objects, null if obtained null
    *         from storage
    */
   List<VersionedObject<FcdProfileAssociation>>
         getAllFcdProfileAssociations();

   /**
    * Batch update multiple Compliance Results {@code complianceResults} and
    * their corresponding secondary key entries to persistence storage. It is
    * also used to insert multiple compliance results. (i.e. if key is found
    * then update else insert)
    *
    * @param complianceResults
    *           collection of compliance results to be updated else inserted
    * @return list of versioned compliance results that were updated else
    *         inserted
    */
   Collection<ComplianceResult>
         updateComplianceResults(Collection<ComplianceResult> complianceResults);

   /**
    * Batch insert multiple compliance results and their corresponding secondary
    * keys into persistence storage.
    *
    * @param complianceResults
    *           collection of compliance results to be inserted
    * @return list of versioned compliance results that were inserted
    */
   Collection<ComplianceResult>
         insertComplianceResults(Collection<ComplianceResult> complianceResults);

   /**
    * Batch fetch multiple complianceResults.
    *
    * @param keys
    *           list of keys for compliance result to fetch
    * @return list of versioned complianceResults
    */
   Collection<ComplianceResult> getComplianceResults(Collection<String> keys);

   /**
    * Batch delete multiple compliance results and their corresponding secondary
    * index entries.
    *
    * @param complianceKeys
    *           list of keys for compliance results to be deleted
    */
   void deleteComplianceResults(Collection<String> complianceKeys);

   /**
    * Fetch all FCD info objects from the KV. If there are no objects present
    * return NULL.
    *
    * @return list of all the objects found.
    */
   Collection<FcdInfo> getAllFcdInfo();

   /**
    * Fetch given list of FCD info objects from the KV. If there are no objects
    * present return NULL.
    *
    * @param fcdInfoKeys
    *           list of keys to be fetched
    * @return list of all the objects found.
    */
   Collection<FcdInfo> getFcdInfo(Collection<String> fcdInfoKeys);

   /**
    * Insert multiple FCDs into KV.
    *
    * @param fcdInfo
    *           collection of fcdinfo objects
    */
   void insertFcdInfo(Collection<FcdInfo> fcdInfo);

   /**
    * Delete given list of FCD from the KV.
    *
    * @param fcdInfoKeys
    *           list of keys of FCD to be deleted
    */
   void deleteFcdInfo(Collection<String> fcdInfoKeys);

   /**
    * Update multiple FCDs in KV.
    *
    * @param fcdInfo
    *           collection of fcdinfo to be updated
    */
   void updateFcdInfo(Collection<FcdInfo> fcdInfo);

   /**
    * Fetch all Compliance result keys. If there are no keys present return
    * NULL.
    *
    * @return list of all the keys found.
    */
   List<String> getAllComplianceResultsKeys();

   /**
    * Fetch a single ComplianceResult for the given key.
    * 
    * @param key
    *           of the result to be fetched
    * @return ComplianceResult
    */
   VersionedObject<ComplianceResult> getComplianceResult(String key);
}
