/*
 * Stores and reads policy-service records in a key-value store: capability profiles, compliance
 * and rollup compliance results, entity and FCD associations, default profiles per hub, VP
 * capability metadata, FCD info, and single upgrade and policy-component markers. Each value is
 * wrapped in a VersionedObject that carries its key, the provider for its type and, for some
 * types, secondary entries used for indexed lookups. Single writes go straight to that provider.
 * Multi-object writes go through kvManager.batchPut/batchDelete or PersistenceManagerHelper, and
 * large collections are first split into fixed-size partitions. Entity-association reads are
 * delegated to a separate AssociationPersistenceManager, and most failures are logged and rethrown
 * as PersistenceOperationException.
 */
package com.vmware.pbm.persistence.impl;

import com.google.common.collect.Lists;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.persist.provider.AssociationProvider;
import com.vmware.pbm.persist.provider.CapabilityBasedProfileProvider;
import com.vmware.pbm.persist.provider.ComplianceResultProvider;
import com.vmware.pbm.persist.provider.FcdInfoProvider;
import com.vmware.pbm.persist.provider.RollupComplianceResultProvider;
import com.vmware.pbm.persistence.AssociationPersistenceManager;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.cis.kvlocal.SecondaryEntry;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.KvManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Assertions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation for KvStore storage.
 *
 */
@Component("persistenceManager")
public class KvStorePersistenceManagerImpl implements PersistenceManager {

   public static final int DEFAULT_DELETE_BATCH_SIZE = 50;

   /**
    * Read once when the class loads from the property "pbm.fetchCapabilityProfileBatchSize",
    * defaulting to 100, so a later change to the property has no effect until the class is loaded
    * again. It caps how many IDs go into one batchGet in getCapabilityBasedProfiles. A value of
    * zero or less makes Lists.partition throw there, and that exception is wrapped like any other.
    */
   private static final int FETCH_CAPABILITY_PROFILE_BATCH_SIZE = Properties.getInstance().getIntProperty("pbm.fetchCapabilityProfileBatchSize" , 100);

   /**
    * Partition size for compliance and rollup compliance inserts, updates, deletes and batch
    * reads. For example, 1,200 keys are processed as three calls of 500, 500 and 200.
    */
   private static final int COMPLIANCE_RESULT_BATCH_SIZE = 500;

   /**
    * Partition size used only by batchUpdateEntityAssociationData. For example, 12,000 records
    * become calls of 5,000, 5,000 and 2,000.
    */
   private static final int ENTITY_ASSOCIATION_DATA_BATCH_SIZE = 5000;

   /**
    * Shared log message prefix for the catch blocks that rethrow the original exception message.
    */
   private static final String EXCEPTION_OCCURRED = "Exception occurred:";

   /**
    * Fixed key, so the store holds at most one UpgradeData record. insert(UpgradeData) and
    * getKVUpgradeData must both use this key.
    */
   private static final String KV_UPGRADE_DATA_ID = "KVUpgradeRequired";

   /**
    * Fixed key for the single PolicyComponentsCreationData record. batchInsert writes it and
    * getPolicyComponentsCreationData reads it.
    */
   private static final String KV_POLICY_COMPONENTS_CREATION_ID = "KVPolicyComponentsCreated";

   private static final Logger log = SPSLoggerFactory.getLogger(KvStorePersistenceManagerImpl.class);

   /**
    * Performs multi-object puts and deletes. Each object passed to it carries its own provider, so
    * one call can hold values of different types.
    */
   private final KvManager kvManager;

   private final CapabilityBasedProfileProvider capabilityBasedProfileProvider;

   private final RollupComplianceResultProvider rollupComplianceResultProvider;

   private final AssociationProvider associationProvider;

   /**
    * Provider for DatastoreComputeComplianceData. Records are keyed by datastore MoId and stored
    * without secondary entries.
    */
   private final KvProvider dsComputeComplianceProvider;

   /**
    * Provider for the UpgradeData marker, which is stored under KV_UPGRADE_DATA_ID.
    */
   private final KvProvider upgradeProvider;

   /**
    * Provider for DefaultProfileForHub entries, which are keyed by hub ID.
    */
   private final KvProvider defaultProfileForHubProvider;

   /**
    * Provider for VP capability metadata. Keys have the form vpId#schemaId, which is what the
    * prefix lookup relies on.
    */
   private final KvProvider vpCapabilityObjectMetadataInfoProvider;

