/*
 * Turns the data a storage provider reports during a sync into stored records and normalized
 * capability schemas. persist builds capability profile records, per-storage profile mappings, a
 * provider summary and a URL-to-id record, inserts them in one batch, then deletes earlier records
 * for the provider whose ids were not written again. processSchemas gives each non-IO-filter
 * schema a line of service, using persistence when none is set, and splits IO filter schemas into
 * one schema per capability. getStorageIdToPersistenceNamespaceMap builds the storage-to-namespace
 * map that persist takes as input. Subclasses supply process and getVpType, and the shared cleaner
 * handles removal.
 */
package com.vmware.sps.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Base for the provider-specific collectors; subclasses implement process and reuse persist,
 * processSchemas and the namespace mapping.
 */
abstract public class VasaDataCollector {

   private static final Logger logger = SPSLoggerFactory
         .getLogger(VasaDataCollector.class);

   /**
    * Left protected so subclasses can reach the policy manager, the store, the cache and the
    * metadata service from their process implementations.
    */
   protected PolicyManager policyManager;
   protected PersistenceManager persistenceManager;
   protected PolicyDataCache policyDataCache;
   protected CapabilityMetadataManagerService capabilityMetadataManager;

   /**
    * Shared by unregister, the cleanup methods and persist, which also reads the provider's
    * existing records through it.
    */
   private VasaProviderPolicyDataCleaner vpPolicyDataCleaner;

   /**
    * Each dependency goes through checkNotNull, so a null argument fails here with a
    * NullPointerException and not later during a sync.
    */
   VasaDataCollector(PolicyManager policyManager,
         CapabilityMetadataManagerService capabilityMetadataManager,
         PersistenceManager persistenceManager,
         PolicyDataCache policyDataCache,
         VasaProviderPolicyDataCleaner vpPolicyDataCleaner) {
      this.policyManager = Preconditions.checkNotNull(policyManager);
      this.capabilityMetadataManager = Preconditions
            .checkNotNull(capabilityMetadataManager);
      this.persistenceManager = Preconditions.checkNotNull(persistenceManager);
      this.policyDataCache = Preconditions.checkNotNull(policyDataCache);
      this.vpPolicyDataCleaner = Preconditions.checkNotNull(vpPolicyDataCleaner);
   }

   /**
    * Entry point for one provider sync; how the provider's data is fetched is left to each
    * subclass.
    */
   abstract void process(ProviderSyncInfo vpSyncInfo)
         throws ProviderNotFoundException, ProviderNotActiveException, Exception;

   /**
    * Written into the provider summary record and used to look up the provider's existing records
    * in persist, so it has to stay stable across syncs of the same provider.
    */
   abstract String getVpType();

   /**
    * Runs three steps in order: the metadata cleanup with an empty schema id, then the in-memory
    * policy cache for the provider, then the stored records with an empty type.
    */
   void unregister(String vpId) throws Exception {
      cleanUpMetadata(vpId, "");
      policyDataCache.cleanup(vpId);
      cleanUp(vpId, "");
   }

   /**
    * Makes the same cleaner call with an empty schema id that unregister makes first, but leaves
    * the cache and the stored records alone.
    */
   protected void cleanUpAllSchemas(String vpId) throws Exception {
      cleanUpMetadata(vpId, "");
   }

   void cleanUpMetadata(String vpId, String schemaId) throws Exception {
      vpPolicyDataCleaner.cleanUpMetadata(vpId, schemaId);
   }

   /**
    * Passes true as the cleaner's third argument; only unregister calls this.
    */
   private void cleanUp(String vpId, String vpType) {
      vpPolicyDataCleaner.cleanUp(vpId, vpType, true);
   }

