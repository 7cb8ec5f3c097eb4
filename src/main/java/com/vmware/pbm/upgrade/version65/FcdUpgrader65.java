package com.vmware.pbm.upgrade.version65;

import com.google.common.base.Preconditions;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Upgrades the FCD profile association data of the old schema into FcdInfo
 * and entity association data. The old FCD backed disk association data and
 * the old FCD profile associations are removed afterwards.
 */
public class FcdUpgrader65 extends VersionUpgrader65 {

   private static final Logger log = SPSLoggerFactory.getLogger(FcdUpgrader65.class);

   /**
    * Assigned once in the constructor from the bean provider and used to create the FcdInfo
    * records for the upgraded FCDs.
    */
   private FcdManager fcdManager = null;
   /**
    * Source of everything read from vCenter: FCDs per datastore, VM-disk pairs, datastore URLs and
    * the server UUID.
    */
   private VcQuery vcQuery = null;

   public FcdUpgrader65(UpgradeBeanProvider upgradeBeanProvider) {
      super(upgradeBeanProvider);

      fcdManager = upgradeBeanProvider.getFcdManager();
      vcQuery = upgradeBeanProvider.getVcQuery();
   }

   @Override
   public void upgrade() throws SourceDataException, DestinationDataException {
      // Every failure, including the IllegalArgumentException thrown by the Preconditions checks
      // below, is logged and rethrown as DestinationDataException, so callers never see a
      // SourceDataException from this upgrader.
      try {
         upgradeFcdData();
      } catch (Exception e) {
         log.error("FCD upgrade failed.", e);
         throw new DestinationDataException(e);
      }
   }

   /**
    * Upgrades FCD data. This includes reading back the FCD profile association
    * data from the old schema, retrieving required information from vCenter
    * and writing all required information into new schema.
    *
    * @throws Exception
    */
   private void upgradeFcdData() throws Exception {
      /*
       * FCD ID to profile ID is the only data we have. Current FCD data
       * model also requires the datastore and disks attached to the FCDs.
       */
      Map<String, ProfileId> fcdToProfileId = new HashMap<String, ProfileId>();

      // FCD ID to datastore map.
      Map<String, ManagedObjectReference> fcdToDatastore =
         new HashMap<String, ManagedObjectReference>();

      // FCD ID to VM-Disk association(s) map.
      Map<String, Set<VmDiskPair>> fcdToVmDiskPairs =
         new HashMap<String, Set<VmDiskPair>>();

      // readFcdData returns early, leaving fcdToProfileId empty, both when the old schema has no
      // associations and when all of them turn out to be stale.
      readFcdData(fcdToProfileId, fcdToDatastore, fcdToVmDiskPairs);
      // With nothing left to upgrade, nothing is written or deleted.
      if (fcdToProfileId.isEmpty()) {
         return;
      }

      // Persist FCD info and return disk keys of FCD backed disks.
      Collection<String> diskKeys =
         persistFcdData(fcdToProfileId, fcdToDatastore, fcdToVmDiskPairs);
      // The old associations are deleted only after the new FCD info and associations have been
      // written, so a failure in persistFcdData leaves the old data untouched.
      deleteFcdBackedDiskData(diskKeys);
      // Only the FCD IDs that survived stale removal are deleted; old associations for FCDs that
      // no longer exist in vCenter are left in place.
      deleteOldFcdProfileAssociationData(fcdToProfileId.keySet());
   }

   private void deleteOldFcdProfileAssociationData(Set<String> entityKeys) {
      destinationWriter.deleteFcdProfileAssociations(entityKeys);
   }

