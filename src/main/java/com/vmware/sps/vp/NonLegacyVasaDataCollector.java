/*
 * For one provider sync, this asks the provider's policy manager for capability schemas and
 * storage capability associations, then fetches the resource profiles of the associated storages.
 * It re-registers every schema with the capability metadata manager after clearing the old ones,
 * persists profiles and associations, and only then updates the policy data cache. Steps run
 * strictly in that order, so an exception partway leaves the later steps undone for this sync.
 */
package com.vmware.sps.vp;

import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ResourceAssociation;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collects the policy data of VASA 1.5+ providers (VASA 2/3 storage and IO filter providers): their
 * capability schemas are registered with the capability metadata manager, the resource profiles
 * of their storage containers and the container associations are persisted, and the policy data
 * cache learns their namespaces, storage ids and hint capabilities.
 */
public class NonLegacyVasaDataCollector extends VasaDataCollector {

   private static final Logger logger = SPSLoggerFactory.getLogger(NonLegacyVasaDataCollector.class);

   /**
    * Returned by getVpType to name this collector's kind.
    */
   private static final String NON_LEGACY_VP_TYPE = "nonLegacy";

   /**
    * Only the StorageService's policy manager is kept, through the base class; the service itself
    * is not stored.
    */
   NonLegacyVasaDataCollector(
         StorageService storageService,
         CapabilityMetadataManagerService capabilityMetadataManager,
         PersistenceManager persistenceManager,
         PolicyDataCache policyDataCache,
         VasaProviderPolicyDataCleaner vpPolicyDataCleaner) {
      super(
            storageService.getPolicyManager(),
            capabilityMetadataManager,
            persistenceManager,
            policyDataCache,
            vpPolicyDataCleaner);
   }

   @Override
   void process(ProviderSyncInfo vpSyncInfo)
         throws ProviderNotFoundException, ProviderNotActiveException, Exception {
      String providerId = vpSyncInfo.getProviderId();
      logger.info("Collecting vasa data for provider {}, version {}", providerId,
            vpSyncInfo.getProviderVasaVersion());

      CapabilityObjectSchema[] schemas = policyManager.queryCapabilitySchema(providerId);
      logger.info("Received {} capability schemas from provider {}",
            schemas != null ? schemas.length : "null", providerId);
      // The array returned by processSchemas replaces the provider's array for everything below.
      // The result also carries the IO filter capability list that persist receives.
      ProcessSchemaResult result = processSchemas(schemas, vpSyncInfo);
      schemas = result.getSchemas();

      StorageCapabilityAssociation[] associations =
            policyManager.queryStorageCapabilityAssociation(providerId);
      // Returns an empty array, never null, even when associations is null, so cbps.length in the
      // log below is safe.
      CapabilityBasedProfile[] cbps = getResourceProfiles(associations);
      logger.info("Received {} storage associations and {} resource profiles from provider {}",
            associations != null ? associations.length : "null", cbps.length, providerId);

      // The schemas of an earlier sync go first, so the ones the provider no longer reports do
      // not stay registered.
      cleanUpAllSchemas(providerId);
      for (CapabilityObjectSchema schema : schemas) {
         CapabilityObjectSchema.NamespaceInfo namespaceInfo = schema.getNamespaceInfo();
         // The future is created here only to collect this one registration's outcome; the
         // unchecked cast is needed because ClientFutureImpl is created raw.
         @SuppressWarnings("unchecked")
         Future<Void> future = (Future<Void>) new ClientFutureImpl();
         capabilityMetadataManager.registerCapabilityMetadata(
               new CapabilityProviderInfo(providerId,
                     PBMUtil.getSchemaId(namespaceInfo.getNamespace(), namespaceInfo.getVersion())),
               new CapabilityObjectMetadataInfo(ResourceTypeEnum.STORAGE.toString(),
                     new CapabilityObjectSchema[] { schema }),
               future);
         // Waiting on each future means the schemas register one after another, and all of them
         // finish before anything is persisted.
         future.get();
      }

      // Computed once and passed to both persist and the cache, so the two see the same
      // storage-to-namespace mapping.
      Map<String, String> storageIdToPersistenceNsMap =
            getStorageIdToPersistenceNamespaceMap(associations, cbps);
      persist(vpSyncInfo, cbps, associations, storageIdToPersistenceNsMap,
            result.getIoFilterCapInfoList());

      // The cache is filled only after persist returns, so an exception from persist leaves the
      // cache without this sync's data.
      policyDataCache.saveNamespaceInfoMap(schemas, vpSyncInfo);
      policyDataCache.saveStorageToPersistenceNamespaceMapping(storageIdToPersistenceNsMap,
            providerId);
      for (CapabilityObjectSchema schema : schemas) {
         policyDataCache.saveHintCapabilities(schema);
      }
      logger.info("Successfully collected vasa data for provider {}", providerId);
   }

   /**
    * The resource profiles of the associated storages, each once.
    */
   private CapabilityBasedProfile[] getResourceProfiles(
         StorageCapabilityAssociation[] associations) {
      // A LinkedHashSet keeps one copy of each storage id in first-seen order. For associations on
      // storages A, B, A, a single query is made for [A, B].
      Set<String> storageIds = new LinkedHashSet<>();
      if (associations != null) {
         for (StorageCapabilityAssociation association : associations) {
            storageIds.add(association.getStorageId());
         }
      }
      Map<String, CapabilityBasedProfile> profiles = new LinkedHashMap<>();
      // With no storage ids, the remote query is skipped and an empty array results.
      if (!storageIds.isEmpty()) {
         for (ResourceAssociation resource : policyManager
               .queryCapabilityProfileForResource(storageIds.toArray(new String[0]))) {
            // A resource the provider returns without profiles is skipped.
            if (resource.getCapabilityProfile() != null) {
               for (CapabilityBasedProfile cbp : resource.getCapabilityProfile()) {
                  // The map is keyed by the profile's unique id, and putIfAbsent keeps the first
                  // occurrence. A profile shared by storages A and B appears once, as found under
                  // A.
                  profiles.putIfAbsent(cbp.getProfileId().getUniqueId(), cbp);
               }
            }
         }
      }
      return profiles.values().toArray(new CapabilityBasedProfile[0]);
   }

   @Override
   String getVpType() {
      return NON_LEGACY_VP_TYPE;
   }
}
