package com.vmware.sps.persistence;

import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.List;

/**
 * Storage of the policy data published by VASA providers: their capability profiles, the
 * capability profiles of each storage id, the ids and URL of each provider, and the IO filter
 * capabilities.
 */
public interface PersistenceManager {

   /**
    * Writes all the given data in one batch.
    */
   List<VersionedObject<? extends Serializable>> batchInsert(
         CapabilityProfile[] capabilityProfiles,
         StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps,
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap,
         VpUrlToIdMap vpUrlToIdMap,
         IoFilterCapabilityInfo[] ioFilterCapInfos);

   /**
    * Writes the given objects, each to its own provider, in one batch.
    */
   List<VersionedObject<? extends Serializable>> batchUpdate(
         List<VersionedObject<? extends Serializable>> objectList);

   /**
    * Deletes the given objects in one batch.
    */
   void batchDelete(List<VersionedObject<? extends Serializable>> objectList);

   /**
    * update and delete take a VersionedObject, such as the one returned by an insert.
    */
   VersionedObject<CapabilityProfile> insert(CapabilityProfile capabilityProfile);

   VersionedObject<StorageIdToCapabilityProfileIdsMap> insert(
         StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap);

   VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> insert(
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap);

   VersionedObject<? extends Serializable> update(VersionedObject<? extends Serializable> obj);

   void delete(VersionedObject<? extends Serializable> obj);

   /**
    * The capability profile with the given id published by the given provider, or null.
    */
   VersionedObject<CapabilityProfile> getCapabilityProfile(String capabilityProfileId,
         boolean isDefaultProfile, String vpId);

   /**
    * The capability profiles with the given id, default or not, from every provider.
    */
   List<VersionedObject<CapabilityProfile>> getCapabilityProfiles(String capabilityProfileId);

   /**
    * The profiles of all providers; the same profile id can appear once per provider.
    */
   List<VersionedObject<CapabilityProfile>> getAllCapabilityProfiles();

   /**
    * Reads the map of one provider; the overload taking only the storage id reads the maps of all
    * providers.
    */
   VersionedObject<StorageIdToCapabilityProfileIdsMap> getStorageIdToCapabilityProfileIdsMap(
         String storageId, String vpId);

   /**
    * The maps of the given storage id from every provider.
    */
   List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getStorageIdToCapabilityProfileIdsMap(
         String storageId);

   /**
    * The maps of all storage ids from all providers.
    */
   List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getAllStorageIdToCapabilityProfileIdsMap();

   /**
    * The maps of the given provider, of the given type unless it is null.
    */
   List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getVpIdToCapabilityProfileIdsStorageIdsMap(
         String vpId, String vpType);

   /**
    * One provider URL's map to its id.
    */
   VersionedObject<VpUrlToIdMap> getVpUrlToIdMap(String vpUrl);

   /**
    * The maps of all providers, of every type.
    */
   List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getAllVpIdToCapabilityProfileIdsStorageIdsMap();

   /**
    * The IO filter capabilities published by the given provider.
    */
   List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList(String vpId);

   /**
    * The IO filter capabilities of all providers.
    */
   List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList();

   /**
    * Of the entries for the given capability id, the one with the lowest VIB id, or null.
    */
   VersionedObject<IoFilterCapabilityInfo> getIoFilterCapabilityInfo(String capabilityId);
}