   /**
    * Profiles and associations may be null and are then treated as empty, but
    * storageIdToPersistenceNsMap and ioFilterCapIdToVibIdList are dereferenced unconditionally and
    * must not be null.
    */
   protected void persist(
         ProviderSyncInfo vpSyncInfo,
         CapabilityBasedProfile[] capabilityBasedProfiles,
         StorageCapabilityAssociation[] stCapabilityAssociations,
         Map<String, String> storageIdToPersistenceNsMap,
         List<IoFilterCapabilityInfo> ioFilterCapIdToVibIdList) {

      String vpId = vpSyncInfo.getProviderId();
      String vpUrl = vpSyncInfo.getProviderUrl();
      String vpType = getVpType();

      logger.info("Persisting CBP and storage associations for provider {} with url {}",
            vpId, vpUrl);

      // The profile records, the info objects keyed by profile id, and the non-default and default
      // id lists are all built in one pass over the profiles.
      List<CapabilityProfile> capabilityProfileList = new ArrayList<>();
      Map<String, CapabilityProfileInfo> capProfileInfoMap = new HashMap<>();
      List<String> capProfileIdList = new ArrayList<>();
      List<String> defCapProfileIdList = new ArrayList<>();

      if (capabilityBasedProfiles != null) {
         for (CapabilityBasedProfile cbp : capabilityBasedProfiles) {
            CapabilityProfile capProfile = new CapabilityProfile();
            capProfile.setCapabilityBasedProfile(cbp);

            CapabilityProfileInfo capProfileInfo = new CapabilityProfileInfo();
            // The map is keyed by unique profile id, so a repeated id keeps only the last info
            // object, while both profile records and both ids still go into the lists.
            capProfileInfo.setCapabilityProfileId(cbp.getProfileId().getUniqueId());
            capProfileInfo.setDefaultCapabilityProfile(
                  cbp instanceof DefaultCapabilityBasedProfile);
            capProfileInfoMap.put(capProfileInfo.getCapabilityProfileId(), capProfileInfo);
            // Default profiles go to a separate id list so the summary record can keep the two
            // kinds apart.
            if (cbp instanceof DefaultCapabilityBasedProfile) {
               defCapProfileIdList.add(cbp.getProfileId().getUniqueId());
            }
            else {
               capProfileIdList.add(cbp.getProfileId().getUniqueId());
            }

            capProfile.setCapabilityProfileInfo(capProfileInfo);
            capProfile.setVpId(vpId);
            capabilityProfileList.add(capProfile);
         }
      }
      CapabilityProfile[] capabilityProfiles = capabilityProfileList
            .toArray(new CapabilityProfile[capabilityProfileList.size()]);
      String[] capProfileIds = capProfileIdList
            .toArray(new String[capProfileIdList.size()]);
      String[] defCapProfileIds = defCapProfileIdList
            .toArray(new String[defCapProfileIdList.size()]);

      // Keyed by storage id, so several associations for the same storage merge into one record.
      Map<String, StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMapHashMap = new HashMap<>();
      if (stCapabilityAssociations != null) {
         for (StorageCapabilityAssociation stCapAssociation : stCapabilityAssociations) {
            // The first association seen for a storage creates its record, and later ones take the
            // else branch and extend it.
            StorageIdToCapabilityProfileIdsMap stIdToCapProfileIdsMap = stIdToCapProfileIdsMapHashMap
                  .get(stCapAssociation.getStorageId());
            if (stIdToCapProfileIdsMap == null) {
               stIdToCapProfileIdsMap = new StorageIdToCapabilityProfileIdsMap();
               stIdToCapProfileIdsMap.setStorageId(stCapAssociation.getStorageId());
               // Null when the storage is missing from the namespace map, for example when its
               // association matched no profile there.
               stIdToCapProfileIdsMap.setStorageIdPersistenceNs(
                     storageIdToPersistenceNsMap.get(stCapAssociation.getStorageId()));
               stIdToCapProfileIdsMap.setVpId(vpId);

               // When the first association for a storage names an unknown capability id, no infos
               // are set; the else branch below then starts from an empty list.
               if (capProfileInfoMap.get(stCapAssociation.getCapabilityId()) != null) {
                  stIdToCapProfileIdsMap.setCapabilityProfileInfos(
                        new CapabilityProfileInfo[] {
                              capProfileInfoMap
                                    .get(stCapAssociation.getCapabilityId()) });
               } else {
                  logger.warn(
                        "Provider: {}. There is no corresponding CBP for StorageCapabilityAssociation "
                              + "with storageId = {} and capabilityId = {}",
                        vpId, stCapAssociation.getStorageId(),
                        stCapAssociation.getCapabilityId());
               }
            } else {
               // Existing infos are copied into a list and the new one is appended, because the
               // record holds an array. For example, associations S to P1 and then S to P2 leave S
               // with infos [P1, P2]. A repeated association appends the same info twice.
               List<CapabilityProfileInfo> capProfileInfoList = new ArrayList<>();
               if (stIdToCapProfileIdsMap.getCapabilityProfileInfos() != null) {
                  Collections.addAll(capProfileInfoList,
                        stIdToCapProfileIdsMap.getCapabilityProfileInfos());
               }
               if (capProfileInfoMap.get(stCapAssociation.getCapabilityId()) != null) {
                  capProfileInfoList.add(
                        capProfileInfoMap.get(stCapAssociation.getCapabilityId()));
                  stIdToCapProfileIdsMap.setCapabilityProfileInfos(
                        capProfileInfoList.toArray(
                              new CapabilityProfileInfo[capProfileInfoList
                                    .size()]));
               } else {
                  logger.warn(
                        "Provider: {}. There is no corresponding CBP profile for "
                              + "StorageCapabilityAssociation with storageId = {} and capabilityId = {}",
                        vpId, stCapAssociation.getStorageId(),
                        stCapAssociation.getCapabilityId());
               }
            }
            // Stored under the storage id in both branches, so the map always holds the record
            // that was last updated.
            stIdToCapProfileIdsMapHashMap.put(stCapAssociation.getStorageId(),
                  stIdToCapProfileIdsMap);
         }
      }

      // Storages that have a persistence namespace but no storage capability
      // association still get a StorageIdToCapabilityProfileIds object, one for
      // each storage
      Iterator<Entry<String, String>> iterator = storageIdToPersistenceNsMap.entrySet()
            .iterator();
      while (iterator.hasNext()) {
         Entry<String, String> storageIdPersistenceNsEntry = iterator.next();
         String storageId = storageIdPersistenceNsEntry.getKey();
         String persistenceNs = storageIdPersistenceNsEntry.getValue();

         // Records already built from associations are left unchanged, so their profile infos are
         // kept.
         if (!stIdToCapProfileIdsMapHashMap.containsKey(storageId)) {
            StorageIdToCapabilityProfileIdsMap stIdToCapProfileIdsMap = new StorageIdToCapabilityProfileIdsMap();
            stIdToCapProfileIdsMap.setStorageId(storageId);
            stIdToCapProfileIdsMap.setStorageIdPersistenceNs(persistenceNs);
            stIdToCapProfileIdsMap.setVpId(vpId);
            stIdToCapProfileIdsMapHashMap.put(storageId, stIdToCapProfileIdsMap);
         }
      }

      StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps = stIdToCapProfileIdsMapHashMap
            .values()
            .toArray(new StorageIdToCapabilityProfileIdsMap[stIdToCapProfileIdsMapHashMap
                  .size()]);
      String[] storageIds = stIdToCapProfileIdsMapHashMap.keySet()
            .toArray(new String[stIdToCapProfileIdsMapHashMap.size()]);

      // One summary per provider: its id, type, VASA version, URL, storage ids, and non-default
      // and default profile ids.
      VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap = new VpIdToCapabilityProfileIdsStorageIdsMap();
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpId(vpId);
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpType(vpType);
      vpIdToCapabilityProfileIdsStorageIdsMap
            .setVpVasaVersion(vpSyncInfo.getProviderVasaVersion());
      vpIdToCapabilityProfileIdsStorageIdsMap.setStorageIds(storageIds);
      vpIdToCapabilityProfileIdsStorageIdsMap
            .setCapabilityProfileIds(capProfileIds);
      vpIdToCapabilityProfileIdsStorageIdsMap
            .setDefaultCapabilityProfileIds(defCapProfileIds);
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpUrl(vpUrl);

      VpUrlToIdMap vpUrlToIdMap = new VpUrlToIdMap();
      vpUrlToIdMap.setVpUrl(vpUrl);
      vpUrlToIdMap.setVpId(vpId);

      // Read before the insert so that records from the previous sync can be compared against the
      // ones written now.
      List<VersionedObject<? extends Serializable>> existingData = vpPolicyDataCleaner
            .getPolicyData(vpId, vpType);

      // All record kinds, including the IO filter capability infos, are inserted in one batch, and
      // the returned objects give the ids actually written.
      List<VersionedObject<? extends Serializable>> currentData = persistenceManager
            .batchInsert(capabilityProfiles, storageIdToCapabilityProfileIdsMaps,
                  vpIdToCapabilityProfileIdsStorageIdsMap, vpUrlToIdMap,
                  ioFilterCapIdToVibIdList.toArray(
                        new IoFilterCapabilityInfo[ioFilterCapIdToVibIdList.size()]));

      // Only ids are compared, so a record rewritten with the same id survives and is not deleted
      // below.
      List<String> currentKeys = currentData.stream()
            .map(VersionedObject::getId)
            .collect(Collectors.toList());

      // Anything stored before but not rewritten is stale. For example, existing ids {a, b, c} and
      // written ids {a, c, d} delete only b. contains on the list is a linear scan for each
      // existing record.
      List<VersionedObject<? extends Serializable>> toBeDeletedData = existingData
            .stream()
            .filter(vo -> !currentKeys.contains(vo.getId()))
            .collect(Collectors.toList());

      persistenceManager.batchDelete(toBeDeletedData);
      // Receives all of the pre-insert records, not only the deleted ones.
      vpPolicyDataCleaner.cleanUpProfileToIOFilterCache(existingData);

      logger.info("Persisted CBP and storage associations for provider {} with url {}", vpId, vpUrl);
   }

