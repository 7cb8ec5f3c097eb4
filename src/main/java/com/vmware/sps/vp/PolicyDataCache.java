/*
 * Caches, in memory and guarded by one fair read/write lock, what providers report about
 * capability schemas: which capabilities are hints, each schema namespace's type, owners and
 * providers, and each storage id's persistence namespace. Provider sync fills it in through
 * saveHintCapabilities, saveNamespaceInfoMap and saveStorageToPersistenceNamespaceMapping, and
 * cleanup undoes a provider's namespace and storage entries. The per-provider record ties the
 * namespace and storage maps together, so that cleanup and fetchStorageIdInfo can find what one
 * provider contributed. Storage lookups fall back to the PersistenceManager when the cache cannot
 * answer, and a few namespaces are answered from fixed values.
 */
package com.vmware.sps.vp;

import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.SchemaNamespaceInfo.ProviderInfo;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo.LineOfServiceEnum;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Every map is read under the read lock and changed under the write lock, except the dump helpers'
 * logging, which runs after the write lock is released and takes its own read lock.
 */
public class PolicyDataCache {
   private static final Logger logger = SPSLoggerFactory.getLogger(PolicyDataCache.class);

   /**
    * Holds what one provider contributed: the schema namespaces it reported and the storage ids
    * mapped for it; cleanup uses both sets to undo that provider's entries.
    */
   static class ProviderData {
      private Set<String> schemaNamespaces;
      private Set<String> storageIds;

      public ProviderData() {
         this.schemaNamespaces = new HashSet<>();
         this.storageIds = new HashSet<>();
      }

      public void addSchemaNamespace(String schemaNamespace) {
         schemaNamespaces.add(schemaNamespace);
      }

      public void addStorageId(String storageId) {
         storageIds.add(storageId);
      }

      /**
       * Returns the live set, which addSchemaNamespaceToProvider adds to directly, so callers must
       * hold the write lock to change it.
       */
      public Set<String> getSchemaNamespaces() {
         return schemaNamespaces;
      }

      /**
       * Returns the live set, which fetchStorageIdInfo scans under the read lock.
       */
      public Set<String> getStorageIds() {
         return storageIds;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("schemaNamespaces: ");
         sb.append(schemaNamespaces);
         sb.append(" storageIds:");
         sb.append(storageIds);
         return sb.toString();
      }
   }

   /**
    * Joins namespace and id into one hint key, e.g. namespace "ns" and id "iops" give "ns$iops".
    */
   private static final String KEY_SEPARATOR = "$";

   /**
    * Keys of hint capabilities; only saveHintCapabilities adds to it and no method here removes
    * from it, so cleanup leaves hints in place.
    */
   private final Set<String> _hintCapabilities;
   /**
    * Schema namespace to its info; each entry built from sync lists the providers that reported
    * it, and cleanup drops an entry once its last provider is removed.
    */
   private Map<String, SchemaNamespaceInfo> _namespaceToNamespaceInfoMap;
   private Map<String, ProviderData> _providerIdToProviderDataMap;
   /**
    * Storage id to persistence namespace; ids containing the vSAN namespace are stored lower-cased
    * so lookups that lower-case the same way find them.
    */
   private Map<String, String> _storageIdToPersistenceNsMap;
   private PersistenceManager _persistenceManager = null;
   /**
    * The true argument makes the lock fair, so waiting writers are not starved by a steady flow of
    * readers.
    */
   private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

   public PolicyDataCache(PersistenceManager persistenceManager) {
      _hintCapabilities = new HashSet<>();
      _namespaceToNamespaceInfoMap = new HashMap<>();
      // Seeds the tag namespace, which has no provider, as a persistence-type entry that owns
      // itself, so fetchNamespaceInfo answers it before any sync.
      SchemaNamespaceInfo nsInfo = new SchemaNamespaceInfo();
      nsInfo.addOwnerId("http://www.vmware.com/storage/tag");
      nsInfo.setNamespaceType(NamespaceTypeEnum.TAG);
      nsInfo.setLineOfService(LineOfServiceEnum.PERSISTENCE.name());
      _namespaceToNamespaceInfoMap.put("http://www.vmware.com/storage/tag", nsInfo);
      _providerIdToProviderDataMap = new HashMap<>();
      _storageIdToPersistenceNsMap = new HashMap<>();
      _persistenceManager = persistenceManager;
   }

