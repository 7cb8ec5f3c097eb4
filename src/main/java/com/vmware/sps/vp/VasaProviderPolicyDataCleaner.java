/*
 * Deletes what is stored for one VASA provider. cleanUpMetadata asks the capability metadata
 * manager to unregister the provider's metadata for one schema and waits for the result. cleanUp
 * gathers the provider's persisted records through getPolicyData and removes them in one batch
 * delete. getPolicyData starts from the provider's id-to-profiles-and-storage mapping records and
 * follows the ids they hold to capability profiles, default profiles, storage associations and the
 * URL mapping, then adds IoFilterCapabilityInfo records for untyped or non-legacy providers. After
 * a delete, cleanUpProfileToIOFilterCache may clear the profile-to-IO-filter cache held by the
 * profile manager.
 */
package com.vmware.sps.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.profile.ProfileToIOFilterInfoCache;
import com.vmware.pbm.profile.impl.ProfileManagerImpl;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Removes the capability metadata and the persisted policy data of a VASA provider.
 */
public class VasaProviderPolicyDataCleaner {
   private static final Logger logger = SPSLoggerFactory.getLogger(VasaProviderPolicyDataCleaner.class);
   private PersistenceManager persistenceManager;
   private CapabilityMetadataManager capabilityMetadataManager;
   private ProfileManager profileManager;

   public VasaProviderPolicyDataCleaner(CapabilityMetadataManager capabilityMetadataManager,
                                        ProfileManager profileManager,
                                        PersistenceManager persistenceManager) {
      this.capabilityMetadataManager = Preconditions.checkNotNull(capabilityMetadataManager);
      // Unlike the other two arguments, this one is not null-checked. It is only used through
      // instanceof in cleanUpProfileToIOFilterCache, which is false for null, so a null manager
      // leads to the error log there rather than an exception.
      this.profileManager = profileManager;
      this.persistenceManager = Preconditions.checkNotNull(persistenceManager);
   }


   /**
    * Cleanup Capability Metadata in PBM database for the specified provider and schema.
    * @param vpId provider id
    * @throws Exception
    */
   public void cleanUpMetadata(String vpId, String schemaId) throws Exception {
      logger.info("Cleaning the CapabilityMetadata from pbm for provider {} and schema {}", vpId, schemaId);
      // The manager reports completion through this future, and waiting on get() below makes this
      // method synchronous. The success message is therefore logged only after the unregister call
      // has finished.
      Future<Void> future = new ClientFutureImpl<Void>();
      CapabilityProviderInfo capabilityProviderInfo = new CapabilityProviderInfo();
      capabilityProviderInfo.setProviderUuid(vpId);
      capabilityProviderInfo.setSchemaId(schemaId);
      capabilityMetadataManager.unregisterCapabilityMetadata(capabilityProviderInfo, future);
      future.get();
      logger.info("Successfully cleaned up the CapabilityMetadata for provider {} and schema {}", vpId, schemaId);
   }

   /**
    * Cleanup CBP and Storage info in persistence database
    * @param vpId provider id
    * @param vpType provider type
    * @param cleanupIoFilterCache If true, invalidate the IoFilter cache.
    */
   public void cleanUp(String vpId, String vpType, boolean cleanupIoFilterCache) {
      logger.info("Cleaning CBP, storage associations and IOF info for vpId {} and vpType {}", vpId, vpType);
      // The same list is used for the delete and for the cache check, so the cache decision is
      // based on exactly the records that were deleted.
      List<VersionedObject<? extends Serializable>> toBeDeleted = getPolicyData(vpId, vpType);
      // When nothing is found, both the batch delete and the cache invalidation are skipped. If
      // batchDelete throws, the exception leaves this method before the cache is touched.
      if (toBeDeleted.size() > 0) {
         persistenceManager.batchDelete(toBeDeleted);
         logger.info("Successfully cleaned CBP, storage associations and IOF info for provider {} and vpType {}", vpId, vpType);
         if (cleanupIoFilterCache) {
            cleanUpProfileToIOFilterCache(toBeDeleted);
         }
      }
   }