   /**
    * Matches filterType against the IofilterInfo filter type names, ignoring case, and returns the
    * corresponding line-of-service string. For example, "cache" yields CACHING and
    * "DataStoreIoControl" yields DATASTORE_IO_CONTROL.
    */
   private String convertToLineOfService(String filterType) {

      if (IofilterInfo.FilterType.INSPECTION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.INSPECTION.toString();
      }
      else if (IofilterInfo.FilterType.COMPRESSION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.COMPRESSION.toString();
      }
      else if (IofilterInfo.FilterType.ENCRYPTION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.ENCRYPTION.toString();
      }
      else if (IofilterInfo.FilterType.REPLICATION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString();
      }
      else if (IofilterInfo.FilterType.CACHE.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.CACHING.toString();
      }
      else if (IofilterInfo.FilterType.DATASTOREIOCONTROL.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.DATASTORE_IO_CONTROL.toString();
      }
      else if (IofilterInfo.FilterType.DATAPROVIDER.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.DATA_PROVIDER.toString();
      }
      else {
         // A null or unknown type ends here. The exception is not caught in this class, so it
         // aborts processSchemas for the whole schema array.
         throw new IllegalArgumentException("Unrecognized filter type: " + filterType);
      }
   }

   /**
    * Builds one single-capability schema from one capability of a combined IO filter schema. The
    * filter name, type and vib id are derived from the capability id, and vendor info plus
    * namespace info, owner and version are copied from the combined schema.
    */
   private void createIOFilterSchema(CapabilityMetadata capMetadata,
         CapabilityObjectSchema ioFilterSchema,
         ProviderSyncInfo vpSyncInfo,
         ProcessSchemaResult result) {
      CapabilityObjectSchema schema = new CapabilityObjectSchema();
      schema.setVendorInfo(ioFilterSchema.getVendorInfo());

      String capabilityId = capMetadata.getId().getId();

      CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
      String filterName = PBMUtils.getIOFilterName(capabilityId);
      // checkArgument throws IllegalArgumentException, so a capability id that yields no filter
      // name, type or vib id stops the whole split.
      Preconditions.checkArgument(filterName != null,
            "Cannot find filter name for capability ID (%s)", capabilityId);
      // The new schema's namespace is the filter name, not the shared IO filter namespace of the
      // source schema.
      namespaceInfo.setNamespace(filterName);
      namespaceInfo.setInfo(ioFilterSchema.getNamespaceInfo().getInfo());
      namespaceInfo.setOwner(ioFilterSchema.getNamespaceInfo().getOwner());
      namespaceInfo.setVersion(ioFilterSchema.getNamespaceInfo().getVersion());
      schema.setNamespaceInfo(namespaceInfo);

      VaioDataServiceInfo losInfo = new VaioDataServiceInfo();
      String filterType = PBMUtils.getIOFilterType(capabilityId);
      String vibId = PBMUtils.getIOFilterVibId(capabilityId);
      Preconditions.checkArgument(filterType != null,
            "Cannot find filter type for capability ID (%s)", capabilityId);
      Preconditions.checkArgument(vibId != null,
            "Cannot find filter vib ID for capability ID (%s)", capabilityId);
      losInfo.setLineOfService(convertToLineOfService(filterType));
      // The filter name is used for all three description strings.
      losInfo.setName(new ExtendedElementDescription(filterName, filterName, filterName, "", null));
      losInfo.setFilterName(filterName);
      // The vib id serves both as the version and as the only entry in the vib id list.
      losInfo.setVersion(vibId);
      losInfo.setVibIds(new String[] { vibId });
      schema.setLineOfService(losInfo);

      // For example, filter name F with type T gives the id "F@T".
      String newCapabilityId = filterName + "@" + filterType;

      // The metadata id becomes "<filterName>@<filterType>" in the filter's own namespace
      capMetadata.getId().setId(newCapabilityId);
      // This modifies the metadata object taken from the source schema in place, so that schema
      // now also carries the rewritten id and namespace.
      capMetadata.getId().setNamespace(filterName);

      CapabilityObjectMetadataPerCategory category = new CapabilityObjectMetadataPerCategory();
      // The category is named after the line of service, so each split schema has exactly one
      // category holding one capability.
      category.setSubCategory(losInfo.getLineOfService());
      category.setCapabilityMetadata(new CapabilityMetadata[] { capMetadata });
      schema.setCapabilityMetadataPerCategory(new CapabilityObjectMetadataPerCategory[] { category });

      // Add the newly created schema to result
      result.addSchema(schema);
      logger.debug("Created schema {}", schema);
      // Links the rewritten capability id to its vib id and provider so the result carries that
      // mapping next to the schema.
      IoFilterCapabilityInfo ioFilterCapInfo = new IoFilterCapabilityInfo(newCapabilityId, vibId,
            vpSyncInfo.getProviderId());
      result.addIoFilterCapInfo(ioFilterCapInfo);
      logger.debug("Created IoFilterCapabilityInfo {}", ioFilterCapInfo);
   }