   public boolean isHintCapability(CapabilityInstance capInstance) {
      rwLock.readLock().lock();
      try {
         // Built from the instance's namespace and id in the same way saveHintCapabilities builds
         // keys from metadata, so the two match.
         return _hintCapabilities.contains(getHintCapabilityKey(capInstance));
      } finally {
         rwLock.readLock().unlock();
      }
   }

   private String getHintCapabilityKey(CapabilityInstance capInstance) {
      return capInstance.getId().getNamespace() + KEY_SEPARATOR + capInstance.getId().getId();
   }

   private String getHintCapabilityKey(CapabilityMetadata metadata) {
      return metadata.getId().getNamespace() + KEY_SEPARATOR + metadata.getId().getId();
   }

   public void saveHintCapabilities(CapabilityObjectSchema schema) {
      CapabilityObjectMetadataPerCategory[] metadataPerCategoryList =
            schema.getCapabilityMetadataPerCategory();

      // A schema with no categories takes no write lock and changes nothing.
      if ((metadataPerCategoryList != null) && (metadataPerCategoryList.length > 0)) {
         rwLock.writeLock().lock();
         try {
            for (CapabilityObjectMetadataPerCategory metadataPerCategory : metadataPerCategoryList) {
               CapabilityMetadata[] metadataList = metadataPerCategory.getCapabilityMetadata();
               if ((metadataList != null) && (metadataList.length > 0)) {
                  for (CapabilityMetadata metadata : metadataList) {
                     // Only an explicit true counts as a hint; a null or false flag leaves the
                     // capability out.
                     if ((metadata.getHint() != null) && (metadata.getHint())) {
                        logger.debug("{} is a hint {}", metadata.getId().getId(), metadata.getHint());
                        _hintCapabilities.add(getHintCapabilityKey(metadata));
                     }
                  }
               }
            }
         } finally {
            rwLock.writeLock().unlock();
         }
      }
   }

   public void cleanup(String providerId) {
      rwLock.writeLock().lock();
      try {
         logger.debug("PolicyDataCache cleanup invoked for provider {}", providerId);
         // Built from the provider id alone, only to name the provider whose entry
         // removeProviderInfo takes out of each namespace.
         SchemaNamespaceInfo.ProviderInfo providerInfo = new SchemaNamespaceInfo.ProviderInfo(providerId, "");
         ProviderData providerData = _providerIdToProviderDataMap.get(providerId);
         // A provider with no recorded data is a no-op apart from the debug dumps.
         if (providerData != null) {
            Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
            for (String schemaNamespace : schemaNamespaces) {
               SchemaNamespaceInfo nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
               nsInfo.removeProviderInfo(providerInfo);
               // A namespace drops out of the cache once no provider reports it, so
               // fetchNamespaceInfo then fails for it unless it is a fixed namespace.
               if (nsInfo.getProviderInfos().size() == 0) {
                  _namespaceToNamespaceInfoMap.remove(schemaNamespace);
               }
            }
            Set<String> storageIds = providerData.getStorageIds();
            for (String storageIdToBeDeleted : storageIds) {
               _storageIdToPersistenceNsMap.remove(storageIdToBeDeleted);
            }
            _providerIdToProviderDataMap.remove(providerId);
         }
      } finally {
         rwLock.writeLock().unlock();
      }

      // Logged after the write lock is released, so other writers may already have changed the
      // maps being dumped.
      dumpNamespaceToNamespaceInfoMap();
      dumpProviderData();
   }