   /**
    * Collects FCD data from different sources. We will need FCD profile
    * association with the profile IDs. Further, we will require datastore
    * and VM-disk information for these FCDs.
    *
    * @param fcdToProfileId
    * @param fcdToDatastore
    * @param fcdToVmDiskPairs
    * @throws Exception
    */
   private void readFcdData(
            Map<String, ProfileId> fcdToProfileId,
            Map<String, ManagedObjectReference> fcdToDatastore,
            Map<String, Set<VmDiskPair>> fcdToVmDiskPairs) throws Exception {
      // Read all FCD to profile mapping from the old schema.
      fcdToProfileId.putAll(getFcdToProfile());
      if (fcdToProfileId.isEmpty()) {
         log.info("No FCDs and their associated profiles found. "
                  + "Returning without any FCD related upgrade.");
         return;
      }

      log.info("{} FCD-ProfileId associations found.", fcdToProfileId.size());

      Map<ManagedObjectReference, Exception> datastoreWithError =
         new HashMap<ManagedObjectReference, Exception>();
      // Datastores whose FCD query failed are collected into datastoreWithError rather than
      // thrown.
      Map<ManagedObjectReference, Collection<String>> datastoreToFcds =
         vcQuery.getFcdsForAllDatastores(datastoreWithError);
      // A single failed datastore aborts the whole upgrade, because its FCDs would otherwise look
      // stale and be dropped.
      Preconditions.checkArgument(datastoreWithError.isEmpty(),
         "Failed to query FCDs for all datastores %s",
            datastoreWithError.toString());

      // Holds every FCD found in vCenter, not just the profiled ones, until stale removal trims it
      // to match fcdToProfileId.
      fcdToDatastore.putAll(getFcdToDatastore(datastoreToFcds));
      log.info("Total {} FCDs found on {} datastores.",
               fcdToDatastore.size(), datastoreToFcds.size());

      // After this call both maps have exactly the same key set, which later lookups by FCD ID
      // rely on.
      removeStaleAndRetainValidFcd(fcdToProfileId, fcdToDatastore);
      if (fcdToProfileId.isEmpty()) {
         log.info("No FCDs left to process, after stale FCD removal. "
                  + "Returning without any FCD related upgrade.");
         return;
      }

      log.info("Processing {} FCDs for SPBM upgrade.", fcdToProfileId.size());
      Map<String, Exception> fcdWithError = new HashMap<String, Exception>();
      // FCDs not attached to any VM have no entry here, and createEntityAssociationData treats a
      // missing entry as a stand-alone FCD.
      fcdToVmDiskPairs.putAll(vcQuery.getVmDiskPairForFcd(fcdToDatastore, fcdWithError));
      // As with datastores, any per-FCD query failure aborts the upgrade.
      Preconditions.checkArgument(fcdWithError.isEmpty(),
         "Failed to query VmDiskPair for FCDs %s", fcdWithError.toString());

      log.info("Found VmDiskPair instances for {} FCDs, out of {}.",
               fcdToVmDiskPairs.size(), fcdToProfileId.size());
   }