   /**
    * For IO-Filter, stop processing the schema as a whole. Split the schema into
    * multiple schemas, one for each filter capability.
    *
    * @param ioFilterSchema
    * @param vpSyncInfo
    * @param result
    */
   private void splitIOFiltersSchema(CapabilityObjectSchema ioFilterSchema,
         ProviderSyncInfo vpSyncInfo,
         ProcessSchemaResult result) {
      logger.debug("Splitting schema {} into multiple schemas", ioFilterSchema);
      // The result is flagged before splitting, so it is flagged even when the schema has no
      // capabilities.
      result.setAsInternalIofilterVp();

      CapabilityObjectMetadataPerCategory[] ioFilterCategories = ioFilterSchema
            .getCapabilityMetadataPerCategory();
      // A null category array, or a null metadata array inside a category, throws a
      // NullPointerException in these loops.
      for (CapabilityObjectMetadataPerCategory ioFilterCategory : ioFilterCategories) {
         CapabilityMetadata[] capMetadatas = ioFilterCategory
               .getCapabilityMetadata();

         for (CapabilityMetadata capMetadata : capMetadatas) {
            createIOFilterSchema(capMetadata, ioFilterSchema, vpSyncInfo, result);
         }
      }
   }

   /**
    * Process the schemas to make sure 1. Schema has line of service
    * information, persistence by default 2. IO-Filter schemas are split into
    * separate schemas with a single capability each.
    *
    * @param schemas
    * @param vpSyncInfo
    * @return the processed schemas
    */
   protected ProcessSchemaResult processSchemas(CapabilityObjectSchema[] schemas,
                                                ProviderSyncInfo vpSyncInfo) {

      // A null or empty array returns this empty result and only logs a warning.
      ProcessSchemaResult result = new ProcessSchemaResult();
      if (schemas == null || schemas.length == 0) {
         logger.warn("No schema to process for VP {}", vpSyncInfo.getProviderId());
         return result;
      }

      for (CapabilityObjectSchema schema : schemas) {

         // Each schema must have namespace info; a null one throws a NullPointerException.
         String schemaNamespace = schema.getNamespaceInfo().getNamespace();
         if (Namespace.isIOFilterNamespace(schemaNamespace)) {
            splitIOFiltersSchema(schema, vpSyncInfo, result);
         }
         else {
            // Non-IO-filter schemas are passed through as is, and only a missing line of service
            // is filled in on the input object itself.
            LineOfServiceInfo losInfo = schema.getLineOfService();
            if (losInfo == null) {
               logger.debug(
                     "Found persistence schema namespace {} with "
                           + "line of service not set.",
                     schema.getNamespaceInfo().getNamespace());
               losInfo = new PersistenceBasedDataServiceInfo();
               losInfo.setLineOfService(
                     LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString());
               // Default name for the persistence line of service
               losInfo.setName(new ExtendedElementDescription("Persistence", "Persistence",
                     "Persistence", "", null));
               schema.setLineOfService(losInfo);
            }
            result.addSchema(schema);
         }
      }
      return result;
   }