   /**
    * Provider for FCD profile associations. Only the second constructor sets it.
    */
   private final KvProvider fcdProfileAssociationProvider;

   /**
    * Provider for the PolicyComponentsCreationData marker. Only the first constructor sets it.
    */
   private final KvProvider policyComponentsProvider;

   /**
    * Injected by Spring into the field after the constructor has run, so it is still null while
    * the object is being constructed. All compliance result reads and writes use it.
    */
   @Autowired
   private ComplianceResultProvider complianceResultProvider = null;

   /**
    * Injected by Spring into the field like complianceResultProvider. The FcdInfo methods use it,
    * and it stores records without secondary entries.
    */
   @Autowired
   private FcdInfoProvider fcdInfoProvider = null;

   /**
    * Creates {@link KvStorePersistenceManagerImpl}. All parameters must be non-null.
    * @param kvManager
    * @param cbpProvider
    * @param dccProvider
    * @param rollupComplianceResultProvider
    * @param associationProvider
    * @param upgradeProvider
    * @param defaultProfileForHubProvider
    * @param vpCapabilityObjectMetadataInfoProvider
    */
   public KvStorePersistenceManagerImpl(KvManager kvManager,
         CapabilityBasedProfileProvider cbpProvider,
         KvProvider dccProvider,
         RollupComplianceResultProvider rollupComplianceResultProvider,
         AssociationProvider associationProvider,
         KvProvider upgradeProvider,
         KvProvider defaultProfileForHubProvider,
         KvProvider vpCapabilityObjectMetadataInfoProvider,
         KvProvider policyComponentsProvider,
         AssociationPersistenceManager kvAssociationPersistenceManager) {
      // This variant wires the upgrade, default-profile-for-hub and policy-components providers
      // and sets the FCD association provider to null. The other constructor does the reverse.
      Assertions.checkNotNulls(new Object[]{kvManager,
                                           cbpProvider,
                                           dccProvider,
                                           rollupComplianceResultProvider,
                                           associationProvider,
                                           upgradeProvider,
                                           defaultProfileForHubProvider,
                                           vpCapabilityObjectMetadataInfoProvider,
                                           policyComponentsProvider,
                                           kvAssociationPersistenceManager
                                           });
      this.kvManager = kvManager;
      this.capabilityBasedProfileProvider = cbpProvider;
      this.dsComputeComplianceProvider = dccProvider;
      this.rollupComplianceResultProvider = rollupComplianceResultProvider;
      this.associationProvider = associationProvider;
      this.upgradeProvider = upgradeProvider;
      this.defaultProfileForHubProvider = defaultProfileForHubProvider;
      this.vpCapabilityObjectMetadataInfoProvider = vpCapabilityObjectMetadataInfoProvider;
      this.fcdProfileAssociationProvider = null;
      this.policyComponentsProvider = policyComponentsProvider;
      this.kvAssociationPersistenceManager = kvAssociationPersistenceManager;
   }

   /**
    * Creates {@link KvStorePersistenceManagerImpl}. All parameters must be non-null.
    * @param kvManager
    * @param cbpProvider
    * @param dccProvider
    * @param rollupComplianceResultProvider
    * @param associationProvider
    * @param fcdProfileAssociationProvider
    * @param vpCapabilityObjectMetadataInfoProvider
    * @param kvAssociationPersistenceManager
    */
   public KvStorePersistenceManagerImpl(KvManager kvManager,
         CapabilityBasedProfileProvider cbpProvider,
         KvProvider dccProvider,
         RollupComplianceResultProvider rollupComplianceResultProvider,
         AssociationProvider associationProvider,
         KvProvider fcdProfileAssociationProvider,
         KvProvider vpCapabilityObjectMetadataInfoProvider,
         AssociationPersistenceManager kvAssociationPersistenceManager) {
      // This variant wires the FCD association provider and sets the upgrade,
      // default-profile-for-hub and policy-components providers to null.
      Assertions.checkNotNulls(new Object[] {kvManager,
                                             cbpProvider,
                                             dccProvider,
                                             rollupComplianceResultProvider,
                                             associationProvider,
                                             fcdProfileAssociationProvider,
                                             kvAssociationPersistenceManager
         });
      this.kvManager = kvManager;
      this.capabilityBasedProfileProvider = cbpProvider;
      this.dsComputeComplianceProvider = dccProvider;
      this.rollupComplianceResultProvider = rollupComplianceResultProvider;
      this.associationProvider = associationProvider;
      this.fcdProfileAssociationProvider = fcdProfileAssociationProvider;
      this.vpCapabilityObjectMetadataInfoProvider = vpCapabilityObjectMetadataInfoProvider;
      this.upgradeProvider = null;
      this.defaultProfileForHubProvider = null;
      this.policyComponentsProvider = null;
      this.kvAssociationPersistenceManager = kvAssociationPersistenceManager;
   }