   /**
    * Gets FCD ID to profiled ID mapping from the old schema.
    *
    * @return FCD ID to profiled ID.
    */
   private Map<String, ProfileId> getFcdToProfile() {
      List<VersionedObject<FcdProfileAssociation>> versionedObj =
               sourceReader.getAllFcdProfileAssociations();
      if (versionedObj == null || versionedObj.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<String, ProfileId> fcdToProfileId =
         new HashMap<String, ProfileId>(versionedObj.size());
      for (VersionedObject<FcdProfileAssociation> obj : versionedObj) {
         FcdProfileAssociation association = obj.getValue();
         // If two associations share an FCD UUID, the later one in the list overwrites the
         // earlier.
         fcdToProfileId.put(association.getFcdUuid().toString(),
                  association.getProfileId());
      }

      return fcdToProfileId;
   }

   /**
    * Inverts datastore to FCD map to create FCD to datastore map.
    *
    * @param datastoreToFcds
    * @return FCD to datastore map.
    */
   private Map<String, ManagedObjectReference> getFcdToDatastore(
         Map<ManagedObjectReference, Collection<String>> datastoreToFcds) {
      // Make FCD to datastore map.
      Map<String, ManagedObjectReference> fcdToDatastore =
         new HashMap<String, ManagedObjectReference>();
      for (Map.Entry<ManagedObjectReference, Collection<String>> entry :
               datastoreToFcds.entrySet()) {
         Collection<String> fcdIds = entry.getValue();
         ManagedObjectReference datastore = entry.getKey();
         for (String fcdId : fcdIds) {
            // If the same FCD ID is reported under two datastores, the one visited last wins, and
            // HashMap iteration order is unspecified.
            fcdToDatastore.put(fcdId, datastore);
         }
      }
      return fcdToDatastore;
   }

   /**
    * Retains only those FCDs which exist in the VC and have a profile
    * association in the old schema; all others are removed from both maps.
    *
    * @param fcdToProfileId
    * @param fcdToDatastore
    */
   private void removeStaleAndRetainValidFcd(Map<String, ProfileId> fcdToProfileId,
            Map<String, ManagedObjectReference> fcdToDatastore) {
      // Remove FCD ID and profile ID relations.
      Iterator<String> itr = fcdToProfileId.keySet().iterator();
      while (itr.hasNext()) {
         String fcdId = itr.next();
         if (fcdToDatastore.containsKey(fcdId)) {
            continue;
         }

         // Found stale FCD, remove it.
         itr.remove();
      }

      // Remove FCD IDs from fcdToDatastore.
      Iterator<String> itr2 = fcdToDatastore.keySet().iterator();
      while (itr2.hasNext()) {
         String fcdId = itr2.next();
         if (fcdToProfileId.containsKey(fcdId)) {
            continue;
         }

         // Found stale FCD, remove it.
         itr2.remove();
      }
   }

   private Collection<String> persistFcdData(
            Map<String, ProfileId> fcdToProfile,
            Map<String, ManagedObjectReference> fcdToDatastore,
            Map<String, Set<VmDiskPair>> fcdToVmDiskPairs) throws Exception {
      // The same disk keys are used to look up the old disk associations here and are returned so
      // the caller can delete them afterwards.
      Set<String> diskEntityKeys = getDiskEntityKeys(fcdToVmDiskPairs.values());
      Collection<ServerObjectRef> diskSors =
         diskEntityKeys.stream().map(key ->
                  new ServerObjectRef(ServerObjectRef.ObjectType.virtualDiskId.name(), key, null))
                  .collect(Collectors.toList());
      // Get old disk association to reuse default policy and auto-RG creation flag.
      Map<String, EntityAssociationData> diskAssociations =
               getEntityAssociationData(diskSors);

      Collection<String> fcdIds = fcdToProfile.keySet();
      String serverUuid = vcQuery.getVcUuid();
      Collection<FcdInfo> fcdInfos = createFcdInfo(fcdIds, fcdToDatastore);
      Collection<EntityAssociationData> fcdAssociations =
         createEntityAssociationData(fcdIds, fcdToProfile, fcdToVmDiskPairs,
                  diskAssociations, serverUuid);
      // FCD info is created before the associations that refer to it.
      fcdManager.create(fcdInfos);
      destinationWriter.insertEntityAssociationData(fcdAssociations);

      return diskEntityKeys;
   }

   /**
    * Convert FCD ID and it's datastore informations to FcdInfo instances.
    *
    * @param fcdIds
    * @param fcdToDatastore
    * @return
    */
   private Collection<FcdInfo> createFcdInfo(
            Collection<String> fcdIds,
            Map<String, ManagedObjectReference> fcdToDatastore) {
      Set<ManagedObjectReference> datastoreNotFound =
         new HashSet<ManagedObjectReference>();
      Map<ManagedObjectReference, String> datastoreMoRefToUrl =
         vcQuery.getDatastoreUrl(fcdToDatastore.values(), datastoreNotFound);
      // Every datastore must resolve to a URL; otherwise the upgrade aborts instead of building
      // FcdInfo with a null URL.
      Preconditions.checkArgument(datastoreNotFound.isEmpty(),
         "Failed to query datastore URL for %s.", datastoreNotFound);

      Collection<FcdInfo> fcdInfos = new ArrayList<FcdInfo>(fcdIds.size());
      for (String fcdId : fcdIds) {
         // Relies on fcdToDatastore containing every ID in fcdIds, which stale removal guarantees.
         String datastoreUrl =
            datastoreMoRefToUrl.get(fcdToDatastore.get(fcdId));
         FcdInfo.FcdInfoBuilder fcdBuilder =
            new FcdInfo.FcdInfoBuilder(fcdId, datastoreUrl);
         fcdInfos.add(fcdBuilder.build());
      }
      return fcdInfos;
   }

   /**
    * Creates new entity association information for FCDs. For VM attached
    * FCDs the default policy and auto-RG creation flags are copied from the
    * first existing disk association found; without one, no association is
    * created. Stand-alone FCDs get an association only when they have a
    * profile ID.
    *
    * @param fcdIds
    * @param fcdToProfile
    * @param fcdToVmDiskPairs
    * @param diskAssociations
    * @param serverUuid
    * @return
    */
   private Collection<EntityAssociationData> createEntityAssociationData(
            Collection<String> fcdIds,
            Map<String, ProfileId> fcdToProfile,
            Map<String, Set<VmDiskPair>> fcdToVmDiskPairs,
            Map<String, EntityAssociationData> diskAssociations,
            String serverUuid) {
      Collection<EntityAssociationData> fcdAssociations =
               new ArrayList<EntityAssociationData>();

      for (String fcdId : fcdIds) {
         ProfileId profileId = fcdToProfile.get(fcdId);
         Set<VmDiskPair> diskPairs = fcdToVmDiskPairs.get(fcdId);
         ServerObjectRef fcdSor = ServerObjectRefUtils.getServerObjectRef(
                  fcdId, ServerObjectRef.ObjectType.virtualDiskUUID.name(), serverUuid);

         EntityAssociationData association = null;
         // A non-null but empty set falls through the loop with no association and is skipped,
         // just like a VM attached FCD with no disk association.
         if (diskPairs != null) {
            // This is VM attached FCD. Copy from existing disk association.
            for (VmDiskPair vmDiskPair : diskPairs) {
               String diskEntityKey = ServerObjectRefUtils.getDiskEntityKey(
                        vmDiskPair.getVmId(), vmDiskPair.getDiskKey());
               EntityAssociationData diskAssociation =
                  diskAssociations.get(diskEntityKey);
               if (diskAssociation != null) {
                  // Since disk has some association, policy association
                  // copy from disk association, except profile ID.
                  association =
                     new EntityAssociationData(fcdSor, profileId,
                              diskAssociation.isDefaulPolicy(),
                              diskAssociation.isAutoRg());
                  log.info("Created EntityAssociationData for VM attached FCD {} "
                           + "with profileId {}", fcdId, profileId);
                  break;
               }

               log.info("No EntityAssociationData found for FCD backed disk {}.",
                        diskEntityKey);
            }

            if (association == null) {
               log.info("Not creating EntityAssociationData for VM attached FCD {} "
                        + "since no policy is configured", fcdId);
               continue;
            }

         } else {
            // This is stand-alone FCD, create association based on old
            // profile association data.
            if (profileId == null) {
               log.info("Not creating EntityAssociationData for stand-alone FCD {} "
                        + "since no policy is configured", fcdId);
               continue;
            }
            // Stand-alone FCDs never had a disk association to copy from, so both the
            // default-policy and auto-RG flags are false.
            association = new EntityAssociationData(fcdSor, profileId, false, false);
            log.info("Created EntityAssociationData for stand-alone FCD {} "
                     + "with profileId {}", fcdId, profileId);
         }

         fcdAssociations.add(association);
      }

      return fcdAssociations;
   }

   /**
    * Returns the unique disk entity keys of all given VM-disk pairs.
    *
    * @param vmDiskPairs
    * @return
    */
   private Set<String> getDiskEntityKeys(Collection<Set<VmDiskPair>> vmDiskPairs) {
      Set<String> diskEntityKeys = new HashSet<String>();
      for (Set<VmDiskPair> vmDiskPairSet : vmDiskPairs) {
         diskEntityKeys.addAll(getDiskEntityKeys(vmDiskPairSet));
      }
      return diskEntityKeys;
   }

   private Set<String> getDiskEntityKeys(Set<VmDiskPair> vmDiskPairs) {
      Set<String> diskEntityKeys = new HashSet<String>();
      // A null set yields an empty result, so FCDs with no pairs add no keys.
      if (vmDiskPairs == null) {
         return diskEntityKeys;
      }

      for (VmDiskPair vmDiskPair : vmDiskPairs) {
         diskEntityKeys.add(ServerObjectRefUtils.getDiskEntityKey(
                  vmDiskPair.getVmId(), vmDiskPair.getDiskKey()));
      }
      return diskEntityKeys;
   }

   /**
    * Gets entity association data for the given SORs, keyed by entity key.
    *
    * @param sors
    * @return
    */
   private Map<String, EntityAssociationData> getEntityAssociationData(
            Collection<ServerObjectRef> sors) {
      Collection<EntityAssociationData> associations =
         sourceReader.getEntityAssociationData(sors);
      Map<String, EntityAssociationData> associationsMap =
         new HashMap<String, EntityAssociationData>(associations.size());

      for (EntityAssociationData association : associations) {
         // Keyed by entity key so it matches the lookup keys built with getDiskEntityKey in
         // createEntityAssociationData.
         associationsMap.put(association.getEntity().getKey(), association);
      }

      return associationsMap;
   }

   /**
    * Deletes FCD backed disk keys from old entity association data.
    *
    * @param diskKeys
    */
   private void deleteFcdBackedDiskData(Collection<String> diskKeys) {
      // The keys are the disk entity keys of every VM-disk pair found, including disks that had no
      // association to copy.
      destinationWriter.deleteEntityAssociationData(diskKeys);
   }
}