   public void saveStorageToPersistenceNamespaceMapping(
         Map<String, String> storageIdToPersistenceNsMap, String providerId) {
      rwLock.writeLock().lock();
      try {
         for (Map.Entry<String, String> storageIdToPersistenceNs : storageIdToPersistenceNsMap
               .entrySet()) {
            String storageId = storageIdToPersistenceNs.getKey();
            // Lower-cased the same way as in the fetch methods, so keys for vSAN storage ids match
            // whatever case the caller uses.
            if (StringUtils.contains(storageId, Namespace.VSAN_NAMESPACE)) {
               storageId = storageId.toLowerCase();
            }
            _storageIdToPersistenceNsMap.put(storageId, storageIdToPersistenceNs.getValue());
            // The provider record is created on first use, so an empty input map creates no record
            // for the provider.
            ProviderData providerData = _providerIdToProviderDataMap.get(providerId);
            if (providerData == null) {
               providerData = new ProviderData();
               _providerIdToProviderDataMap.put(providerId, providerData);
            }
            providerData.addStorageId(storageId);
         }
      } finally {
         rwLock.writeLock().unlock();
      }

      dumpProviderData();
   }

   /**
    * Works in two passes: the first records each schema's provider, legacy flag, line of service,
    * type and owners, and the second gives every persistence-based data service schema that names
    * no compatible persistence schema all persistence schemas of this same call as owners. For
    * example schemas P1 and P2 (persistence) and D1 (such a data service) leave D1 owned by P1 and
    * P2, which is why the second pass waits for the first to finish.
    */
   public void saveNamespaceInfoMap(CapabilityObjectSchema[] schemas,
         ProviderSyncInfo providerSyncInfo) {
      rwLock.writeLock().lock();
      try {
         Set<String> allPersistenceSchemas = new HashSet<>();
         Set<String> pbdsSchemaList = new HashSet<>();

         for (CapabilityObjectSchema schema : schemas) {
            String schemaNamespace = schema.getNamespaceInfo().getNamespace();
            boolean isLegacySchema = isLegacySchema(schema);
            logger.debug("Caching for schema namespace {}, isLegacySchema {}", schemaNamespace,
                  isLegacySchema);
            // Done before the line-of-service check, so a schema that fails that check is still
            // listed under the provider and in the namespace map.
            addSchemaNamespaceToProvider(schemaNamespace, providerSyncInfo);
            SchemaNamespaceInfo nsInfo = getOrCreateNamespaceInfo(schemaNamespace);
            nsInfo.setLegacySchema(isLegacySchema);
            // Each sync adds this provider to the namespace's provider set, which cleanup later
            // removes by provider id.
            nsInfo.addProviderInfo(new ProviderInfo(providerSyncInfo.getProviderId(),
                  providerSyncInfo.getProviderVasaVersion()));

            LineOfServiceInfo losInfo = schema.getLineOfService();
            // Throwing here stops the whole call, and schemas already handled in this call stay
            // cached.
            if (losInfo == null) {
               String msg = String.format(
                     "Schema with namespace %s in provider %s does not have line of service set.",
                     schemaNamespace, providerSyncInfo.getProviderId());
               logger.error(msg);
               throw new IllegalArgumentException("schemas");
            }
            nsInfo.setLineOfService(losInfo.getLineOfService());

            // A persistence schema owns itself, and its namespace joins the set that the second
            // pass hands to data service schemas without an explicit list.
            if (LineOfServiceEnum.PERSISTENCE.toString().equals(losInfo.getLineOfService())) {
               logger.debug("Caching persistence schema namespace {} in provider {}",
                     schemaNamespace, providerSyncInfo.getProviderId());
               allPersistenceSchemas.add(schemaNamespace);
               nsInfo.addOwnerId(schemaNamespace);
               nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE);
            } else if (losInfo instanceof VaioDataServiceInfo) {
               logger.debug("Caching vaio data service schema namespace {} in provider {}",
                     schemaNamespace, providerSyncInfo.getProviderId());
               // A VAIO data service is owned by the provider id, not by a schema namespace.
               nsInfo.addOwnerId(providerSyncInfo.getProviderId());
               // Only the VASA version string matched here makes the namespace internal; any other
               // version, including null, makes it external.
               if ("1.5".equals(providerSyncInfo
                     .getProviderVasaVersion())) {
                  nsInfo.setNamespaceType(NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE);
               } else {
                  nsInfo.setNamespaceType(NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE);
               }
            } else if (losInfo instanceof PersistenceBasedDataServiceInfo) {
               logger.debug("Caching persistence based data service schema namespace {} in provider {}",
                     schemaNamespace, providerSyncInfo.getProviderId());
               nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE);
               PersistenceBasedDataServiceInfo persistenceBasedDsInfo = (PersistenceBasedDataServiceInfo) losInfo;
               // A missing or empty compatible list defers ownership to the second pass; a
               // non-empty list gives exactly those namespaces as owners.
               if ((persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace() == null)
                     || (persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace().length == 0)) {
                  pbdsSchemaList.add(schemaNamespace);
               } else {
                  if (persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace().length > 0) {
                     for (String compatiblePersistenceSchema : persistenceBasedDsInfo
                           .getCompatiblePersistenceSchemaNamespace()) {
                        nsInfo.addOwnerId(compatiblePersistenceSchema);
                     }
                  }
               }
            } else {
               // An unrecognised line of service keeps its provider and line of service but gets
               // no type or owner.
               logger.warn("Unknown type of line of service {} with schema namespace {} found for provider {}", new Object[] {
                     losInfo, schemaNamespace, providerSyncInfo.getProviderId() });
            }
         }
         for (String pbdsSchema : pbdsSchemaList) {
            // Finds the entry the first pass created, since every deferred namespace was put in
            // the map there.
            SchemaNamespaceInfo nsInfo = getOrCreateNamespaceInfo(pbdsSchema);
            for (String persistenceSchema : allPersistenceSchemas) {
               nsInfo.addOwnerId(persistenceSchema);
            }
         }
      } finally {
         rwLock.writeLock().unlock();
      }

      dumpNamespaceToNamespaceInfoMap();
   }

   /**
    * Debug logging only; it takes the read lock itself, so callers must call it after releasing
    * the write lock.
    */
   private void dumpNamespaceToNamespaceInfoMap() {
      logger.debug("Dumping _namespaceToNamespaceInfoMap start");
      rwLock.readLock().lock();
      try {
         for (Entry<String, SchemaNamespaceInfo> entry : _namespaceToNamespaceInfoMap.entrySet()) {
            logger.debug("key {}, Value {}", entry.getKey(), entry.getValue());
         }
      } finally {
         rwLock.readLock().unlock();
      }
      logger.debug("Dumping _namespaceToNamespaceInfoMap end");
   }

   /**
    * Logs both the provider records and the storage map in one read-locked pass, so the two dumps
    * are consistent with each other.
    */
   private void dumpProviderData() {
      logger.debug("Dumping _providerIdToProviderDataMap start");
      rwLock.readLock().lock();
      try {
         for (Entry<String, ProviderData> entry : _providerIdToProviderDataMap.entrySet()) {
            logger.debug("ProviderId {} providerData {}", entry.getKey(), entry.getValue());
         }
         logger.debug("Dumping _providerIdToProviderDataMap end");

         logger.debug("Dumping _storageIdToPersistenceNsMap start");
         for (Entry<String, String> entry : _storageIdToPersistenceNsMap.entrySet()) {
            logger.debug("StorageId {} persistenceNs {}", entry.getKey(), entry.getValue());
         }
      } finally {
         rwLock.readLock().unlock();
      }
      logger.debug("Dumping _storageIdToPersistenceNsMap end");
   }

   /**
    * Callers must hold the write lock, because this may put into the map.
    */
   private SchemaNamespaceInfo getOrCreateNamespaceInfo(String schemaNamespace) {
      SchemaNamespaceInfo nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);

      if (nsInfo == null) {
         nsInfo = new SchemaNamespaceInfo();
         _namespaceToNamespaceInfoMap.put(schemaNamespace, nsInfo);
      }

      return nsInfo;
   }

   /**
    * Callers must hold the write lock; it creates the provider's record on first use and adds to
    * its live namespace set.
    */
   private void addSchemaNamespaceToProvider(String schemaNamespace,
         ProviderSyncInfo providerSyncInfo) {
      ProviderData providerData = _providerIdToProviderDataMap.get(providerSyncInfo.getProviderId());
      if (providerData == null) {
         providerData = new ProviderData();
         _providerIdToProviderDataMap.put(providerSyncInfo.getProviderId(), providerData);
      }
      Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
      schemaNamespaces.add(schemaNamespace);
   }

   private boolean isLegacySchema(CapabilityObjectSchema schema) {
      // A namespace ending in the legacy suffix marks the schema as legacy; any other ending does
      // not.
      return schema.getNamespaceInfo().getNamespace().endsWith(".VASA10");
   }

   /**
    * Checks PMem first, then the cache, then disk provisioning, and throws InvalidArgument when
    * none matches. Because PMem is checked first it is always built fresh, while a cached disk
    * provisioning entry wins over the fixed one.
    */
   public SchemaNamespaceInfo fetchNamespaceInfo(String schemaNamespace) {
      logger.trace("fetchNamespaceInfo invoked for schemaNamespace {}", schemaNamespace);
      SchemaNamespaceInfo nsInfo = null;
      // Answered without taking the lock, since the result does not depend on cached state.
      if (Namespace.PMEM_NS.equalsIgnoreCase(schemaNamespace)) {
         nsInfo = new SchemaNamespaceInfo();
         nsInfo.addOwnerId(Namespace.PMEM_NS.getValue());
         nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE);
         nsInfo.setLineOfService(LineOfServiceEnum.PERSISTENCE.name());
         logger.trace("Result for PMem: {}", nsInfo);
         return nsInfo;
      }
      rwLock.readLock().lock();
      try {
         nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
         if (nsInfo != null) {
            logger.trace("Result: {}", nsInfo);
            // Returns the clone, not the cached instance itself.
            return nsInfo.clone();
         }
      } finally {
         rwLock.readLock().unlock();
      }
      if (Namespace.NS_DISKPROVISIONING.equalsIgnoreCase(schemaNamespace)) {
         nsInfo = new SchemaNamespaceInfo();
         nsInfo.addOwnerId(Namespace.NS_DISKPROVISIONING.getValue());
         nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE);
         nsInfo.setLineOfService(LineOfServiceEnum.PERSISTENCE.name());
         logger.trace("Result for Disk Provisioning: {}", nsInfo);
         return nsInfo;
      }

      logger.trace(String.format("Schema namespace (%s) not found in the cache.", schemaNamespace));
      // Callers that prefer null to this exception use fetchNamespaceInfoOrNull.
      throw ExceptionUtil.createInvalidArgumentException("No VASA Provider for schema namespace ("
            + schemaNamespace + ") found.", "schemaNamespace");
   }

   /**
    * Returns null, after a warning, instead of letting fetchNamespaceInfo's InvalidArgument
    * escape; other exceptions still propagate.
    */
   public SchemaNamespaceInfo fetchNamespaceInfoOrNull(String schemaNamespace) {
      SchemaNamespaceInfo nsInfo = null;
      try {
         nsInfo = fetchNamespaceInfo(schemaNamespace);
      } catch (InvalidArgument e) {
         logger.warn(String.format(
               "[fetchNamespaceInfoOrNull] Schema namespace (%s) not found in the cache",
               schemaNamespace));
      }
      logger.trace("[fetchNamespaceInfoOrNull] Returning SchemaNamespaceInfo = {}", nsInfo);
      return nsInfo;
   }

   /**
    * Needs the persistence namespace, provider id and provider VASA version together; if the cache
    * lacks any one, it asks the database, and if that still leaves one missing it returns null.
    */
   public StorageIdInfo fetchStorageIdInfo(String storageId) {
      logger.trace("fetchStorageIdInfo invoked for storageId {}", storageId);
      if (StringUtils.contains(storageId, Namespace.VSAN_NAMESPACE)) {
         storageId = storageId.toLowerCase();
      }
      String vpId = null;
      String vpVasaVersion = null;
      String persistenceNamespace = null;
      rwLock.readLock().lock();
      try {
         persistenceNamespace = _storageIdToPersistenceNsMap.get(storageId);
         // Takes the first provider whose storage set holds the id, then looks for that provider's
         // VASA version among the namespaces it reported.
         for (Entry<String, ProviderData> entry : _providerIdToProviderDataMap.entrySet()) {
            ProviderData providerData = entry.getValue();
            if (providerData.getStorageIds().contains(storageId)) {
               vpId = entry.getKey();

               Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
               for (String schemaNamespace : schemaNamespaces) {
                  SchemaNamespaceInfo schNsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
                  if (schNsInfo != null) {
                     Set<ProviderInfo> providerInfos = schNsInfo.getProviderInfos();
                     for (ProviderInfo providerInfo : providerInfos) {
                        if (vpId.equals(providerInfo.getProviderId())) {
                           vpVasaVersion = providerInfo.getVasaVersion();
                           break;
                        }
                     }
                     if (vpVasaVersion != null) {
                        break;
                     }
                  }
               }
               // Stops after the first matching provider even if no version was found, so no later
               // provider is tried.
               break;
            }
         }
      } finally {
         rwLock.readLock().unlock();
      }
      // Values already found in the cache are kept when the database returns no rows; for example
      // a cached namespace and provider without a version and an empty database result give null.
      if ((vpId == null) || (vpVasaVersion == null) || (persistenceNamespace == null)) {
         logger.trace("Could not get the result from cache. Looking into DB.");
         List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMaps =
               _persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);

         // When several rows are returned, the last one's namespace and provider id win, while
         // each provider's version comes from its first row only.
         for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMap : stIdToCapProfileIdsMaps) {
            persistenceNamespace =
                  stIdToCapProfileIdsMap.getValue().getStorageIdPersistenceNs();
            vpId = stIdToCapProfileIdsMap.getValue().getVpId();
            List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapProfileIdsStIdsMaps =
                  _persistenceManager.getVpIdToCapabilityProfileIdsStorageIdsMap(vpId, null);

            for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapProfileIdsStIdsMap : vpIdToCapProfileIdsStIdsMaps) {
               vpVasaVersion =
                     vpIdToCapProfileIdsStIdsMap.getValue().getVpVasaVersion();
               break;
            }
         }
      }
      // All three values must be present; any one null makes the result null.
      if ((vpId == null) || (vpVasaVersion == null) || (persistenceNamespace == null)) {
         logger.trace("Result is null");
         return null;
      }
      StorageIdInfo result = new StorageIdInfo(storageId, persistenceNamespace, vpId, vpVasaVersion);
      logger.trace("Result: {}", result);
      return result;
   }

   /**
    * Resolves the namespace in order: vSAN prefix, then cache, then database, where the first row
    * returned wins.
    */
   public String fetchPersistenceNamespace(String storageId) {
      logger.trace("fetchPersistenceNamespace invoked for storageId {}", storageId);
      if (StringUtils.contains(storageId, Namespace.VSAN_NAMESPACE)) {
         storageId = storageId.toLowerCase();
      }
      // Checked after lower-casing, so storage ids with this prefix in any case return the vSAN
      // namespace without a cache or database lookup.
      if (storageId.startsWith("vsan:")) {
         logger.debug("{} recognized as VSAN datastore from its prefix", storageId);
         return Namespace.VSAN_NAMESPACE;
      }
      String persistenceNamespace = null;
      rwLock.readLock().lock();
      try {
         persistenceNamespace = _storageIdToPersistenceNsMap.get(storageId);
         if (persistenceNamespace != null) {
            logger.trace("Result from cache: {}", persistenceNamespace);
            return persistenceNamespace;
         }
      } finally {
         rwLock.readLock().unlock();
      }
      // Runs outside the lock, and the result found in the database is not put back into the
      // cache.
      List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMaps =
            _persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
      for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMap : stIdToCapProfileIdsMaps) {
         persistenceNamespace =
               stIdToCapProfileIdsMap.getValue().getStorageIdPersistenceNs();
         logger.trace("Result from DB: {}", persistenceNamespace);
         return persistenceNamespace;
      }
      logger.trace("Result is null");
      return null;
   }
}