   /**
    * Receives every entity-association read. Association inserts, updates and deletes use
    * associationProvider directly instead.
    */
   private final AssociationPersistenceManager kvAssociationPersistenceManager;


   /**
    * Keys the profile by its unique ID, which is the same key getCapabilityBasedProfile reads
    * with. The secondary entries produced by the helper's getter are stored with the value in the
    * same insert.
    */
   @Override
   public VersionedObject<CapabilityBasedProfile> insert(final CapabilityBasedProfile profile) {
      try {
         Function<CapabilityBasedProfile, List<SecondaryEntry>> secondaryKeysGetter =
               PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER;
         return capabilityBasedProfileProvider.insert(new VersionedObject<>(getKey(profile),
               profile, capabilityBasedProfileProvider, secondaryKeysGetter.apply(profile)));
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }


   /**
    * Builds one VersionedObject per profile, then appends the policy-components marker under its
    * fixed key, and writes everything with a single batchPut. The marker is therefore sent in the
    * same call as the profiles. With an empty profile list, only the marker is written.
    */
   @Override
   public List<VersionedObject<? extends Serializable>> batchInsert(
         final List<CapabilityBasedProfile> profiles, PolicyComponentsCreationData policyComponentsCreationData) {
      try {
         List<VersionedObject<? extends Serializable>> objectList =
               new ArrayList<VersionedObject<? extends Serializable>>();
         for (CapabilityBasedProfile profile : profiles) {
            Function<CapabilityBasedProfile, List<SecondaryEntry>> secondaryKeysGetter =
                  PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER;
            VersionedObject<CapabilityBasedProfile> object = new VersionedObject<CapabilityBasedProfile>(getKey(profile),
                  profile, capabilityBasedProfileProvider, secondaryKeysGetter.apply(profile));
            objectList.add(object);
         }
         // The marker goes last in the same list, so it is never written by a separate call from
         // the profiles.
         objectList.add(new VersionedObject<>(KV_POLICY_COMPONENTS_CREATION_ID, policyComponentsCreationData, policyComponentsProvider));
         // The argument type matches the private batchInsert(List) overload below, which performs
         // the actual batchPut and wraps its failures.
         return batchInsert(objectList);
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }


   /**
    * Keys the record by datastore MoId with no secondary entries, so it can be found only by that
    * key, as getDatastoreComputeCompliance does.
    */
   @Override
   public VersionedObject<DatastoreComputeComplianceData> insert(final DatastoreComputeComplianceData dccData) {
      try {
         return dsComputeComplianceProvider.insert(new VersionedObject<>(getKey(dccData),
               dccData, dsComputeComplianceProvider));
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<UpgradeData> insert(final UpgradeData upgradeData) {
      try {

         // Every call uses the same key, so a later insert targets the existing record's key. What
         // happens then is decided by the provider.
         return upgradeProvider.insert(new VersionedObject<>(KV_UPGRADE_DATA_ID,
                                                             upgradeData,
                                                             upgradeProvider));
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }


   @Override
   public VersionedObject<EntityAssociationData> insert(final EntityAssociationData eaData) {
      try {
         Function<EntityAssociationData, List<SecondaryEntry>> secondaryKeysGetter =
               PersistenceManagerHelper.ASSOCATION_DATA_SECONDARY_KEYS_GETTER;
         // Keyed by the associated entity's key, giving one association record per entity. The
         // secondary entries are produced by the same getter that insertEntityAssociationData and
         // the update paths use.
         return associationProvider.insert(new VersionedObject<>(eaData.getEntity().getKey(),
               eaData, associationProvider, secondaryKeysGetter.apply(eaData)));
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }




   @Override
   public List<VersionedObject<DefaultProfileForHub>> insert(List<DefaultProfileForHub> defaultProfileForHubList) {
      // A null list is rejected before any work. This method has no try block, so failures from
      // batchInsert reach the caller already wrapped as PersistenceOperationException.
      if (defaultProfileForHubList == null) {
         throw new IllegalArgumentException("defaultProfileForHubList cannot be null");
      }

      List<VersionedObject<? extends Serializable>> objectList =
            new ArrayList<VersionedObject<? extends Serializable>>();
      for (DefaultProfileForHub defaultProfileForHub : defaultProfileForHubList) {
         // Each entry is keyed by its hub ID. Two entries for the same hub therefore produce two
         // objects with the same key in one batch.
         VersionedObject<DefaultProfileForHub> object = new VersionedObject<DefaultProfileForHub>(getKey(defaultProfileForHub),
               defaultProfileForHub, defaultProfileForHubProvider);
         objectList.add(object);
      }

      List<VersionedObject<? extends Serializable>> insertedObjectList = batchInsert(objectList);
      List<VersionedObject<DefaultProfileForHub>> retList =
            new ArrayList<VersionedObject<DefaultProfileForHub>>(insertedObjectList.size());
      // The cast is unchecked. It relies on batchPut returning the DefaultProfileForHub objects
      // built above.
      for (VersionedObject<? extends Serializable> object : insertedObjectList) {
         retList.add((VersionedObject<DefaultProfileForHub>) object);
      }
      return retList;
   }


   @Override
   public VersionedObject<VpCapabilityObjectMetadataInfo> insert(
         final VpCapabilityObjectMetadataInfo vpCapabilityObjectMetadataInfo) {
      try {
         // The key is vpId#schemaId. For example, vpId "vp1" and schemaId "s2" give "vp1#s2",
         // which getVpCapabilityObjectMetadataInfo can reach by prefix.
         return vpCapabilityObjectMetadataInfoProvider.insert(new VersionedObject<>(getKey(vpCapabilityObjectMetadataInfo),
               vpCapabilityObjectMetadataInfo, vpCapabilityObjectMetadataInfoProvider));
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<? extends Serializable> update(final VersionedObject<? extends Serializable> object) {
      try {
         // Dispatches to the provider stored in the object, so any stored type can be updated
         // here. The object must carry its provider, as objects built or returned by this class
         // do.
         return object.getProvider().update(object);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public void delete(final VersionedObject<? extends Serializable> object) {
      try {
         // Like update, this uses the object's own provider, so the object must have been built
         // with one.
         object.getProvider().delete(object);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<? extends Serializable>> update(List<VersionedObject<? extends Serializable>> objectList) {
      try {
         // All objects are written in one batchPut with no partitioning. The caller decides the
         // batch size and may mix types, since each object names its provider.
         return kvManager.batchPut(objectList);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }



   @Override
   public void delete(final List<VersionedObject<? extends Serializable>> objectList) {
      try {
         // All objects are removed in one batchDelete with no partitioning. Each object supplies
         // its own provider.
         kvManager.batchDelete(objectList);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<CapabilityBasedProfile> getCapabilityBasedProfile(final ProfileId profileId) {
      try {
         // Looks the profile up by its unique ID, which is the key that insert stores it under.
         return capabilityBasedProfileProvider.get(profileId.getUniqueId());
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getCapabilityBasedProfiles(
         final List<ProfileId> profileIds) {
      try {
         // Converts ProfileIds to unique-ID strings and partitions them into groups of
         // FETCH_CAPABILITY_PROFILE_BATCH_SIZE, one batchGet per group. For example, 250 IDs with
         // a size of 100 give calls of 100, 100 and 50. An empty input creates no batches and
         // returns an empty list.
         List<String> profileStrs = profileIds.stream().map(p -> p.getUniqueId()).collect(Collectors.toList());
         List<List<String>> batchLists = Lists.partition(new ArrayList<String>(profileStrs), FETCH_CAPABILITY_PROFILE_BATCH_SIZE);

         List<VersionedObject<CapabilityBasedProfile>> resultList = new ArrayList<VersionedObject<CapabilityBasedProfile>>(profileStrs.size());
         for (List<String> batchList : batchLists) {
            Map<String, VersionedObject<CapabilityBasedProfile>> result =
                  capabilityBasedProfileProvider.batchGet(batchList);
            // Only the values of each returned map are kept. The result length depends on what
            // batchGet returns, and the Map type does not guarantee that the input order is kept.
            resultList.addAll(result.values());
         }
         return resultList;
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles() {
      try {
         return capabilityBasedProfileProvider.getAll();
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }


   @Override
   public List<String> getAllCapabilityBasedProfileIds() {
      // There is no try block here, so exceptions from findKeys reach the caller unwrapped.
      return capabilityBasedProfileProvider.findKeys();
    }


   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
         final ResourceType resourceType, final String profileCategory) {
      try {
         // Both the filtering and any use of secondary entries happen inside the provider.
         return capabilityBasedProfileProvider.getProfileByResourceTypeProfileCategory(
               resourceType, profileCategory);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<CapabilityBasedProfile> getProfileByProfileName(final String name) {
      try {
         return capabilityBasedProfileProvider.getProfileByProfileName(name);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<DatastoreComputeComplianceData>> getAllDatastoreComputeCompliance() {
      try {
         // Returns every stored datastore compliance record in a single getAll.
         return dsComputeComplianceProvider.getAll();
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<DatastoreComputeComplianceData> getDatastoreComputeCompliance(final String datastoreId) {
      try {
         return dsComputeComplianceProvider.get(datastoreId);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<UpgradeData> getKVUpgradeData() {
      try {
         // Reads the single upgrade record under its fixed key. The result depends on whether
         // insert(UpgradeData) has ever run.
         return upgradeProvider.get(KV_UPGRADE_DATA_ID);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<PolicyComponentsCreationData> getPolicyComponentsCreationData() {
      try {
         // Reads the marker that batchInsert(profiles, ...) wrote under its fixed key.
         return policyComponentsProvider.get(KV_POLICY_COMPONENTS_CREATION_ID);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData() {
      // All entity-association reads below are passed to kvAssociationPersistenceManager
      // unchanged, with no added exception wrapping.
      return kvAssociationPersistenceManager.getAllEntityAssociationData();
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination() {
      return kvAssociationPersistenceManager.getAllEntityAssociationDataByPagination();
   }

   @Override
   public VersionedObject<EntityAssociationData> getAssociationData(ServerObjectRef entity) {
      return kvAssociationPersistenceManager.getAssociationData(entity);
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationData(ProfileId profile,
         String entityType) {
      return kvAssociationPersistenceManager.getAssociationData(profile, entityType);
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(ServerObjectRef vmEntityRef) {
      return kvAssociationPersistenceManager.getAssociationDataForDisks(vmEntityRef);
   }

   @Override
   public Collection<EntityAssociationData> getEntityAssociationData(
         Collection<ServerObjectRef> entities) {
      return kvAssociationPersistenceManager.getEntityAssociationData(entities);
   }

   @Override
   public Collection<EntityAssociationData> insertEntityAssociationData(
         final Collection<EntityAssociationData> associationData) {
      // Uses the same secondary-key getter as the single insert, so these records are indexed the
      // same way. Unlike batchUpdateEntityAssociationData, the collection is not partitioned.
      return PersistenceManagerHelper.insert(kvManager, associationProvider, associationData,
            PersistenceManagerHelper.ASSOCATION_DATA_SECONDARY_KEYS_GETTER);
   }

   @Override
   public Collection<EntityAssociationData> updateEntityAssociationData(
         final Collection<EntityAssociationData> associationData) {
      return PersistenceManagerHelper.update(kvManager, associationProvider, associationData,
            PersistenceManagerHelper.ASSOCATION_DATA_SECONDARY_KEYS_GETTER);
   }

   @Override
   public void deleteEntityAssociationData(final Collection<String> entityKeys) {
      // Keys must be entity keys, because that is what association records are stored under.
      PersistenceManagerHelper.deleteWithKeys(kvManager, associationProvider, entityKeys);
   }

   @Override
   public void deleteFcdProfileAssociations(final Collection<String> entityKeys) {
      // Removes FCD profile associations by key through the FCD association provider.
      PersistenceManagerHelper.deleteWithKeys(kvManager, fcdProfileAssociationProvider, entityKeys);
   }

   @Override
   public VersionedObject<DefaultProfileForHub> getDefaultProfileForHub(PlacementHub hub) {
      try {
         // Hub ID is the same key getKey(DefaultProfileForHub) uses when writing. On failure, the
         // hub ID is included in the error message.
         return defaultProfileForHubProvider.get(hub.getHubId());
      } catch(Exception e) {
         String errMsg =
               String.format("Failed to get DefaultProfileForHub entry for hub ID: %s", hub.getHubId());
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<VersionedObject<DefaultProfileForHub>> getAssigned(ProfileId profileId) {
      try {
         // Loads every DefaultProfileForHub entry page by page, then filters in memory, so the
         // cost grows with the total number of entries. A null profileId returns all entries
         // unfiltered.
         List<VersionedObject<DefaultProfileForHub>> entries = defaultProfileForHubProvider.getAllByPagination();
         if (profileId == null) {
            return entries;
         }
         List<VersionedObject<DefaultProfileForHub>> assigned = new ArrayList<>();

         for (VersionedObject<DefaultProfileForHub> entry : entries) {
            DefaultProfileForHub defaultProfileForHub = entry.getValue();
            // Entries match on the unique-ID string. Two different ProfileId objects with the same
            // unique ID therefore count as a match.
            if (defaultProfileForHub.getProfileId().getUniqueId().equals(profileId.getUniqueId())) {
               assigned.add(entry);
            }
         }

         return assigned;
      } catch(Exception e) {
         String errMsg =
               String.format("Failed to get assigned entries for the profile ID: %s", profileId);
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<VersionedObject<VpCapabilityObjectMetadataInfo>> getVpCapabilityObjectMetadataInfo(
         String vpId, String schemaId) {
      try {
         // With schemaId null, the prefix "vp1#" returns entries for every schema of vp1. With
         // "s2" it becomes "vp1#s2". As a prefix match, any key that starts with the built string
         // is returned.
         String prefix = vpId + "#";
         if (schemaId != null) {
            prefix = prefix + schemaId;
         }
         return vpCapabilityObjectMetadataInfoProvider.getByPrefix(prefix);
      } catch (Exception e) {
         String errMsg =
               String.format("Failed to get VpCapabilityObjectMetadataInfo entry for VP ID: %s", vpId);
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<VersionedObject<VpCapabilityObjectMetadataInfo>> getAllVpCapabilityObjectMetadataInfo() {
      try {
         // Returns all VP capability metadata entries across every VP and schema.
         return vpCapabilityObjectMetadataInfoProvider.getAll();
      } catch (Exception e) {
         String errMsg = "Failed to get all VpCapabilityObjectMetadataInfo entries";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<ComplianceResult> getAllComplianceResultsByPagination() {
      try {
         // Reads all compliance results page by page, then unwraps them. Null entries are dropped
         // by getVersionToObject.
         List<VersionedObject<ComplianceResult>> versionedObjectValues = complianceResultProvider.getAllByPagination();
         return getVersionToObject(versionedObjectValues);
      } catch (Exception e) {
         String errMsg = "Failed to get allComplianceResult entries";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<String> getAllComplianceResultsKeys() {
      try {
         // Returns the stored keys only, without loading the compliance values.
         return complianceResultProvider.findKeys();
      } catch (Exception e) {
         String errMsg = "Failed to get allComplianceResult keys";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<ComplianceResult> getComplianceResultsBySecondaryKeys(String complianceStatus,
         ProfileId profileId) {
      try {
         // The anonymous HashMap subclass fills the map in its instance initializer.
         // complianceStatus is always added. profileId is added only when it and its unique ID are
         // non-null, so a null profile filters by status alone.
         Map<String, String> secondaryKeyValueMap = new HashMap<String, String>() {
            // HashMap is Serializable, so the anonymous subclass declares its own
            // serialVersionUID.
            private static final long serialVersionUID = 1L;
            {
               put("complianceStatus", complianceStatus);
               if (profileId != null && profileId.getUniqueId() != null) {
                  put("profileId", profileId.getUniqueId());
               }
            }
         };

         // The map is turned into secondary keys, and results are fetched page by page with only
         // those entries as the filter.
         List<VersionedObject<ComplianceResult>> versionedObjectValues = complianceResultProvider.getByPaginationAndSecondaryKeys(
               PersistenceManagerHelper.createSecondaryKeys(secondaryKeyValueMap));
         return getVersionToObject(versionedObjectValues);
      } catch (Exception e) {
         String errMsg = "Failed to get allComplianceResult entries matching secondary keys";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<VersionedObject<RollupComplianceResult>> getAllRollupComplianceResults() {
      try {
         // Returns every rollup compliance result, read page by page.
         return rollupComplianceResultProvider.getAllByPagination();
      } catch (Exception e) {
         String errMsg = "Failed to get allRollupComplianceResult entries";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public VersionedObject<RollupComplianceResult> insert(final RollupComplianceResult rollupComplianceResult) {
      try {
         // Keyed by the entity's key. getRollupComplianceResult relies on this key when it looks
         // up by VM ID.
         VersionedObject<RollupComplianceResult> rollupComplianceResultObject =
               new VersionedObject<RollupComplianceResult>(getKey(rollupComplianceResult),
                     rollupComplianceResult, rollupComplianceResultProvider);
         return rollupComplianceResultProvider.insert(rollupComplianceResultObject);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<ComplianceResult> getComplianceResultsByProfileId(String profileId) {
      try {
         // The lookup by profile ID is done entirely by the rollup provider.
         return rollupComplianceResultProvider.getComplianceResultsByProfileId(profileId);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public void deleteRollupComplianceResults(final Collection<String> entityKeys) {
      // Deletes in partitions of 500, each a separate helper call. If a later batch fails, this
      // method does not restore the earlier batches that were already deleted.
      List<List<String>> batchLists = Lists.partition(
            new ArrayList<String>(entityKeys), COMPLIANCE_RESULT_BATCH_SIZE);

      for (List<String> batchList : batchLists) {
         PersistenceManagerHelper.deleteWithKeys(kvManager, rollupComplianceResultProvider, batchList);
      }
   }

   /**
    * Returns null for any object type other than a VM or a virtual disk, and for a disk key that
    * has no colon.
    */
   @Override
   public VersionedObject<RollupComplianceResult> getRollupComplianceResult(ServerObjectRef entity) {
      VersionedObject<RollupComplianceResult> rollup = null;
      try {
         if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
            rollup = rollupComplianceResultProvider.get(entity.getKey());
         }
         else if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            // A disk key has the format vmId:diskKey; the rollup is looked
            // up by the VM ID part.
            String key = entity.getKey();
            String vmId = null;
            // Only the part before the first colon is used. For example, "vm-42:2000" looks up
            // "vm-42".
            int index = key.indexOf(":");
            if(index != -1) {
               vmId = key.substring(0, index);
               rollup = rollupComplianceResultProvider.get(vmId);
            }
         }
         return rollup;
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<FcdProfileAssociation>> getAllFcdProfileAssociations() {
      try {
         // Returns every FCD profile association, read page by page, through the FCD association
         // provider.
         return fcdProfileAssociationProvider.getAllByPagination();
      } catch (Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public Collection<ComplianceResult> getComplianceResults(final Collection<String> entityKeys) {
      // Reads in groups of 500 keys per batch through the helper.
      return PersistenceManagerHelper.batchGet(complianceResultProvider, entityKeys,
            COMPLIANCE_RESULT_BATCH_SIZE);
   }

   @Override
   public VersionedObject<ComplianceResult> getComplianceResult(final String entityKey) {
      try {
         // The error message includes the requested key.
         return complianceResultProvider.get(entityKey);
      } catch (Exception e) {
         String errMsg =
               String.format("Failed to get ComplianceResult for id: %s", entityKey);
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public Collection<ComplianceResult> insertComplianceResults(Collection<ComplianceResult> complianceResult) {
      // Inserts in partitions of 500 and concatenates each batch's result. Earlier batches remain
      // written if a later one fails, and an empty input returns an empty list.
      List<List<ComplianceResult>> batchLists = Lists.partition(
            new ArrayList<ComplianceResult>(complianceResult), COMPLIANCE_RESULT_BATCH_SIZE);

      List<ComplianceResult> insertComplianceResultList = new ArrayList<ComplianceResult>(complianceResult.size());
      for (List<ComplianceResult> batchList : batchLists) {
         insertComplianceResultList.addAll(PersistenceManagerHelper.insert(kvManager,
               complianceResultProvider, batchList, PersistenceManagerHelper.CR_SECONDARY_KEYS_GETTER));
      }
      return insertComplianceResultList;
   }

   @Override
   public Collection<ComplianceResult> updateComplianceResults(Collection<ComplianceResult> complianceResult) {
      // Updates use the same partitioning and accumulation as insertComplianceResults, along with
      // the same secondary-key getter.
      List<List<ComplianceResult>> batchLists = Lists.partition(
            new ArrayList<ComplianceResult>(complianceResult), COMPLIANCE_RESULT_BATCH_SIZE);

      List<ComplianceResult> updateComplianceResultList = new ArrayList<ComplianceResult>(complianceResult.size());
      for (List<ComplianceResult> batchList : batchLists) {
         updateComplianceResultList.addAll(PersistenceManagerHelper.update(kvManager,
               complianceResultProvider, batchList, PersistenceManagerHelper.CR_SECONDARY_KEYS_GETTER));
      }
      return updateComplianceResultList;
   }

   @Override
   public Collection<EntityAssociationData> batchUpdateEntityAssociationData(
         Collection<EntityAssociationData> associationDataList) {
      // Uses the larger partition of 5,000. Each batch is a separate helper update with the
      // association secondary-key getter.
      List<List<EntityAssociationData>> batchLists = Lists.partition(
            new ArrayList<EntityAssociationData>(associationDataList), ENTITY_ASSOCIATION_DATA_BATCH_SIZE);

      List<EntityAssociationData> updateAssociationDataList = new ArrayList<EntityAssociationData>(associationDataList.size());
      for (List<EntityAssociationData> batchList : batchLists) {
         updateAssociationDataList.addAll(PersistenceManagerHelper.update(kvManager, associationProvider, batchList,
               PersistenceManagerHelper.ASSOCATION_DATA_SECONDARY_KEYS_GETTER));
      }
      return updateAssociationDataList;
   }

   @Override
   public void deleteComplianceResults(final Collection<String> entityKeys) {
      // Deletes in partitions of 500, each sent as its own helper call.
      List<List<String>> batchLists = Lists.partition(
            new ArrayList<String>(entityKeys), COMPLIANCE_RESULT_BATCH_SIZE);

      for (List<String> batchList : batchLists) {
         PersistenceManagerHelper.deleteWithKeys(kvManager, complianceResultProvider, batchList);
      }
   }

   @Override
   public Collection<FcdInfo> getAllFcdInfo() {
      // Loads all FcdInfo records through the helper.
      return PersistenceManagerHelper.getAll(fcdInfoProvider);
   }

   @Override
   public Collection<FcdInfo> getFcdInfo(final Collection<String> fcdIds) {
      return PersistenceManagerHelper.get(fcdInfoProvider, fcdIds);
   }

   @Override
   public void insertFcdInfo(final Collection<FcdInfo> fcdInfos) {
      // FcdInfo records are stored without secondary entries, so they can only be reached by ID.
      // The helper's return value is not used.
      PersistenceManagerHelper.insert(kvManager, fcdInfoProvider, fcdInfos,
            PersistenceManagerHelper.nullSecondaryKeysGetter());
   }

   @Override
   public void updateFcdInfo(final Collection<FcdInfo> fcdInfos) {
      // Updates use the same null secondary-key getter as inserts, so no indexed entries are
      // written.
      PersistenceManagerHelper.update(kvManager, fcdInfoProvider, fcdInfos,
            PersistenceManagerHelper.nullSecondaryKeysGetter());
   }

   @Override
   public void deleteFcdInfo(final Collection<String> fcdIds) {
      // Deletes FcdInfo records by ID through the helper.
      PersistenceManagerHelper.deleteWithKeys(kvManager, fcdInfoProvider, fcdIds);
   }

   /**
    * Each getKey overload defines the primary key for one type. The matching read methods use the
    * same value, so the two must change together.
    */
   private String getKey(CapabilityBasedProfile profile) {
      return profile.getProfileId().getUniqueId();
   }

   private String getKey(DatastoreComputeComplianceData dccData) {
      return dccData.getDatastoreMoId();
   }

   private String getKey(RollupComplianceResult rollupComplianceResult) {
      return rollupComplianceResult.getEntity().getKey();
   }

   private String getKey(DefaultProfileForHub defaultProfileForHub) {
      // The hub ID is also the key getDefaultProfileForHub reads with.
      return defaultProfileForHub.getHub().getHubId();
   }

   private String getKey(VpCapabilityObjectMetadataInfo vpCapabilityObjectMetadataInfo) {
      // "#" separates the two parts. For example, "vp1" and "s2" give "vp1#s2", and the prefix
      // lookup builds its prefix the same way.
      return vpCapabilityObjectMetadataInfo.getVpId() + "#" +
            vpCapabilityObjectMetadataInfo.getSchemaId();
   }

   /**
    * One batchPut for the whole list, with failures logged and wrapped. Both batchInsert(profiles,
    * ...) and insert(List<DefaultProfileForHub>) use it.
    */
   private List<VersionedObject<? extends Serializable>> batchInsert(final List<VersionedObject<? extends Serializable>> objectList) {
      try {
         return kvManager.batchPut(objectList);
      } catch(Exception e) {
         log.error(EXCEPTION_OCCURRED, e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }

   }

   /**
    * Unwraps the values in input order and skips null elements. The result can therefore be
    * shorter than the input.
    */
   private <T extends Serializable> List<T> getVersionToObject(final List<VersionedObject<T>> input) {
      final List<T> result = new ArrayList<>(input.size());
      for (final VersionedObject<T> item : input) {
         if (item == null) {
            continue;
         }
         result.add(item.getValue());
      }

      return result;
   }
}
