package com.vmware.pbm.fcd;

import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods to allow operations on Fcd data
 */
public interface FcdManager {

   /**
    * Gets the corresponding {@link FcdInfo} object for the disk in input
    * @param disk reference of serverObjectRef
    * @return corresponding {@link FcdInfo} object
    */
   FcdInfo get(ServerObjectRef disk);

   /**
    * Gets the corresponding {@link FcdInfo} object for the FCD UUID in input
    * @param fcdUUID the fcd UUID to query
    * @return corresponding {@link FcdInfo} object
    */
   FcdInfo get(String fcdUUID);

   /**
    * Gets corresponding {@link FcdInfo} object(s) for the disks in input
    *
    * @param disks collection of {@link ServerObjectRef} objects of MOref
    * @return disk to {@link FcdInfo} map with provided disks to corresponding {@link FcdInfo} objects
    */
   Map<String, FcdInfo> getDiskToFcdInfo(Collection<ServerObjectRef> disks);

   /**
    * Gets corresponding FCD UUIDs for the disks in input
    *
    * @param disks collection of {@link ServerObjectRef} objects of MOref
    * @return disk to FCD UUIDs map
    */
   Map<String, String> getDiskToFcdId(Collection<ServerObjectRef> disks);

   /**
    * Gets corresponding FcdInfo objects for the FCD UUIDs in input
    *
    * @param fcdIds collection of FCD UUIDs
    * @return FCD UUID to {@link FcdInfo} map
    */
   Map<String, FcdInfo> getFcdToFcdInfo(Collection<String> fcdIds);

   /**
    * Updates fcd info for a collection of disks
    *
    * @param fcdInfos collection of {@link FcdInfo} objects
    */
   void update(Collection<FcdInfo> fcdInfos);

   /**
    * Creates a new {@link FcdInfo} entry for an as yet unknown disk
    *
    * @param fcdUuid UUID of the disk
    * @param datastoreUrl URL of the datastore holding the disk
    * @return fcdInfo new {@link FcdInfo} object
    */
   FcdInfo create(String fcdUuid, String datastoreUrl);

   /**
    * Creates new {@link FcdInfo} entries for one or more as yet unknown disks
    *
    * @param fcdInfos collection of {@link FcdInfo} objects
    */
   void create(Collection<FcdInfo> fcdInfos);

   /**
    * Logically delete a collection of FCD data
    *
    * @param fcdIds collection of FCD UUIDs
    */
   void delete(Collection<String> fcdIds);

   /**
    * Gets the {@link FcdInfo} corresponding to a disk if the fcd exists
    * Otherwise, creates a default entry for the disk with a default storage policy.
    * Note that this mutates the database
    *
    * @param disk {@link ServerObjectRef} object of MOref
    * @return corresponding {@link FcdInfo} object
    */
   FcdInfo getAndCreate(ServerObjectRef disk);

   /**
    * Returns all FCDs in the system. Does not include deleted FCDs.
    *
    * @return collection of {@link FcdInfo} objects
    */
   Collection<FcdInfo> getAllFcds();

   /**
    * Get list of iofilters for a collection of FCDs with FCD UUIDs
    * as keys
    *
    * @param fcdIds collection of FCD UUIDs
    * @return Map of FCD UUID to list of iofilters
    */
   Map<String, Set<String>> getIoFilters(Collection<String> fcdIds);

   /**
    * Gets the disks associated with a collection of First Class Disks
    * with FCD UUIDs as keys
    * @param fcdInfos collection of {@link FcdInfo} objects
    * @return Map of FCD UUID to list of disk keys
    */
   Map<String, Set<String>> getDiskKeysForFcds(Collection<FcdInfo> fcdInfos);

   /**
    * Get disk keys for the set of input fcdIds (both FCDs and disks associated with VMs will be returned)
    *
    * @param fcdIds Collection of fcdIds for which the disk keys are needed
    * @param fcdToDsUrl Map of FCD UUID to Datastore URL
    * @param dsUrlToDsMoRefs Map of Datastore URL to Datastore MoRefs
    * @return Map of FCD UUID to set of Disk keys
    */
   Map<String, Set<String>> getDiskKeysForFcdIds(Collection<String> fcdIds, Map<String, String> fcdToDsUrl,
         Map<String, List<ManagedObjectReference>> dsUrlToDsMoRefs);

   /**
    * Get the FCD id for the disks in input
    *
    * @param fcdInfos collection of {@link FcdInfo} objects
    * @return disk keys to FCD UUIDs map
    */
   Map<String, String> getDiskToFcd(Collection<FcdInfo> fcdInfos);

   /**
    * Returns fcdId to datastore URLs map
    *
    * @param disks collection of {@link ServerObjectRef} objects of MOref
    * @return Map of FCD UUID to Datastore URL
    */
   Map<String, String> getFcdIdToDatastoreUrl(Collection<ServerObjectRef> disks);
}