   /**
    * The method retrieves the capability profiles, storage associations, VP URL mappings and IoFilterCapabilityInfo
    * @param vpId provider id
    * @param vpType provider type
    * @return list of policy data
    */
   public List<VersionedObject<? extends Serializable>> getPolicyData(String vpId, String vpType) {
      List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapabilityProfileIdsStorageIdsMaps =
         persistenceManager.getVpIdToCapabilityProfileIdsStorageIdsMap(vpId, vpType);
      // The result mixes record types: the mapping records themselves (added next) and every
      // record they point to, so one batch delete removes them together.
      List<VersionedObject<? extends Serializable>> policyData = new ArrayList<>();
      if (!vpIdToCapabilityProfileIdsStorageIdsMaps.isEmpty()) {
         policyData.addAll(vpIdToCapabilityProfileIdsStorageIdsMaps);
         for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapabilityProfileIdsStorageIdsMap : vpIdToCapabilityProfileIdsStorageIdsMaps) {
            String[] capabilityIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getCapabilityProfileIds();
            if (capabilityIds != null) {
               for (String capabilityProfileId : capabilityIds) {
                  VersionedObject<CapabilityProfile> capabilityProfile =
                     persistenceManager.getCapabilityProfile(capabilityProfileId, false, vpId);
                  if (capabilityProfile != null) {
                     policyData.add(capabilityProfile);
                  }
               }
            }
            // The capabilityIds variable is reused for the default-profile ids, which are looked
            // up with the flag set to true.
            capabilityIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getDefaultCapabilityProfileIds();
            if (capabilityIds != null) {
               for (String defCapabilityProfileId : capabilityIds) {
                  VersionedObject<CapabilityProfile> defCapabilityProfile =
                     persistenceManager.getCapabilityProfile(defCapabilityProfileId, true, vpId);
                  if (defCapabilityProfile != null) {
                     policyData.add(defCapabilityProfile);
                  }
               }
            }
            String[] storageIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getStorageIds();
            if (storageIds != null) {
               for (String storageId : storageIds) {
                  VersionedObject<StorageIdToCapabilityProfileIdsMap> storageIdToCapabilityProfileIdsMap =
                     persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId, vpId);
                  if (storageIdToCapabilityProfileIdsMap != null) {
                     policyData.add(storageIdToCapabilityProfileIdsMap);
                  }
               }
            }
            String vpUrl = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getVpUrl();
            if (vpUrl != null) {
               // This mapping is fetched by URL alone, without the provider id.
               VersionedObject<VpUrlToIdMap> vpUrlToIdMap = persistenceManager.getVpUrlToIdMap(vpUrl);
               if (vpUrlToIdMap != null) {
                  policyData.add(vpUrlToIdMap);
               }
            }
         }
      } else {
         logger.info("No CBP and storage associations for provider {} and vpType {}", vpId, vpType);
      }

      // If the VP type is unknown or it is a NonLegacy VP, look to see if there are any IoFilterCapabilityInfo objects
      if (vpType == null || vpType.isEmpty() || vpType.equals("nonLegacy")) {
         List<VersionedObject<IoFilterCapabilityInfo>> ioFilterCapInfos = persistenceManager.getIoFilterCapabilityInfoList(vpId);
         logger.debug("Found {} IoFilterCapabilityInfo objects", ioFilterCapInfos.size());
         for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfo : ioFilterCapInfos) {
            policyData.add(ioFilterCapInfo);
         }
      }
      return policyData;
   }

   /**
    * If any of the policy data contains an IoFilterCapabilityInfo, then invalidate the profile to
    * IoFilterCapabilityInfo cache.
    *
    * @param policyData Data to check for IoFilterCapabilityInfo objects.
    */
   public void cleanUpProfileToIOFilterCache(List<VersionedObject<? extends Serializable>> policyData) {
      boolean isIoFilterVp = false;

      // The loop stops at the first IoFilterCapabilityInfo, because one match is enough to decide.
      for (VersionedObject<? extends Serializable> policyDataEntry : policyData) {
         if (policyDataEntry.getValue() instanceof IoFilterCapabilityInfo) {
            isIoFilterVp = true;
            break;
         }
      }

      if (isIoFilterVp) {
         // The cache is only reachable through the ProfileManagerImpl implementation; any other
         // implementation, or a null manager, only logs an error.
         if (profileManager instanceof ProfileManagerImpl) {
            ProfileToIOFilterInfoCache cache = ((ProfileManagerImpl)profileManager).getProfileToIOFilterInfoCache();
            // Every entry is dropped, not only those for this provider.
            cache.invalidateAll();
            logger.debug("Invalidated entire profile to IOFilterInfo cache.");
         } else {
            logger.error("Unable to get profileManager to invalidate IOFilterInfo cache.");
         }
      }
   }
}