   /**
    * Works in two passes: first each profile id is mapped to a persistence namespace, then each
    * association's storage id is mapped through its capability id to that namespace.
    */
   protected Map<String, String> getStorageIdToPersistenceNamespaceMap(
         StorageCapabilityAssociation[] stCapAssociations,
         CapabilityBasedProfile[] cbps) {
      Map<String, String> containerIdToPersistenceNsMap = new HashMap<>();
      Map<String, String> capProfileIdToPersistenceNsMap = new HashMap<>();

      // Either array being null gives an empty map, which persist then iterates without adding
      // storages.
      if (stCapAssociations == null || cbps == null) {
         return containerIdToPersistenceNsMap;
      }

      // Create (CapabilityProfileId ==> Persistence namespace)
      for (CapabilityBasedProfile cbp : cbps) {
         // Only profiles with sub-profile constraints can supply a namespace; all other profiles
         // are skipped without a warning.
         if (cbp.getConstraints() instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints spCapConstraints = (SubProfileCapabilityConstraints) cbp
                  .getConstraints();
            if (spCapConstraints.getSubProfiles() == null
                  || spCapConstraints.getSubProfiles().length == 0) {
               logger.warn("Resource profile ID {} does not have sub profiles!",
                     cbp.getProfileId().getUniqueId());
               continue;
            }

            // Only the first sub profile is used
            SubProfileCapabilityConstraints.SubProfile sp = spCapConstraints
                  .getSubProfiles()[0];

            if (sp.getCapability() == null || sp.getCapability().length == 0) {
               logger.warn("Resource profile ID {} does not have capabilities!",
                     cbp.getProfileId().getUniqueId());
               continue;
            }

            // Takes the namespace of the first capability outside the standard storage profile
            // namespace. For example, capabilities in [std, X, Y] give X. When all are standard,
            // the profile gets no entry.
            for (CapabilityInstance ci : sp.getCapability()) {
               if (!"com.vmware.storageprofile.std".equals(ci.getId().getNamespace())) {
                  String persistenceNs = ci.getId().getNamespace();
                  String profileId = cbp.getProfileId().getUniqueId();

                  // Profiles sharing a unique id overwrite each other, so the last one wins.
                  capProfileIdToPersistenceNsMap.put(profileId, persistenceNs);
                  break;
               }
            }
         }
      }

      // Create (StorageId ==> Persistence namespace)
      for (StorageCapabilityAssociation stCapAssociation : stCapAssociations) {
         // Associations whose capability id names no mapped profile are logged and dropped. When a
         // storage has several associations, the last one that resolves sets its namespace.
         String persistenceNs = capProfileIdToPersistenceNsMap
               .get(stCapAssociation.getCapabilityId());
         if (persistenceNs == null) {
            logger.warn(
                  "Found a storage association with ID {} that does not have a corresponding capability profile with ID {}",
                  stCapAssociation.getStorageId(),
                  stCapAssociation.getCapabilityId());
         } else {
            containerIdToPersistenceNsMap.put(stCapAssociation.getStorageId(),
                  persistenceNs);
         }
      }
      return containerIdToPersistenceNsMap;
   }
}
