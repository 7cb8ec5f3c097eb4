/*
 * Stores capability profiles, storage-to-profile maps, vp-to-profile/storage maps, vp URL-to-id
 * maps and IO filter capability info in a key-value store, with one KvProvider per kind of record
 * plus a KvManager for batch writes. KvKeyUtil builds every key by joining identifying fields with
 * "#", so the leading field can drive prefix lookups through getByPrefix. Single-record writes and
 * reads go straight to the matching provider. Batch writes wrap each record in a VersionedObject
 * tagged with its provider and hand the whole list to KvManager.batchPut. Every persistence method
 * logs any exception and rethrows it as PersistenceOperationException, so callers see one
 * exception type whatever the store throws.
 */
package com.vmware.sps.persistence.impl;

import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.util.VibId;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.storage.common.kv.KvManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class KvStorePersistenceManagerImpl
      implements PersistenceManager {
   private final static Logger _logger = SPSLoggerFactory
         .getLogger(KvStorePersistenceManagerImpl.class);

   /* Providers for different type of data that needs to be persisted. There is one provider per profile table/store */
   private KvProvider _capabilityProfileProvider = null;
   private KvProvider _storageIdToCapabilityProfileIdsMapProvider = null;
   private KvProvider _vpIdToCapabilityProfileIdsStorageIdsMapProvider = null;
   private KvProvider _vpUrlToIdMapProvider = null;
   private KvProvider _ioFilterCapabilityInfoProvider = null;
   /* Apis to interact with storage layer */
   private KvManager _kvManager = null;

   /**
    * All six dependencies are checked before any field is assigned, so a constructed instance
    * never holds a null provider or manager and later methods use the fields without null checks.
    */
   public KvStorePersistenceManagerImpl(KvProvider capabilityProfileProvider,
         KvProvider storageIdToCapabilityProfileIdsMapProvider,
         KvProvider vpIdToCapabilityProfileIdsStorageIdsMapProvider,
         KvProvider vpUrlToIdMapProvider,
         KvProvider ioFilterCapabilityInfoProvider,
         KvManager kvManager) {
      validate(capabilityProfileProvider,
            storageIdToCapabilityProfileIdsMapProvider,
            vpIdToCapabilityProfileIdsStorageIdsMapProvider,
            vpUrlToIdMapProvider,
            ioFilterCapabilityInfoProvider,
            kvManager);

      _capabilityProfileProvider = capabilityProfileProvider;
      _storageIdToCapabilityProfileIdsMapProvider = storageIdToCapabilityProfileIdsMapProvider;
      _vpIdToCapabilityProfileIdsStorageIdsMapProvider = vpIdToCapabilityProfileIdsStorageIdsMapProvider;
      _vpUrlToIdMapProvider = vpUrlToIdMapProvider;
      _ioFilterCapabilityInfoProvider = ioFilterCapabilityInfoProvider;
      _kvManager = kvManager;
   }

   /**
    * The checks run in parameter order, so when several arguments are null only the first one is
    * named in the IllegalArgumentException message.
    */
   private void validate(KvProvider capabilityProfileProvider,
         KvProvider storageIdToCapabilityProfileIdsMapProvider,
         KvProvider vpIdToCapabilityProfileIdsStorageIdsMapProvider,
         KvProvider vpUrlToIdMapProvider,
         KvProvider ioFilterCapabilityInfoProvider,
         KvManager kvManager) {

      if (capabilityProfileProvider == null) {
         throw new IllegalArgumentException("capabilityProfileProvider is null");
      }
      if (storageIdToCapabilityProfileIdsMapProvider == null) {
         throw new IllegalArgumentException("storageIdToCapabilityProfileIdsMapProvider is null");
      }
      if (vpIdToCapabilityProfileIdsStorageIdsMapProvider == null) {
         throw new IllegalArgumentException("vpIdToCapabilityProfileIdsStorageIdsMapProvider is null");
      }
      if (vpUrlToIdMapProvider == null) {
         throw new IllegalArgumentException("vpUrlToIdMapProvider is null");
      }
      if (ioFilterCapabilityInfoProvider == null) {
         throw new IllegalArgumentException("ioFilterCapabilityInfoProvider is null");
      }
      if (kvManager == null) {
         throw new IllegalArgumentException("kvManager is null");
      }
   }

   /**
    * Key builders shared by writes and reads; each format puts the field used for prefix searches
    * first, followed by "#", so a lookup prefix like "id#" cannot match a different id that merely
    * starts with the same characters, such as "id2".
    */
   public static class KvKeyUtil {

      /**
       * The profile id and default flag come from the profile's info object while the vp id comes
       * from the profile itself; going through getCapabilityProfileKey keeps stored keys identical
       * to the ones getCapabilityProfile looks up.
       */
      public static String getKey(CapabilityProfile capabilityProfile) {
         CapabilityProfileInfo cpInfo = capabilityProfile.getCapabilityProfileInfo();
         return getCapabilityProfileKey(
               cpInfo.getCapabilityProfileId(),
               cpInfo.isDefaultCapabilityProfile(),
               capabilityProfile.getVpId());
      }

      /**
       * Example: id "p1", vp "vp7" gives "p1#Default#vp7" when default and "p1#vp7" otherwise; the
       * builder capacity adds 9 or 1 for the separator text. Both forms start with "p1#", which is
       * what getCapabilityProfiles searches for.
       */
      public static String getCapabilityProfileKey(String capProfileId, boolean isDefaultProfile,
            String vpId) {
         // THe prefix of all keys of a capability profile in the kvstore is
         // the capability profile id
         // Use # as a separator for detecting the capProfileId later
         final StringBuilder sb = new StringBuilder(
               capProfileId.length() + vpId.length() + (isDefaultProfile ? 9 : 1));
         sb.append(capProfileId);
         sb.append(isDefaultProfile ? "#Default#" : "#");
         sb.append(vpId);
         return sb.toString();
      }

      /**
       * The vp URL alone is the key, so getVpUrlToIdMap reads it back by exact URL.
       */
      public static String getKey(VpUrlToIdMap vpUrlToIdMap) {
         return vpUrlToIdMap.getVpUrl();
      }

      /**
       * Key is capabilityId#vpId, e.g. "cap#vp1"; getIoFilterCapabilityInfo searches with the
       * "cap#" prefix and so sees one entry per vp.
       */
      public static String getKey(IoFilterCapabilityInfo ioFilterCapInfo) {
         return ioFilterCapInfo.getCapabilityId() + "#" + ioFilterCapInfo.getVpId();
      }

      public static String getKey(
            VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap) {
         // Key is vpId#vpType; getVpIdToCapabilityProfileIdsStorageIdsMap searches by "vpId#"
         // optionally followed by the type.
         return vpIdToCapabilityProfileIdsStorageIdsMap.getVpId() + "#"
               + vpIdToCapabilityProfileIdsStorageIdsMap.getVpType();
      }

      public static String getKey(
            StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap) {
         // Key is storageId#vpId, the same text that getStorageIdToCapabilityProfileIdsMap builds
         // inline for its exact and prefix lookups.
         return storageIdToCapabilityProfileIdsMap.getStorageId() + "#"
               + storageIdToCapabilityProfileIdsMap.getVpId();
      }
   }

   /**
    * Collects every record into one list in a fixed order (profiles, storage maps, the single vp
    * map, the single URL map, IO filter infos) and writes it with a single batchPut. The three
    * arrays and the two single objects must be non-null; a null makes key building or iteration
    * throw, which is caught and rethrown as PersistenceOperationException.
    */
   @Override
   public List<VersionedObject<? extends Serializable>> batchInsert(
         CapabilityProfile[] capabilityProfiles,
         StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps,
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap,
         VpUrlToIdMap vpUrlToIdMap,
         IoFilterCapabilityInfo[] ioFilterCapInfos) {
      try {
         List<VersionedObject<? extends Serializable>> objectList = new ArrayList<VersionedObject<? extends Serializable>>();

         // Add Capability Profile objects to batch list
         for (CapabilityProfile capabilityProfile : capabilityProfiles) {
            // Each VersionedObject carries its key, value and owning provider; the provider
            // travels with the object so later update and delete calls know which store it belongs
            // to.
            objectList.add(new VersionedObject(
                  KvKeyUtil.getKey(capabilityProfile),
                  capabilityProfile, _capabilityProfileProvider));
         }

         // Add Storage to Capability Profile ids maps to batch list
         for (StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap : storageIdToCapabilityProfileIdsMaps) {
            objectList.add(new VersionedObject(
                  KvKeyUtil.getKey(storageIdToCapabilityProfileIdsMap),
                  storageIdToCapabilityProfileIdsMap,
                  _storageIdToCapabilityProfileIdsMapProvider));
         }

         // Add VpIdToCapabilityProfileIdsStorageIdsMap to batch list
         objectList.add(new VersionedObject(
               KvKeyUtil.getKey(vpIdToCapabilityProfileIdsStorageIdsMap),
               vpIdToCapabilityProfileIdsStorageIdsMap,
               _vpIdToCapabilityProfileIdsStorageIdsMapProvider));

         // Add VpUrlToId map to batch list
         objectList.add(new VersionedObject(KvKeyUtil.getKey(vpUrlToIdMap), vpUrlToIdMap,
               _vpUrlToIdMapProvider));

         // Add IoFilterCapabilityInfo objects to batch list
         for (IoFilterCapabilityInfo ioFilterCapInfo : ioFilterCapInfos) {
            objectList.add(new VersionedObject(KvKeyUtil.getKey(ioFilterCapInfo), ioFilterCapInfo,
                  _ioFilterCapabilityInfoProvider));
         }

         // Delegates to batchUpdate so the whole collected list goes to the store in one KvManager
         // call.
         return batchUpdate(objectList);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * The list is passed unchanged to KvManager.batchPut; because each object names its own
    * provider, one call can mix record kinds, and the returned list comes straight from batchPut.
    */
   @Override
   public List<VersionedObject<? extends Serializable>> batchUpdate(
         List<VersionedObject<? extends Serializable>> objectList) {
      try {
         return _kvManager.batchPut(objectList);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Hands the whole list to KvManager.batchDelete in one call; each object carries the provider
    * it belongs to.
    */
   @Override
   public void batchDelete(List<VersionedObject<? extends Serializable>> objectList) {
      try {
         _kvManager.batchDelete(objectList);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * The key comes from KvKeyUtil, so the stored profile can be found again by
    * getCapabilityProfile with the same id, default flag and vp id.
    */
   @Override
   public VersionedObject<CapabilityProfile> insert(CapabilityProfile capabilityProfile) {
      try {
         return _capabilityProfileProvider.insert(new VersionedObject(
               KvKeyUtil.getKey(capabilityProfile),
               capabilityProfile, _capabilityProfileProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<StorageIdToCapabilityProfileIdsMap> insert(
         StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap) {
      try {
         return _storageIdToCapabilityProfileIdsMapProvider.insert(new VersionedObject(
               KvKeyUtil.getKey(storageIdToCapabilityProfileIdsMap),
               storageIdToCapabilityProfileIdsMap, _storageIdToCapabilityProfileIdsMapProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> insert(
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap) {
      try {
         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.insert(new VersionedObject(
               KvKeyUtil.getKey(vpIdToCapabilityProfileIdsStorageIdsMap),
               vpIdToCapabilityProfileIdsStorageIdsMap,
               _vpIdToCapabilityProfileIdsStorageIdsMapProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Dispatches through the provider stored inside the object, so this one method updates any
    * record kind; the object must have been created with its provider set, as every
    * VersionedObject built in this class is.
    */
   @Override
   public VersionedObject<? extends Serializable> update(
         VersionedObject<? extends Serializable> obj) {
      try {
         return obj.getProvider().update(obj);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public void delete(VersionedObject<? extends Serializable> obj) {
      try {
         // Like update, the store is chosen by the object's own provider rather than by a field of
         // this class.
         obj.getProvider().delete(obj);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Default and non-default profiles live under different keys, so isDefaultProfile must match
    * the flag the profile was stored with or the lookup misses it.
    */
   @Override
   public VersionedObject<CapabilityProfile> getCapabilityProfile(
         String capabilityProfileId, boolean isDefaultProfile, String vpId) {
      try {
         return _capabilityProfileProvider.get(
               KvKeyUtil.getCapabilityProfileKey(capabilityProfileId, isDefaultProfile, vpId));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<CapabilityProfile>> getCapabilityProfiles(
         String capabilityProfileId) {
      try {
         // The "id#" prefix matches both the "id#Default#vp" and "id#vp" key forms, returning the
         // default and non-default entries for every vp.
         return _capabilityProfileProvider.getByPrefix(capabilityProfileId + "#");
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<CapabilityProfile>> getAllCapabilityProfiles() {
      try {
         return _capabilityProfileProvider.getAllByPagination();
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<StorageIdToCapabilityProfileIdsMap> getStorageIdToCapabilityProfileIdsMap(
         String storageId, String vpId) {
      try {
         // Builds the same storageId#vpId text as KvKeyUtil.getKey for these maps, so this is an
         // exact-key read.
         return _storageIdToCapabilityProfileIdsMapProvider.get(storageId + "#" + vpId);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getStorageIdToCapabilityProfileIdsMap(
         String storageId) {
      try {
         // Trailing "#" returns this storage id's entries for every vp while excluding other
         // storage ids that share leading characters.
         return _storageIdToCapabilityProfileIdsMapProvider.getByPrefix(storageId + "#");
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getAllStorageIdToCapabilityProfileIdsMap() {
      try {
         return _storageIdToCapabilityProfileIdsMapProvider.getAllByPagination();
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getVpIdToCapabilityProfileIdsStorageIdsMap(
         String vpId, String vpType) {
      try {
         // With a null vpType the prefix is "vp1#" and matches entries of every type for that vp;
         // with type "T" it becomes "vp1#T" and narrows to matching types.
         String prefix = vpId + "#";
         if (vpType != null) {
            prefix = prefix + vpType;
         }
         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.getByPrefix(prefix);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public VersionedObject<VpUrlToIdMap> getVpUrlToIdMap(final String vpUrl) {
      try {
         return _vpUrlToIdMapProvider.get(vpUrl);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getAllVpIdToCapabilityProfileIdsStorageIdsMap() {
      try {
         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.getAll();
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList(
         final String vpId) {
      // The vp id is the second part of these keys, not the prefix, so entries cannot be found by
      // prefix; instead all entries are loaded and filtered in memory. The result is empty when
      // none match.
      List<VersionedObject<IoFilterCapabilityInfo>> result =
            new ArrayList<VersionedObject<IoFilterCapabilityInfo>>();

      try {
         List<VersionedObject<IoFilterCapabilityInfo>> ioFilterCapabilityInfos =
               _ioFilterCapabilityInfoProvider.getAll();

         for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapabilityInfo : ioFilterCapabilityInfos) {
            // Compares against the stored value's vp id rather than parsing the key; a null vpId
            // makes equals throw, which is rethrown as PersistenceOperationException.
            if (vpId.equals(ioFilterCapabilityInfo.getValue().getVpId())) {
               result.add(ioFilterCapabilityInfo);
            }
         }

         return result;
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList() {
      try {
         return _ioFilterCapabilityInfoProvider.getAllByPagination();
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /* Returns the entry for the capability id with the lowest VIB id, or null if none exists */
   @Override
   public VersionedObject<IoFilterCapabilityInfo> getIoFilterCapabilityInfo(
         final String capabilityId) {
      try {
         // Finds this capability's entries across all vps, since the key is capabilityId#vpId.
         String prefix = capabilityId + "#";
         List<VersionedObject<IoFilterCapabilityInfo>> ioFilterCapabilityInfos =
               _ioFilterCapabilityInfoProvider.getByPrefix(prefix);
         VersionedObject<IoFilterCapabilityInfo> ioFilterCapabilityInfoMinVersion = null;
         for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapabilityInfo : ioFilterCapabilityInfos) {
            // The first entry seeds the minimum; with no entries the loop never runs and null is
            // returned.
            if (ioFilterCapabilityInfoMinVersion == null) {
               ioFilterCapabilityInfoMinVersion = ioFilterCapabilityInfo;
            } else {
               String minVibId = ioFilterCapabilityInfoMinVersion.getValue().getVibId();
               String vibId = ioFilterCapabilityInfo.getValue().getVibId();
               // A positive result means the current minimum's VIB id sorts after this one, so
               // this entry replaces it; on a tie the earlier entry is kept, so among equal VIB
               // ids the result depends on the order getByPrefix returns them.
               if (VibId.compareVibIds(minVibId, vibId) > 0) {
                  ioFilterCapabilityInfoMinVersion = ioFilterCapabilityInfo;
               }
            }
         }
         return ioFilterCapabilityInfoMinVersion;
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }
}
